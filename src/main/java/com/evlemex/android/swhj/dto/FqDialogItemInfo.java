/*
 * A mutable row of three strings: left, middle and right. Each starts null until its setter runs.
 */
package com.evlemex.android.swhj.dto;

public class FqDialogItemInfo {
    private String left;
    private String middle;
    private String right;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getMiddle() {
        return middle;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
