/*
 * Error body carrying a message and a needCaptcha flag held as a string, not a boolean.
 */
package com.evlemex.android.swhj.dto;

public class Login401Response {
    private String needCaptcha;
    private String msg;

    public String getNeedCaptcha() {
        return needCaptcha;
    }

    public String getMsg() {
        return msg;
    }
}
