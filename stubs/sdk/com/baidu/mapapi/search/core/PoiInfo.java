// Stand-in for the Baidu map SDK's PoiInfo (not served by any registry): a place's name, address and point.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String address;
    public LatLng location;
}
