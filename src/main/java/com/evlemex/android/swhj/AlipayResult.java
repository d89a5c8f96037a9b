/*
 * Shows the outcome of an Alipay authorization, read from the boolean extra "alipayResult" (false
 * when absent), and offers ways to try again. The stored "isNewCertAlipay" flag decides which flow
 * a retry opens: AlipayWebViewActivity when it is true, AlipayActivity when it is false. In the
 * new flow an extra link clears that flag and opens AlipayActivity, so later retries use that flow
 * as well.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AlipayResult extends UmengActivity {

    boolean alipaySuccess = false;
    ImageView resultImage;
    TextView resultText;
    Button resultButton;
    /**
     * Starts as true but is overwritten in initContent from preferences, where an unset flag reads
     * as false.
     */
    boolean isNewCertAlipay = true;

    @Override
    void checkPermissions() {

    }

    @Override
    void onPostInit() {

    }

    @Override
    void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.auth_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = ((TextView) findViewById(R.id.title));
        title.setText("支付宝认证");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        alipaySuccess = getIntent().getBooleanExtra("alipayResult", false);
        isNewCertAlipay = library.common.storage.PrefsStore.getBoolean("isNewCertAlipay", false);
        resultImage = (ImageView) findViewById(R.id.imgResult);
        resultText = (TextView) findViewById(R.id.tvResult);
        resultButton = (Button) findViewById(R.id.btnResult);
        if (alipaySuccess) {
            resultText.setText("认证成功");
            resultImage.setImageResource(R.drawable.alipay_success);
            // Only the success case changes the button background; on failure the button keeps the
            // layout's background.
            resultButton.setBackgroundResource(R.drawable.btn_phone_r6);
            resultButton.setText("返回");
            resultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            resultImage.setImageResource(R.drawable.alipay_failed);
            resultText.setText("认证失败");
            resultButton.setText("重新认证");
            resultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry opens the flow chosen by the flag, then finishes this screen so
                    // that it does not stay beneath the new attempt.
                    if (!isNewCertAlipay) {
                        startActivity(new Intent(context, AlipayActivity.class));
                    } else {
                        startActivity(new Intent(context, AlipayWebViewActivity.class));
                    }
                    finish();
                }
            });
        }
        // The re-auth link is shown in both outcomes and does the same as the failure button.
        TextView tvReauth = (TextView) findViewById(R.id.reAuth);
        tvReauth.setVisibility(View.VISIBLE);
        tvReauth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNewCertAlipay) {
                    startActivity(new Intent(context, AlipayActivity.class));
                } else {
                    startActivity(new Intent(context, AlipayWebViewActivity.class));
                }
                finish();
            }
        });
        if (isNewCertAlipay) {
            TextView backOld = (TextView) findViewById(R.id.backOld);
            backOld.setVisibility(View.VISIBLE);
            backOld.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared before AlipayActivity starts, so that later retries from
                    // this screen also choose AlipayActivity.
                    library.common.storage.PrefsStore.putBoolean("isNewCertAlipay", false);
                    startActivity(new Intent(context, AlipayActivity.class));
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, and the superclass handler still runs afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
