// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation), not served by Maven Central.
package com.baidu.location;

/** One location result; the obfuscated names f/i/j/k hand on to the real ones. */
public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    int locType;
    String province, city, district;

    public int getLocType() {
        return locType;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public int f() {
        return getLocType();
    }

    public String i() {
        return getProvince();
    }

    public String j() {
        return getCity();
    }

    public String k() {
        return getDistrict();
    }
}
