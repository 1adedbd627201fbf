// Stand-in for the Baidu map SDK's PoiSearch (not served by any registry): there is no place search service
// behind it, so every city search answers "no result" (RESULT_NOT_FOUND) through the listener, on the main
// thread after the call returns.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiSearch {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    PoiResult result = new PoiResult();
                    result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                    listener.onGetPoiResult(result);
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
