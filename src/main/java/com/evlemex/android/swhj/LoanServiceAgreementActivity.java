package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

import java.util.Map;

/**
 * An agreement page (extras type, page_title and params, the page's query) shown in WebViewActivity.
 */
public class LoanServiceAgreementActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StringBuilder route = new StringBuilder("#/agreement?type=").append(getIntent().getIntExtra("type", 0));
        Map<?, ?> params = (Map<?, ?>) getIntent().getSerializableExtra("params");
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                route.append('&').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath(route.toString(), this));
        getIntent().putExtra("web_activity_title", getIntent().getStringExtra("page_title"));
        super.onCreate(savedInstanceState);
    }
}
