/*
 * Holds one coupon record: a percent text, a Target, a reference id, an amount, a user id, several
 * Long values and Boolean state flags such as used, stackable, expired and valid. Every field is
 * package-private, with a matching getter and setter that does no checks or conversions.
 */
package com.evlemex.android.swhj.dto;

public class CouponsInfo {

    String percent;

    Target target;

    /**
     * The boxed Long fields created, endDate, loanId and issued stay null until set. Unboxing one
     * of them straight into a long then throws NullPointerException.
     */
    Long created;

    String refId;

    Long endDate;

    Long loanId;

    /**
     * The Boolean flags can be null as well as true or false, so a test like if (getUsed()) throws
     * when the flag is unset.
     */
    Boolean used;

    Long issued;

    /**
     * amount and plainUserId are primitive ints, so an unset value reads as 0, not null.
     */
    int amount;

    Boolean stackable;

    int plainUserId;

    Boolean expired;

    Boolean valid;

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Long getLoanId() {
        return loanId;
    }

    public void setLoanId(Long loanId) {
        this.loanId = loanId;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public Long getIssued() {
        return issued;
    }

    public void setIssued(Long issued) {
        this.issued = issued;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Boolean getStackable() {
        return stackable;
    }

    public void setStackable(Boolean stackable) {
        this.stackable = stackable;
    }

    public int getPlainUserId() {
        return plainUserId;
    }

    public void setPlainUserId(int plainUserId) {
        this.plainUserId = plainUserId;
    }

    public Boolean getExpired() {
        return expired;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

}
