// Stand-in for the Baidu location SDK's BDLocation (not served by any registry): a platform Location fix with
// the parts of the platform Geocoder's address, each null when there is no address.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {

    private final Location location;
    private final Address address;

    public BDLocation(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getRadius() {
        return location.getAccuracy();
    }

    public float getDirection() {
        return location.getBearing();
    }

    public String getCountry() {
        return address == null ? null : address.getCountryName();
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }

    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }
}
