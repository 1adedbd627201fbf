// Stand-in for the Baidu map SDK's OnGetShareUrlResultListener (not served by any registry).
package com.baidu.mapapi.search.share;

public interface OnGetShareUrlResultListener {
    void onGetPoiDetailShareUrlResult(ShareUrlResult result);

    void onGetLocationShareUrlResult(ShareUrlResult result);
}
