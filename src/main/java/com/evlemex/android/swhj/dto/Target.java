package com.evlemex.android.swhj.dto;

// Loan kind a coupon applies to
public enum Target {
    FQ, SWHJ
}
