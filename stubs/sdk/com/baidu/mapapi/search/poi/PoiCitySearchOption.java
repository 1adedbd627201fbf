// Stand-in for the Baidu map SDK's PoiCitySearchOption (not served by any registry): the stand-in search
// reads none of it.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {

    public PoiCitySearchOption city(String city) {
        return this;
    }

    public PoiCitySearchOption keyword(String keyword) {
        return this;
    }

    public PoiCitySearchOption pageCapacity(int pageCapacity) {
        return this;
    }

    public PoiCitySearchOption pageNum(int pageNum) {
        return this;
    }
}
