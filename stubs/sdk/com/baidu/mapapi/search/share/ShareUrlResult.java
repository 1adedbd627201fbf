// Stand-in for the Baidu map SDK's ShareUrlResult (not served by any registry): the link made for a share.
package com.baidu.mapapi.search.share;

public class ShareUrlResult {

    private final String url;

    public ShareUrlResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
