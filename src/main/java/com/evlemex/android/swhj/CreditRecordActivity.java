package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 信用记录: the server's H5 page in WebViewActivity.
 */
public class CreditRecordActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/credit/record", this));
        getIntent().putExtra("web_activity_title", getString(R.string.credit_record));
        super.onCreate(savedInstanceState);
    }
}
