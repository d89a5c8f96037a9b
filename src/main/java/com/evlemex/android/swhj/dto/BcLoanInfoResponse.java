/*
 * Two values: a date and a boolean flag.
 */
package com.evlemex.android.swhj.dto;

public class BcLoanInfoResponse {
    /**
     * A boxed Long, so a missing value stays null; unboxing it without a check throws.
     */
    private Long nextRepaymentDate;
    private boolean canBeQuickSubmit;

    public Long getNextRepaymentDate() {
        return nextRepaymentDate;
    }

    public boolean isCanBeQuickSubmit() {
        return canBeQuickSubmit;
    }
}
