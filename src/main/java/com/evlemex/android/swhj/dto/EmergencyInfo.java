/*
 * A loan request body with setters only: amount, days, a coupon string and a list of UIAction
 * entries. FqInfo reuses these fields by extending it.
 */
package com.evlemex.android.swhj.dto;

import java.util.ArrayList;

public class EmergencyInfo {
    /**
     * The int fields default to 0 until they are set.
     */
    private int amount;
    private int days;
    private String coupon;
    private ArrayList<UIAction> meta;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setMeta(ArrayList<UIAction> meta) {
        this.meta = meta;
    }
}
