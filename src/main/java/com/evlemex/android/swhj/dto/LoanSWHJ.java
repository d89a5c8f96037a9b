/*
 * Read-only holder of one loan's figures and flags: five ints for amount, limits and counts, three
 * booleans, a reference id and a follow-on loan text. There are no setters, so values arrive by
 * whatever fills the fields directly. Unset ints read 0 and unset strings read null.
 */
package com.evlemex.android.swhj.dto;

public class LoanSWHJ {
    private boolean isValid;
    private boolean isOldUser;
    private boolean isQuickCredit;
    private int amount;
    private int creditLimit;
    private int creditLimitTop;
    private int couponNum;
    private int loanSuccessNum;
    private String refId;
    private String continueLoanText;

    public boolean isIsValid() {
        return isValid;
    }

    public boolean isIsOldUser() {
        return isOldUser;
    }

    public boolean isIsQuickCredit() {
        return isQuickCredit;
    }

    public int getAmount() {
        return amount;
    }

    public int getCreditLimit() {
        return creditLimit;
    }

    public int getCreditLimitTop() {
        return creditLimitTop;
    }

    public int getCouponNum() {
        return couponNum;
    }

    public int getLoanSuccessNum() {
        return loanSuccessNum;
    }

    public String getRefId() {
        return refId;
    }

    public String getContinueLoanText() {
        return continueLoanText;
    }
}
