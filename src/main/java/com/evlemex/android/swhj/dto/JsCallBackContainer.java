package com.evlemex.android.swhj.dto;

import cn.pedant.SafeWebViewBridge.JsCallback;

// EventBus event: a JS call (type "geoLocation"/"debitCard") and the callback to answer it
public class JsCallBackContainer {
    private String type;
    private JsCallback jsCallback;

    public JsCallBackContainer(String type, JsCallback jsCallback) {
        this.type = type;
        this.jsCallback = jsCallback;
    }

    public String getType() {
        return type;
    }

    public JsCallback getJsCallback() {
        return jsCallback;
    }
}
