// Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry): the settings that
// the stand-in LocationClient uses (scan span, GPS, address); coordinates stay as the platform gives them.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan = 0;
    boolean openGps = false;
    boolean isNeedAddress = false;

    /** Hight_Accuracy, the one mode used, reads every enabled provider. */
    public void setLocationMode(LocationMode mode) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** The platform's coordinates (WGS84) are reported as they are, whatever type is named. */
    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /** There is no location service to name the product to. */
    public void setProdName(String prodName) {
    }
}
