// Stand-in for the Baidu map SDK's PoiResult (not served by any registry): a page of places, empty here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {

    public int getTotalPageNum() {
        return 0;
    }

    public List<PoiInfo> getAllPoi() {
        return new ArrayList<PoiInfo>();
    }
}
