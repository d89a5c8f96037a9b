package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 手机号验证 for the screen named by the "origin" extra: the server's H5 page in WebViewActivity.
 */
public class PhoneCheckActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/user/phone/check?origin=" + getIntent().getStringExtra("origin"), this));
        getIntent().putExtra("web_activity_title", "手机号验证");
        super.onCreate(savedInstanceState);
    }
}
