package com.evlemex.android.swhj;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.ContactInfo;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.ContactReader;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 通讯录授权: with the contacts permission, reads the contacts and uploads them.
 */
public class CommunicationAuthActivity extends UmengActivity {

    private static final int CONTACTS_REQUEST = 1;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_communication_auth);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.title)).setText("通讯录授权");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.btnAuth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(CommunicationAuthActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST);
                } else {
                    uploadContacts();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CONTACTS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadContacts();
            } else {
                showToast("请开启通讯录权限");
            }
        }
    }

    private void uploadContacts() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        List<ContactInfo> contacts = new ContactReader().readContacts(this);
        DialogUtils.showLoading(context, "提交中...");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .uploadContacts(contacts).enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();
                BasicResponse body = response.body();
                if (body != null && "SUCCESS".equals(body.getStatus())) {
                    showToast("授权成功");
                    finish();
                } else {
                    showToast(body != null && !TextUtils.isEmpty(body.getMsg()) ? body.getMsg() : "提交失败");
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
