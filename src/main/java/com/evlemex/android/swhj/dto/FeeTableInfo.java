/*
 * Six read-only int fee figures: amount, rate, interest, premium process fee, service fee and
 * total fee.
 */
package com.evlemex.android.swhj.dto;

public class FeeTableInfo {
    private int amount;
    private int rate;
    private int interest;
    private int premiumProcessFee;
    private int serviceFee;
    /**
     * Read as given; nothing here sums the other fields.
     */
    private int totalFee;

    public int getAmount() {
        return amount;
    }

    public int getRate() {
        return rate;
    }

    public int getInterest() {
        return interest;
    }

    public int getPremiumProcessFee() {
        return premiumProcessFee;
    }

    public int getServiceFee() {
        return serviceFee;
    }

    public int getTotalFee() {
        return totalFee;
    }
}
