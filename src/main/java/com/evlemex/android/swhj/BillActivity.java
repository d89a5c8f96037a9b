package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 我的账单: the server's H5 page in WebViewActivity.
 */
public class BillActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/bills", this));
        getIntent().putExtra("web_activity_title", "我的账单");
        super.onCreate(savedInstanceState);
    }
}
