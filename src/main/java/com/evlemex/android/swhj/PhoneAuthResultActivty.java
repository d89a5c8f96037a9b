/*
 * Shows the outcome of a phone authentication on a result screen and offers the next step. The
 * boolean extra "result" picks the branch. Failure shows a failed image and a retry button.
 * Success shows optional tip text, a back button and a re-auth link. Both retry paths open either
 * the step-one screen or a web page, chosen by EvleMexApplication.thirdCertPhone, and then close
 * this screen.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.android.swhj.utils.AppConfig;

public class PhoneAuthResultActivty extends UmengActivity {
    ImageView resultImage;
    TextView resultText;
    Button actionButton;
    /**
     * Set once in handleCreate from the intent. Nothing in this class reads it after that.
     */
    boolean succeeded = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow reports android.R.id.home. It closes the screen, and the call
        // still falls through to super like any other item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void handlePause() {

    }

    @Override
    void handleResume() {

    }

    @Override
    void handleCreate(Bundle savedInstanceState) {
        setContentView(R.layout.auth_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView top_title = (TextView) findViewById(R.id.title);
        // The toolbar's own title is blanked so that only the custom title TextView shows the
        // heading.
        toolbar.setTitle("");
        top_title.setText("手机认证");
        setSupportActionBar(toolbar);
        // This must come after setSupportActionBar, because getSupportActionBar returns null until
        // a toolbar has been set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resultImage = (ImageView) findViewById(R.id.imgResult);
        resultText = (TextView) findViewById(R.id.tvResult);
        actionButton = (Button) findViewById(R.id.btnResult);

        // A missing extra defaults to false, so a caller that passes nothing gets the failure
        // screen.
        succeeded = getIntent().getBooleanExtra("result", false);
        if (!succeeded) {
            resultImage.setImageResource(R.drawable.alipay_failed);
            resultText.setText("获取数据失败");
            actionButton.setBackgroundResource(R.drawable.btn_phone_r6);
            actionButton.setText("重新认证");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry routes by EvleMexApplication.thirdCertPhone: false opens
                    // PhoneAuthStepOneActivity, true opens the certification web page at
                    // AppConfig.phoneCertUrl.
                    if (!EvleMexApplication.thirdCertPhone) {
                        startActivity(new Intent(context, PhoneAuthStepOneActivity.class));
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                        bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                        // These flags and the "pageForm" extra are only read by WebViewActivity,
                        // so their effect is decided there.
                        bundle.putBoolean("caBack", true);
                        bundle.putBoolean("showRight", true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("pageForm","tab2");
                        startActivity(intent);
                    }
                    // This runs on both routes, so this result page is not left under the retry
                    // flow on the back stack.
                    finish();
                }
            });
        } else {
            String tips = this.getIntent().getStringExtra("tips");
            // A null or empty "tips" extra falls back to the default success text. Otherwise the
            // caller's text is shown as given.
            resultText.setText(TextUtils.isEmpty(tips) ? "认证成功" : tips);
            resultImage.setImageResource(R.drawable.alipay_success);
            actionButton.setBackgroundResource(R.drawable.btn_phone_r6);
            actionButton.setText("返回");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The re-auth link is only set visible on this success branch. It gives the user a way
            // to redo authentication after it succeeded.
            TextView reAuth = (TextView)findViewById(R.id.reAuth);
            reAuth.setVisibility(View.VISIBLE);
            reAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the same routing and the same extras as the failure retry button,
                    // so both places must be changed together.
                    if (!EvleMexApplication.thirdCertPhone) {
                        startActivity(new Intent(context, PhoneAuthStepOneActivity.class));
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                        bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                        bundle.putBoolean("caBack", true);
                        bundle.putBoolean("showRight", true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("pageForm","tab2");
                        startActivity(intent);
                    }
                    finish();
                }
            });
        }
    }
}
