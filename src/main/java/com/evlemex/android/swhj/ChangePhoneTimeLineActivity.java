package com.evlemex.android.swhj;

import android.os.Bundle;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

/**
 * Progress of the change of the phone number in the "phone" extra: the server's H5 page in
 * WebViewActivity.
 */
public class ChangePhoneTimeLineActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                + AppUtils.buildPath("#/user/phone/timeline/" + getIntent().getStringExtra("phone"), this));
        getIntent().putExtra("web_activity_title", "更换手机号");
        super.onCreate(savedInstanceState);
    }
}
