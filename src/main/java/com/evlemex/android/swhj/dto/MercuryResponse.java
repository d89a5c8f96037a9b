/*
 * Read-only result: a supported flag (read through getSupported, not isSupported), an int status
 * and a redirect URL.
 */
package com.evlemex.android.swhj.dto;

public class MercuryResponse {
    private boolean supported;
    private int status;
    private String redirectUrl;

    public boolean getSupported() {
        return supported;
    }

    public int getStatus() {
        return status;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
