package com.evlemex.android.swhj.dto;

import android.content.Context;

import com.evlemex.android.swhj.task.ApiService;

// Callback of calls made through task.ApiService: cookies saved, failures shown as CookieCallBack does
public class SwhjCallback<T> extends CookieCallBack<T> {

    ApiService apiService;

    public SwhjCallback(Context context, ApiService apiService) {
        super(context);
        this.apiService = apiService;
    }
}
