/*
 * A read-only item holding an int number, a time string and an int money amount.
 */
package com.evlemex.android.swhj.dto;

public class FqItemInfo {
    private int num;
    private String time;
    private int money;

    public int getNum() {
        return num;
    }

    public String getTime() {
        return time;
    }

    public int getMoney() {
        return money;
    }
}
