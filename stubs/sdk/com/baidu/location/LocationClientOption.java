// Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption), not served by Maven Central.
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    boolean needAddress;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Milliseconds between results; below 1000 means one result per start(). */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
