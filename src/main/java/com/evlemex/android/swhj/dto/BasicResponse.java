/*
 * A status string, a message, an untyped object and two boolean flags.
 */
package com.evlemex.android.swhj.dto;

public class BasicResponse {
    private String status;
    private String msg;
    /**
     * Declared as Object, so callers must cast or convert it before use.
     */
    private Object object;
    private boolean empty;
    private boolean needDeviceInfo;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Object getObject() {
        return object;
    }

    /**
     * A boolean getter that uses the get prefix instead of is.
     */
    public boolean getEmpty() {
        return empty;
    }

    public boolean getNeedDeviceInfo() {
        return needDeviceInfo;
    }
}
