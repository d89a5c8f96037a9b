/*
 * Holds one validity flag.
 */
package com.evlemex.android.swhj.dto;

public class CheckIDResponse {
    /**
     * A primitive, so it reads false when missing.
     */
    private boolean valid;

    public boolean isValid() {
        return valid;
    }
}
