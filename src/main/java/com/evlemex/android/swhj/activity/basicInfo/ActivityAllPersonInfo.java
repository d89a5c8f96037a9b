/*
 * Shows a personal-information hub with three sections (urgent contacts, occupation, details) and
 * a commit button. The hub fetches the saved profile from the server and marks each section
 * complete by hiding its status label and showing its finish icon. Tapping a section opens its
 * editor activity with the shared saveProfile, and onActivityResult merges what comes back into
 * that same object. The three finish icons' visibility is the only completion state, so every path
 * that changes one re-derives the commit button's background from all three. The commit click
 * repeats the same check before closing the screen.
 */
package com.evlemex.android.swhj.activity.basicInfo;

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

import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.base.BaseActivity;
import com.evlemex.android.swhj.dto.SaveProfile;
import com.evlemex.android.swhj.utils.ApiConfig;
import com.evlemex.android.swhj.utils.AppHelper;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefUtil;

import io.wesd.com.wesdtrack.WesdIO;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityAllPersonInfo extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView titleTv;

    LinearLayout contactsLayout;
    LinearLayout occupationLayout;
    LinearLayout detailLayout;

    TextView occupationTv;
    TextView contactsTv;
    TextView detailTv;
    Button commitButton;

    /**
     * Request codes for the three editors; onActivityResult tells the returning section apart only
     * by these values.
     */
    public static int URGENT_PHONE = 11;
    public static int OCCUPATION = 12;
    public static int DETAIL = 13;
    private ImageView occupationFinish;
    private ImageView contactsFinish;
    private ImageView detailFinish;

    /**
     * Starts as an empty profile so a section tapped before the load completes still passes a
     * non-null extra; loadProfile later replaces it with the response body or a fresh instance.
     */
    private SaveProfile saveProfile = new SaveProfile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allperson_layout);

        toolbar = (Toolbar) findViewById(R.id.id_appBar);
        titleTv = (TextView) findViewById(R.id.title);

        toolbar.setTitle("");
        titleTv.setText("个人信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView rightbtn = (TextView) findViewById(R.id.right_btn);
        rightbtn.setText(getResources().getString(R.string.hotline));
        rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                WesdIO.track("个人信息-联系客服");
                goToContactCustomerService();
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
        contactsLayout.setOnClickListener(this);
        occupationLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        commitButton.setOnClickListener(this);

        loadProfile();
    }

    /**
     * Without a network it only shows a dialog and returns, sending no request; otherwise it shows
     * a loading dialog, reads the token stored under "cbtk" (empty if absent) and formats the
     * profile URL from BASE_URL and PROFILE_PATH.
     */
    void loadProfile() {
        if (!AppHelper.isNetworkAvailable(A)) {
            DialogUtils.showDialog(A, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }
        DialogUtils.showLoading(A, "获取中...");

        String token = PrefUtil.getString(A, "cbtk", "");
        AppHelper.getApi(String.format(ApiConfig.BASE_URL, ApiConfig.PROFILE_PATH), token)
                .build().enqueue(new CookieCallBack<SaveProfile>(A) {
            @Override
            public void onResponse(Call<SaveProfile> call, Response<SaveProfile> response) {
                super.onResponse(call, response);
                saveProfile = response.body();
                if (saveProfile != null) {
                    // Contacts count as complete only when the relative type and phone and the
                    // social type and phone are all non-empty; the contact names are not checked.
                    if (!TextUtils.isEmpty(saveProfile.getRelativeType()) && !TextUtils.isEmpty(saveProfile.getRelativePhone())) {
                        if (!TextUtils.isEmpty(saveProfile.getSocialType()) && !TextUtils.isEmpty(saveProfile.getSocialPhone())) {
                            //紧急呼叫完成
                            contactsTv.setVisibility(View.GONE);
                            contactsFinish.setVisibility(View.VISIBLE);
                        }
                    }
                    // Occupation needs job, work address, province, city, unit and income all
                    // non-empty; the work phone is not required here.
                    if (!TextUtils.isEmpty(saveProfile.getJob()) && !TextUtils.isEmpty(saveProfile.getWorkAddress())) {
                        if (!TextUtils.isEmpty(saveProfile.getWorkProvince()) && !TextUtils.isEmpty(saveProfile.getWorkCity())) {
                            if (!TextUtils.isEmpty(saveProfile.getWorkUnit()) && !TextUtils.isEmpty(saveProfile.getIncome())) {
                                //职业信息
                                occupationTv.setVisibility(View.GONE);
                                occupationFinish.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(saveProfile.getEducation()) &&
                            !TextUtils.isEmpty(saveProfile.getMaritalStatus()) &&
                            !TextUtils.isEmpty("" + saveProfile.getChildrenNum()) &&
                            !TextUtils.isEmpty(saveProfile.getDwellDuration()) &&
                            !TextUtils.isEmpty(saveProfile.getEmail()) &&
                            !TextUtils.isEmpty(saveProfile.getQq()) &&
                            !TextUtils.isEmpty(saveProfile.getDwellAddress()) &&
                            !TextUtils.isEmpty(saveProfile.getDwellProvince())) {
                        //详细信息
                        detailTv.setVisibility(View.GONE);
                        detailFinish.setVisibility(View.VISIBLE);
                    }
                    // Because the details block above needs a non-empty dwell province, details
                    // stay unfinished in this case and the label stays visible, now red with
                    // "需更新". onClick compares against this exact text, so the two strings must
                    // stay identical.
                    if (!TextUtils.isEmpty(saveProfile.getEmail()) && TextUtils.isEmpty(saveProfile.getDwellProvince())) {
                        //缺少居住省份，需更新
                        detailTv.setTextColor(Color.parseColor("#ff240e"));
                        detailTv.setText("需更新");
                    }
                    // Finish-icon visibility doubles as the completion flag, so the button
                    // background is recomputed from all three icons at the end of the load.
                    if (occupationFinish.getVisibility() == View.VISIBLE &&
                            contactsFinish.getVisibility() == View.VISIBLE &&
                            detailFinish.getVisibility() == View.VISIBLE) {
                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                    } else {
                        commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                    }
                } else {
                    // A null body is replaced with an empty profile so later putExtra calls and
                    // the setters in onActivityResult still have an object to work on.
                    saveProfile = new SaveProfile();
                }
                // The loading dialog is dismissed only after the views are updated; onFailure
                // dismisses it before delegating to CookieCallBack.
                DialogUtils.dismissLoading();
            }

            @Override
            public void onFailure(Call<SaveProfile> call, Throwable t) {
                DialogUtils.dismissLoading();
                super.onFailure(call, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contactsLayout:
                Intent intentUrgent = new Intent(A, PersonUrgentActivity.class);
                // Each editor receives the current profile under the "saveProfile" key and is
                // started for a result with its section's request code.
                intentUrgent.putExtra("saveProfile", saveProfile);
                startActivityForResult(intentUrgent, URGENT_PHONE);
                break;
            case R.id.occupationLayout:
                Intent intentOccupation = new Intent(A, PersonOccupationActivity.class);
                intentOccupation.putExtra("saveProfile", saveProfile);
                startActivityForResult(intentOccupation, OCCUPATION);
                break;
            case R.id.detailLayout:
                Intent intentDetail = new Intent(A, PersonDetailActivity.class);
                intentDetail.putExtra("saveProfile", saveProfile);
                // needCheck is added only while the label shows the "需更新" marker set in
                // loadProfile, that is, when an email exists but the dwell province is missing.
                if (detailTv.getVisibility() == View.VISIBLE && detailTv.getText().toString().equals("需更新")) {
                    intentDetail.putExtra("needCheck", true);
                }
                startActivityForResult(intentDetail, DETAIL);
                break;
            case R.id.btnCommit:
                // Commit sends nothing itself; it closes the screen only when all three finish
                // icons are visible, and otherwise shows a toast asking the user to finish.
                if (occupationFinish.getVisibility() == View.VISIBLE &&
                        contactsFinish.getVisibility() == View.VISIBLE &&
                        detailFinish.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    showToast("请完成信息填写");
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow closes the screen, and the item is still passed on to super.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An editor that returns no result intent leaves the profile and the icons untouched,
        // whatever the result code.
        if (data == null) {
            return;
        }

        // Copies the six contact strings into the existing profile, so the other sections' fields
        // are kept; the extra keys must match the spelling the editor uses, e.g. "sociolNameStr".
        if (resultCode == RESULT_OK & requestCode == URGENT_PHONE) {
            //紧急呼叫完成
            contactsTv.setVisibility(View.GONE);
            contactsFinish.setVisibility(View.VISIBLE);

            saveProfile.setRelativePhoneName(data.getStringExtra("relativesNameStr"));
            saveProfile.setRelativePhone(data.getStringExtra("relativesPhoneStr"));
            saveProfile.setSocialPhoneName(data.getStringExtra("sociolNameStr"));
            saveProfile.setSocialPhone(data.getStringExtra("sociolPhoneStr"));
            saveProfile.setSocialType(data.getStringExtra("socialType"));
            saveProfile.setRelativeType(data.getStringExtra("relativeType"));

            if (occupationFinish.getVisibility() == View.VISIBLE &&
                    contactsFinish.getVisibility() == View.VISIBLE &&
                    detailFinish.getVisibility() == View.VISIBLE) {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
            } else {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
            }

        } else if (resultCode == RESULT_OK & requestCode == OCCUPATION) {
            saveProfile.setJob(data.getStringExtra("occupation"));
            saveProfile.setWorkAddress(data.getStringExtra("address"));
            // "city" holds a province and a city joined by '-': "Guangdong-Shenzhen" sets the
            // province to "Guangdong" and the city to "Shenzhen". A value with no '-' sets only
            // the province and leaves the previous work city as it was.
            saveProfile.setWorkProvince(data.getStringExtra("city").split("-")[0]);
            if (data.getStringExtra("city").split("-").length > 1) {
                saveProfile.setWorkCity(data.getStringExtra("city").split("-")[1]);
            }
            saveProfile.setWorkUnit(data.getStringExtra("jobAddress"));
            saveProfile.setWorkPhone(data.getStringExtra("phone"));
            saveProfile.setIncome(data.getStringExtra("inCome"));

            //职业信息
            occupationTv.setVisibility(View.GONE);
            occupationFinish.setVisibility(View.VISIBLE);

            if (occupationFinish.getVisibility() == View.VISIBLE &&
                    contactsFinish.getVisibility() == View.VISIBLE &&
                    detailFinish.getVisibility() == View.VISIBLE) {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
            } else {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
            }

        } else if (resultCode == RESULT_OK & requestCode == DETAIL) {
            // Replaces the whole profile object with the one the details editor returns instead of
            // merging fields, so every field now comes from that returned object.
            saveProfile = (SaveProfile) data.getSerializableExtra("saveProfile");

            detailTv.setVisibility(View.GONE);
            detailFinish.setVisibility(View.VISIBLE);

            if (occupationFinish.getVisibility() == View.VISIBLE &&
                    contactsFinish.getVisibility() == View.VISIBLE &&
                    detailFinish.getVisibility() == View.VISIBLE) {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
            } else {
                commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
            }
        }
    }
}
