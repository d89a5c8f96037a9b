/*
 * Holds a device id and a user agent, and has setters but no getters.
 */
package com.evlemex.android.swhj.dto;

public class AppEntity {
    private String deviceId;
    private String userAgent;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
