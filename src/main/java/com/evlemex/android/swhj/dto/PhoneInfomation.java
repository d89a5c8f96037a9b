/*
 * Device description holding id, brand, model, OS version and push registration id, all strings.
 */
package com.evlemex.android.swhj.dto;

// Device info sent under "device"
public class PhoneInfomation {
    private String deviceId;
    private String brand;
    private String model;
    private String osVersion;
    private String pushRegId;

    /**
     * The only getter: the device id is the one value this class lets code read back, while the
     * rest are set only.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPushRegId(String pushRegId) {
        this.pushRegId = pushRegId;
    }
}
