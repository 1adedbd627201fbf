// Stand-in for the Baidu map SDK's ShareUrlSearch (not served by any registry): there is no short-link service
// behind it, so a location share answers a platform map link made from the request's own point and name,
// "geo:<lat>,<lng>?q=<lat>,<lng>(<name>)", through the listener on the main thread after the call returns.
package com.baidu.mapapi.search.share;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class ShareUrlSearch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetShareUrlResultListener listener;

    public static ShareUrlSearch newInstance() {
        return new ShareUrlSearch();
    }

    public void setOnGetShareUrlResultListener(OnGetShareUrlResultListener listener) {
        this.listener = listener;
    }

    public boolean requestLocationShareUrl(LocationShareURLOption option) {
        String point = option.location.latitude + "," + option.location.longitude;
        final String url = "geo:" + point + "?q=" + point + "(" + Uri.encode(option.name) + ")";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetLocationShareUrlResult(new ShareUrlResult(url));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
