// Stand-in for the Baidu map SDK's LocationShareURLOption (not served by any registry): the point and name a
// location link is made from.
package com.baidu.mapapi.search.share;

import com.baidu.mapapi.model.LatLng;

public class LocationShareURLOption {

    LatLng location;
    String name;

    public LocationShareURLOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public LocationShareURLOption name(String name) {
        this.name = name;
        return this;
    }

    /** The description is not part of the link. */
    public LocationShareURLOption snippet(String snippet) {
        return this;
    }
}
