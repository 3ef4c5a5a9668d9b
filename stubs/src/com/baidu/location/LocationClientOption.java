// Stand-in for Baidu's location SDK (not served here): what LocationClient asks for; only the scan span is used.
package com.baidu.location;

public class LocationClientOption {

    int scanSpan;

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
