/*
 * The same status, message and untyped object as BasicResponse, without the two flags.
 */
package com.evlemex.android.swhj.dto;

public class CommonResponse {
    private String status;
    private String msg;
    private Object object;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getObject() {
        return object;
    }
}
