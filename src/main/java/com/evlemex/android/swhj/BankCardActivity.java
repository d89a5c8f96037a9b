package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 银行卡/账户管理: the server's H5 page in WebViewActivity.
 */
public class BankCardActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/bankcard", this));
        getIntent().putExtra("web_activity_title", getString(R.string.account_manager));
        super.onCreate(savedInstanceState);
    }
}
