// Stand-in for the Baidu map SDK's ReverseGeoCodeOption (not served by any registry): the stand-in geocoder
// reads none of it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {

    public ReverseGeoCodeOption location(LatLng location) {
        return this;
    }
}
