/*
 * Holds three boolean flags (visible, valid and can apply), counts of successful loans and
 * coupons, an amount, a month value, a reference id and a continue-loan text. Each field has a
 * plain getter and setter.
 */
package com.evlemex.android.swhj.dto;

public class LoanFQ {
    /**
     * isVisible is read through isVisible and set through setVisible. isValid and isCanApply are
     * read through isIsValid and isIsCanApply, so name-based mapping sees these three properties
     * as visible, isValid and isCanApply.
     */
    private boolean isVisible;
    private boolean isValid;
    private boolean isCanApply;
    /**
     * All fields except the two strings are primitives, so unset counts, amount and month read as
     * 0, and unset flags read as false.
     */
    private int loanSuccessNum;
    private int couponNum;
    private int amount;
    private String refId;
    private int month;
    private String continueLoanText;

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public boolean isIsCanApply() {
        return isCanApply;
    }

    public void setIsCanApply(boolean isCanApply) {
        this.isCanApply = isCanApply;
    }

    public int getLoanSuccessNum() {
        return loanSuccessNum;
    }

    public void setLoanSuccessNum(int loanSuccessNum) {
        this.loanSuccessNum = loanSuccessNum;
    }

    public int getCouponNum() {
        return couponNum;
    }

    public void setCouponNum(int couponNum) {
        this.couponNum = couponNum;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getContinueLoanText() {
        return continueLoanText;
    }

    public void setContinueLoanText(String continueLoanText) {
        this.continueLoanText = continueLoanText;
    }
}
