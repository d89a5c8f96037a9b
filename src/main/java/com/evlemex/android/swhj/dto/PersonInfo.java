/*
 * Write-only personal details: name, card number, mobile, income and job, all strings set one by
 * one. There are no getters, so nothing in this class reads them back.
 */
package com.evlemex.android.swhj.dto;

public class PersonInfo {
    private String name;
    private String cardNo;
    private String mobile;
    private String income;
    private String job;

    public void setName(String name) {
        this.name = name;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public void setJob(String job) {
        this.job = job;
    }
}
