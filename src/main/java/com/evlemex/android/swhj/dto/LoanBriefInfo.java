/*
 * A read-only loan summary. Every value is a string except loanProfile, which is a map of untyped
 * values.
 */
package com.evlemex.android.swhj.dto;

import java.util.Map;

public class LoanBriefInfo {
    private String name;
    /**
     * Amount and days are strings here, unlike the int fields in LoanRecordRes.
     */
    private String amount;
    private String totalFee;
    private String days;
    private String repayType;
    private String payoffTime;
    private String overdueStrategy;
    /**
     * Values are plain Objects, so readers must cast each entry.
     */
    private Map<String, Object> loanProfile;

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public String getDays() {
        return days;
    }

    public String getRepayType() {
        return repayType;
    }

    public String getPayoffTime() {
        return payoffTime;
    }

    public String getOverdueStrategy() {
        return overdueStrategy;
    }

    public Map<String, Object> getLoanProfile() {
        return loanProfile;
    }
}
