/*
 * Shows the result of a phone change using the intent extras "result", "phone" and "tip". On
 * success it saves the new phone as the stored username, sets it as a cookie and, on a worker
 * thread, registers it as the push alias. On failure it shows the tip and a hot-line link.
 * loadData reports the phone to the server, and the confirm button leads either to the main screen
 * or back to the change form.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class ChangePhoneResult extends UmengActivity {
    TextView certResultView;
    TextView tipView;
    TextView hotLineView;
    Button confirmButton;

    /**
     * Read from the "result" extra with a default of false, so an intent without it shows the
     * failure layout.
     */
    Boolean success;
    String phone;

    @Override
    void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_phone_result);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setTitle("");
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("示例应用");
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        certResultView = (TextView) findViewById(R.id.tvCertResult);
        tipView = (TextView) findViewById(R.id.tvTip);
        hotLineView = (TextView) findViewById(R.id.contactHotLine);
        confirmButton = (Button) findViewById(R.id.btnConfirm);

        success = getIntent().getBooleanExtra("result", false);
        phone = getIntent().getStringExtra("phone");
        // Optional message, used only on the failure branch.
        String tip = getIntent().getStringExtra("tip");

        if (success) {
            tipView.setVisibility(View.GONE);
            hotLineView.setVisibility(View.GONE);
            certResultView.setText("更换成功");
            confirmButton.setText("去借款");
            // The username, cookie and push alias are updated only on success.
            bindUsername();
        } else {
            certResultView.setVisibility(View.GONE);
            findViewById(R.id.tvCertResultFail).setVisibility(View.VISIBLE);
            tipView.setVisibility(View.VISIBLE);
            // A missing or empty tip falls back to the default failure text.
            if (!TextUtils.isEmpty(tip)) {
                tipView.setText(tip);
            } else {
                tipView.setText("手机认证失败");
            }
            hotLineView.setVisibility(View.VISIBLE);
            confirmButton.setText("再试试");
        }

        setupListeners();
    }

    /**
     * Only the base callback handling runs, and the response is not inspected.
     */
    void uploadPhone(String secondPhone) {
        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        api.report(secondPhone).enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }

    void bindUsername() {
        // The new phone becomes the stored username, which ChangePhoneActivity compares against to
        // refuse changing to the same number.
        PrefsUtils.putString(context, "username", phone);
        String url = String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildPath("#/cert/tele/none", context);
        AppUtils.setCookie(context, url, "username=" + PrefsUtils.getString(context, "username", ""));

        final String alias = phone;

        // Push alias work is skipped when the cbtk preference or the phone is empty.
        if (TextUtils.isEmpty(PrefsUtils.getString(this, "cbtk", "")) || TextUtils.isEmpty(alias)) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Push is resumed on every call, even when the alias below is already up to date.
                JPushInterface.resumePush(getApplicationContext());

                // No new alias is set when it equals the stored set_alias value.
                if (alias.equals(PrefsUtils.getString(context, "set_alias", ""))) {
                    return;
                }

                try {
                    JPushInterface.setAliasAndTags(context,
                            alias,
                            null,
                            new TagAliasCallback() {
                                @Override
                                public void gotResult(int code, String resultAlias,
                                                      Set<String> tags) {
                                    // Only result code 0 is logged; any other code is ignored.
                                    if (code == 0) {
                                        Log.i(tag,
                                                "set alias to successed "
                                                        + alias);
                                    }
                                }

                            });
                } catch (Exception ex) {
                    // Any exception from setting the alias is swallowed, so the change flow
                    // continues regardless.
                    return;
                }
            }
        }.start();
    }

    @Override
    void loadData() {
        // Runs whatever the result, so the phone is reported on failure too and may be null when
        // the extra is missing.
        uploadPhone(phone);
    }

    @Override
    void releaseResources() {

    }

    private void setupListeners() {
        hotLineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, HotLineActivity.class));
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Success opens the main screen with the quickloan action; failure opens a fresh
                // change form. This screen finishes in both cases.
                if (success) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("action", "quickloan");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(context, ChangePhoneActivity.class));
                }
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so both exits lead to the main screen.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen. It always opens the main screen and finishes
        // this one.
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }
}
