/*
 * Read-only pair of strings, sms_token and needcaptcha, with getters that keep the underscored
 * names.
 */
package com.evlemex.android.swhj.dto;

public class SmsResultParam {
    private String sms_token;
    private String needcaptcha;

    public String getSms_token() {
        return sms_token;
    }

    public String getNeedcaptcha() {
        return needcaptcha;
    }
}
