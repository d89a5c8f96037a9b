package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 支付宝认证: the server's H5 page in WebViewActivity.
 */
public class AlipayWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/cert/alipay", this));
        getIntent().putExtra("web_activity_title", getString(R.string.alipay_cert));
        super.onCreate(savedInstanceState);
    }
}
