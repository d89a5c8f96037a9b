/*
 * Read-only status and message strings from a picture upload answer.
 */
package com.evlemex.android.swhj.dto;

public class UploadAuthPicResponse {
    private String status;
    private String msg;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
