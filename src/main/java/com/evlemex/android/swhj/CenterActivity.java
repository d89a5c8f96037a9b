package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * 活动中心: the server's H5 page in WebViewActivity.
 */
public class CenterActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/activity/center", this));
        getIntent().putExtra("web_activity_title", "活动中心");
        super.onCreate(savedInstanceState);
    }
}
