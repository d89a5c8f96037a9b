/*
 * A mutable list row: left and right labels, an int amount, a percent string and a refId.
 */
package com.evlemex.android.swhj.dto;

public class ListInfo {
    private String left;
    private String right;
    private int amount;
    /**
     * A string, so any formatting stays with whoever sets it.
     */
    private String percent;
    private String refId;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }
}
