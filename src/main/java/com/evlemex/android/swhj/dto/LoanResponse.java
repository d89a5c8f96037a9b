package com.evlemex.android.swhj.dto;

// Body of an apply call; callers only check that one came
public class LoanResponse {
}
