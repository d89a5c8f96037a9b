/*
 * Shows a three-part personal profile checklist (emergency contacts, occupation, personal
 * details), fetches the saved profile from the server on every resume and ticks each part whose
 * fields are filled. Tapping a part opens its editor activity with the current SaveProfile as an
 * extra. onActivityResult then merges the returned values into that shared profile and ticks the
 * part. The tick ImageViews' visibility is the only completion state: both the confirm button's
 * background and its click check read it, and no path in this class hides a tick again once it is
 * shown.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.SaveProfile;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

public class ActivityAllPersonInfo extends UmengActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private TextView titleTv;
    private ImageView occupationFinish, contactsFinish, detailFinish;// 获取某个栏目信息的钩钩
    /**
     * Shared profile handed to every editor; server loads and the detail editor's result replace
     * it whole, while the contacts and occupation results edit it field by field.
     */
    private SaveProfile profile;

    LinearLayout contactsLayout, occupationLayout, detailLayout;
    TextView occupationTv, contactsTv, detailTv;// 还没有填写信息，就该显示请完善信息
    Button commitButton;// 确认按钮

    /**
     * The three request codes only need to differ from each other, since onActivityResult uses
     * them to tell which editor returned.
     */
    public static int contactsRequestCode = 11;// 用来得到在紧急联系人页面返回的数据
    public static int occupationRequestCode = 12;// 用来得到在职业信息页面返回的数据
    public static int detailRequestCode = 13;// 用来得到在个人信息页面返回的数据

    /**
     * Starts with an empty profile so a part tapped before the first load finishes still passes a
     * non-null object to its editor.
     */
    public ActivityAllPersonInfo() {
        profile = new SaveProfile();
    }

    @Override
    void onPageCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_allperson_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTv = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleTv.setText("个人信息");
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which finishes the page.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, HotLineActivity.class));
            }
        });

        contactsLayout = (LinearLayout) findViewById(R.id.contactsLayout);
        occupationLayout = (LinearLayout) findViewById(R.id.occupationLayout);
        detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
        occupationTv = (TextView) findViewById(R.id.occupationTv);
        contactsTv = (TextView) findViewById(R.id.contactsTv);
        detailTv = (TextView) findViewById(R.id.detailTv);
        occupationFinish = (ImageView) findViewById(R.id.occupationFinish);
        contactsFinish = (ImageView) findViewById(R.id.contactsFinish);
        detailFinish = (ImageView) findViewById(R.id.detailFinish);
        commitButton = (Button) findViewById(R.id.btnCommit);
        // All four clickable views share this activity as listener, and onClick tells them apart
        // by view id.
        contactsLayout.setOnClickListener(this);
        occupationLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    void onPageResume() {
        // Reloads on every resume, so the ticks reflect the server copy each time the page comes
        // back.
        loadProfile();
    }

    @Override
    void onPagePause() {

    }

    void loadProfile() {

        // Without network only the dialog is shown and no request is sent, so the current ticks
        // and profile stay as they were.
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoading(context, "获取中...");
            // The token is read from preferences under key "cbtk", or an empty string when absent,
            // and is passed to the API builder with the host formatted into AppConfig.urlFormat.
            String token = PrefsUtils.getString(context, "cbtk", "");
            AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), token).getProfile().enqueue(new CookieCallBack<SaveProfile>(context) {
                @Override
                public void onResponse(retrofit2.Call<SaveProfile> call, retrofit2.Response<SaveProfile> response) {
                    // The parent callback runs first, then the shared profile is replaced by the
                    // response body.
                    super.onResponse(call, response);
                    profile = response.body();
                    if (profile != null) {
                        // Contacts count as complete only when relative type, relative phone,
                        // social type and social phone are all non-empty; the contact names are
                        // not checked.
                        if (!TextUtils.isEmpty(profile.getRelativeType()) && !TextUtils.isEmpty(profile.getRelativePhone()) && !TextUtils.isEmpty(profile.getSocialType()) && !TextUtils.isEmpty(profile.getSocialPhone())) {
                            contactsTv.setVisibility(View.GONE);
                            contactsFinish.setVisibility(View.VISIBLE);
                        }
                        // Occupation needs job, work address, province, city, unit and income; the
                        // work phone is not required.
                        if (!TextUtils.isEmpty(profile.getJob()) && !TextUtils.isEmpty(profile.getWorkAddress()) && !TextUtils.isEmpty(profile.getWorkProvince()) && !TextUtils.isEmpty(profile.getWorkCity()) && !TextUtils.isEmpty(profile.getWorkUnit()) && !TextUtils.isEmpty(profile.getIncome())) {
                            occupationTv.setVisibility(View.GONE);
                            occupationFinish.setVisibility(View.VISIBLE);
                        }
                        // Details are ticked only when every listed field is non-empty, so a
                        // missing QQ or dwell province alone keeps the prompt text visible.
                        if (!TextUtils.isEmpty(profile.getEducation()) && !TextUtils.isEmpty(profile.getMaritalStatus()) && !TextUtils.isEmpty("" + profile.getChildrenNum()) && !TextUtils.isEmpty(profile.getDwellDuration()) && !TextUtils.isEmpty(profile.getEmail()) && !TextUtils.isEmpty(profile.getQq()) && !TextUtils.isEmpty(profile.getDwellAddress()) && !TextUtils.isEmpty(profile.getDwellProvince())) {
                            detailTv.setVisibility(View.GONE);
                            detailFinish.setVisibility(View.VISIBLE);
                        }
                        //为了显示请更新信息
                        if (!TextUtils.isEmpty(profile.getEmail()) && TextUtils.isEmpty(profile.getDwellProvince())) {
                            detailTv.setTextColor(Color.parseColor("#ff240e"));
                            detailTv.setText("需更新");
                        }
                        // The background only reflects completion; the click handler checks the
                        // ticks again itself.
                        if (occupationFinish.getVisibility() == View.VISIBLE && contactsFinish.getVisibility() == View.VISIBLE && detailFinish.getVisibility() == View.VISIBLE) {
                            commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                        } else {
                            commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                        }
                    } else {
                        // An empty body falls back to a fresh profile so editors never receive
                        // null; ticks already shown stay shown.
                        profile = new SaveProfile();
                    }
                    DialogUtils.dismissLoading();
                }

                @Override
                public void onFailure(retrofit2.Call<SaveProfile> call, Throwable t) {
                    // The loading dialog is closed on failure as well as on success, so it does
                    // not stay up after the call ends.
                    DialogUtils.dismissLoading();
                    super.onFailure(call, t);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.contactsLayout:// 判断点击了哪个页面
                intent = new Intent(context, PersonUrgentActivity.class);
                intent.putExtra("saveProfile", profile);
                startActivityForResult(intent, contactsRequestCode);
                break;
            case R.id.occupationLayout:
                intent = new Intent(context, PersonOccupationActivity.class);
                intent.putExtra("saveProfile", profile);
                startActivityForResult(intent, occupationRequestCode);
                break;
            case R.id.detailLayout:
                intent = new Intent(context, PersonDetailActivity.class);
                intent.putExtra("saveProfile", profile);
                // needCheck is added only while the detail prompt is visible and reads exactly the
                // update text set in loadProfile; the plain unfilled prompt sends no flag.
                if(detailTv.getVisibility()==View.VISIBLE && detailTv.getText().toString().equals("需更新")){
                    intent.putExtra("needCheck",true);
                }
                startActivityForResult(intent, detailRequestCode);
                break;
            case R.id.btnCommit:// 确认按钮
                // Confirm closes the page only when all three ticks are visible; otherwise a
                // message asks the user to finish filling in the information.
                if (occupationFinish.getVisibility() == View.VISIBLE && contactsFinish.getVisibility() == View.VISIBLE && detailFinish.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    showMessage("请完成信息填写");
                }
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the page, and the item still goes on to the parent handler.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 跳转到一个Activity之后，若要带数据返回此Activity，此方法是用来接收那个Activity返回的数据的
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, or with any result code other than RESULT_OK, changes nothing.
        if (data != null) {
            if (requestCode == contactsRequestCode & resultCode == RESULT_OK) {// 成功从紧急联系人页面返回
                // 将紧急联系人信息打钩
                contactsTv.setVisibility(View.GONE);
                contactsFinish.setVisibility(View.VISIBLE);
                // Contact names, phones and types are copied from the editor's extras into the
                // shared profile instead of being reloaded.
                profile.setRelativePhoneName(data.getStringExtra("relativesNameStr"));
                profile.setRelativePhone(data.getStringExtra("relativesPhoneStr"));
                profile.setSocialPhoneName(data.getStringExtra("sociolNameStr"));
                profile.setSocialPhone(data.getStringExtra("sociolPhoneStr"));
                profile.setSocialType(data.getStringExtra("socialType"));
                profile.setRelativeType(data.getStringExtra("relativeType"));
                // 当三个栏目都填写完毕后，将button背景颜色改变
                if (occupationFinish.getVisibility() == View.VISIBLE && contactsFinish.getVisibility() == View.VISIBLE && detailFinish.getVisibility() == View.VISIBLE) {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                } else {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                }
            } else if (requestCode == occupationRequestCode & resultCode == RESULT_OK) {// 成功从职业信息页面返回
                profile.setJob(data.getStringExtra("occupation"));
                profile.setWorkAddress(data.getStringExtra("address"));
                // "city" holds province and city joined by "-": "广东-深圳" gives province 广东 and city
                // 深圳, while "北京" gives province 北京 and leaves the work city unchanged.
                profile.setWorkProvince(data.getStringExtra("city").split("-")[0]);
                if (data.getStringExtra("city").split("-").length > 1) {
                    profile.setWorkCity(data.getStringExtra("city").split("-")[1]);
                }
                profile.setWorkUnit(data.getStringExtra("jobAddress"));
                profile.setWorkPhone(data.getStringExtra("phone"));
                profile.setIncome(data.getStringExtra("inCome"));
                occupationTv.setVisibility(View.GONE);
                occupationFinish.setVisibility(View.VISIBLE);
                if (occupationFinish.getVisibility() == View.VISIBLE && contactsFinish.getVisibility() == View.VISIBLE && detailFinish.getVisibility() == View.VISIBLE) {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                } else {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                }
            } else if (requestCode == detailRequestCode & resultCode == RESULT_OK) {// 成功从个人信息页面返回
                // The detail editor returns a whole profile, which replaces the shared one,
                // contact and occupation fields included.
                profile = (SaveProfile) data.getSerializableExtra("saveProfile");
                detailTv.setVisibility(View.GONE);
                detailFinish.setVisibility(View.VISIBLE);
                if (occupationFinish.getVisibility() == View.VISIBLE && contactsFinish.getVisibility() == View.VISIBLE && detailFinish.getVisibility() == View.VISIBLE) {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                } else {
                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                }
            }
        }
    }
}
