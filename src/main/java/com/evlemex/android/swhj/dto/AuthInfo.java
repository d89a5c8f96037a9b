/*
 * A type/status pair of strings, the same shape as the need and option entries of
 * AuthStatusResponse.
 */
package com.evlemex.android.swhj.dto;

public class AuthInfo {
    private String type;
    private String status;

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
