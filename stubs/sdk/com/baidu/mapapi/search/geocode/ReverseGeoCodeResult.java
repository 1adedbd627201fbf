// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (not served by any registry): the places near a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    final List<PoiInfo> places = new ArrayList<PoiInfo>();

    public List<PoiInfo> getPoiList() {
        return places;
    }
}
