package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.SaveProfile;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 紧急联系人: a relative and a social contact. Saves them to the profile and returns them as
 * relativesNameStr, relativesPhoneStr, relativeType, sociolNameStr, sociolPhoneStr, socialType.
 */
public class PersonUrgentActivity extends UmengActivity {

    private static final String[] RELATIVE_TYPES = {"父母", "配偶", "子女", "兄弟姐妹"};
    private static final String[] SOCIAL_TYPES = {"朋友", "同事", "同学"};

    private Spinner relativeTypeSpinner, socialTypeSpinner;
    private EditText relativeNameEdt, relativePhoneEdt, socialNameEdt, socialPhoneEdt;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_person_urgent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.title)).setText("紧急联系人");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        relativeTypeSpinner = (Spinner) findViewById(R.id.relativeTypeSpinner);
        relativeNameEdt = (EditText) findViewById(R.id.relativeNameEdt);
        relativePhoneEdt = (EditText) findViewById(R.id.relativePhoneEdt);
        socialTypeSpinner = (Spinner) findViewById(R.id.socialTypeSpinner);
        socialNameEdt = (EditText) findViewById(R.id.socialNameEdt);
        socialPhoneEdt = (EditText) findViewById(R.id.socialPhoneEdt);
        relativeTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, RELATIVE_TYPES));
        socialTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, SOCIAL_TYPES));
        // each contact may be picked from the phone's contacts
        findViewById(R.id.relativePick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, ContactsActivity.class), 1);
            }
        });
        findViewById(R.id.socialPick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, ContactsActivity.class), 2);
            }
        });
        findViewById(R.id.btnCommit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    void initData() {
        SaveProfile profile = (SaveProfile) getIntent().getSerializableExtra("saveProfile");
        if (profile != null) {
            relativeNameEdt.setText(profile.getRelativePhoneName());
            relativePhoneEdt.setText(profile.getRelativePhone());
            socialNameEdt.setText(profile.getSocialPhoneName());
            socialPhoneEdt.setText(profile.getSocialPhone());
            relativeTypeSpinner.setSelection(Math.max(0, Arrays.asList(RELATIVE_TYPES).indexOf(profile.getRelativeType())));
            socialTypeSpinner.setSelection(Math.max(0, Arrays.asList(SOCIAL_TYPES).indexOf(profile.getSocialType())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            (requestCode == 1 ? relativeNameEdt : socialNameEdt).setText(data.getStringExtra("name"));
            (requestCode == 1 ? relativePhoneEdt : socialPhoneEdt).setText(data.getStringExtra("phone"));
        }
    }

    private void submit() {
        final String relativeName = relativeNameEdt.getText().toString().trim();
        final String relativePhone = relativePhoneEdt.getText().toString().trim();
        final String socialName = socialNameEdt.getText().toString().trim();
        final String socialPhone = socialPhoneEdt.getText().toString().trim();
        final String relativeType = (String) relativeTypeSpinner.getSelectedItem();
        final String socialType = (String) socialTypeSpinner.getSelectedItem();
        if (TextUtils.isEmpty(relativeName) || TextUtils.isEmpty(socialName)) {
            showToast("请填写联系人姓名");
            return;
        }
        if (!AppUtils.isPhoneNumber(relativePhone) || !AppUtils.isPhoneNumber(socialPhone)) {
            showToast("请输入正确的手机号");
            return;
        }
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        // only the contact fields are sent
        SaveProfile contacts = new SaveProfile();
        contacts.setRelativePhoneName(relativeName);
        contacts.setRelativePhone(relativePhone);
        contacts.setRelativeType(relativeType);
        contacts.setSocialPhoneName(socialName);
        contacts.setSocialPhone(socialPhone);
        contacts.setSocialType(socialType);
        DialogUtils.showLoading(context, "提交中...");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", ""))
                .saveProfile(contacts).enqueue(new CookieCallBack<BasicResponse>(context) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();
                BasicResponse body = response.body();
                if (body != null && "SUCCESS".equals(body.getStatus())) {
                    Intent data = new Intent();
                    data.putExtra("relativesNameStr", relativeName);
                    data.putExtra("relativesPhoneStr", relativePhone);
                    data.putExtra("relativeType", relativeType);
                    data.putExtra("sociolNameStr", socialName);
                    data.putExtra("sociolPhoneStr", socialPhone);
                    data.putExtra("socialType", socialType);
                    setResult(RESULT_OK, data);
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
