/*
 * Opens the server's phone-change H5 page by writing the link and title extras into the launching
 * intent before WebViewActivity's onCreate reads them.
 */
package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 已换手机号 (from the login screen): the server's H5 page in WebViewActivity.
 */
public class PhoneStateActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/user/phone/change", this));
        getIntent().putExtra("web_activity_title", "已换手机号");
        // Must come after both extras are set, because the parent builds its page from them.
        super.onCreate(savedInstanceState);
    }
}
