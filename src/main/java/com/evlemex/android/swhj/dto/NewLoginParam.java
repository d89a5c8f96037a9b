/*
 * SMS-code login request: mobile number, sms code and sms token, a needCaptcha boolean, and the
 * same device id, user agent and fraud token fields as LoginParam. It has setters only and no
 * checks.
 */
package com.evlemex.android.swhj.dto;

public class NewLoginParam {
    /**
     * A real boolean here, while Login401Response and SmsResultParam hold needCaptcha as a string.
     */
    private boolean needCaptcha;
    private String mobile;
    private String smsCode;
    private String smsToken;
    private String deviceId;
    private String userAgent;
    private String fraudMetrixToken;

    public void setNeedCaptcha(boolean needCaptcha) {
        this.needCaptcha = needCaptcha;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public void setSmsToken(String smsToken) {
        this.smsToken = smsToken;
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
