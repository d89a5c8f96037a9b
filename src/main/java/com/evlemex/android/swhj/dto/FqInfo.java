package com.evlemex.android.swhj.dto;

/** The 小分期 and black-card loan requests carry the same fields as the 十万火急 one. */
public class FqInfo extends EmergencyInfo {
}
