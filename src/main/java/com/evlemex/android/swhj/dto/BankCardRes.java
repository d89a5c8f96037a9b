/*
 * Holds a single refId string, with a getter only.
 */
package com.evlemex.android.swhj.dto;

public class BankCardRes {
    private String refId;

    public String getRefId() {
        return refId;
    }
}
