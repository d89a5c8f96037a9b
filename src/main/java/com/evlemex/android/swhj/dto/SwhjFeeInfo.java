package com.evlemex.android.swhj.dto;

import java.util.Map;

/**
 * Read-only fee breakdown with a title: premium process fee, service fee, interest, discount and
 * total as ints, plus two string-to-string maps. The total is stored as given; nothing here adds
 * up the parts or checks them against it.
 */
public class SwhjFeeInfo {
    private String title;
    private int premiumProcessFee;
    private int serviceFee;
    private int interest;
    private int discountFee;
    private int total;
    private Map<String, String> inTolerate;
    private Map<String, String> outTolerate;

    public String getTitle() {
        return title;
    }

    public int getPremiumProcessFee() {
        return premiumProcessFee;
    }

    public int getServiceFee() {
        return serviceFee;
    }

    public int getInterest() {
        return interest;
    }

    public int getDiscountFee() {
        return discountFee;
    }

    public int getTotal() {
        return total;
    }

    public Map<String, String> getInTolerate() {
        return inTolerate;
    }

    public Map<String, String> getOutTolerate() {
        return outTolerate;
    }
}
