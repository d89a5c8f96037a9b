/*
 * Password login request: username and password plus device id, user agent and a fraud token, each
 * set separately. There are no getters or checks, so any field left unset stays null.
 */
package com.evlemex.android.swhj.dto;

public class LoginParam {
    private String username;
    private String password;
    private String deviceId;
    private String userAgent;
    private String fraudMetrixToken;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setFraudMetrixToken(String fraudMetrixToken) {
        this.fraudMetrixToken = fraudMetrixToken;
    }
}
