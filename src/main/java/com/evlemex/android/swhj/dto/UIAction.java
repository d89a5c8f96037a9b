package com.evlemex.android.swhj.dto;

// One recorded user action on a screen: controller name, entered value, action label, time (ms)
public class UIAction {
    private String ctrl;
    private String value;
    private String action;
    private long time;

    public UIAction(String ctrl, String value, String action) {
        this.ctrl = ctrl;
        this.value = value;
        this.action = action;
        this.time = System.currentTimeMillis();
    }

    public String getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }

    public long getTime() {
        return time;
    }
}
