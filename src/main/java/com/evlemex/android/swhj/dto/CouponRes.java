/*
 * One coupon record, read-only.
 */
package com.evlemex.android.swhj.dto;

public class CouponRes {
    private String refId;
    private String target;
    /**
     * Held as a string, unlike the int amounts elsewhere.
     */
    private String amount;
    private long endDate;
    /**
     * A string, not a boolean.
     */
    private String used;
    private boolean expired;

    public String getRefId() {
        return refId;
    }

    public String getTarget() {
        return target;
    }

    public String getAmount() {
        return amount;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getUsed() {
        return used;
    }

    public boolean isExpired() {
        return expired;
    }
}
