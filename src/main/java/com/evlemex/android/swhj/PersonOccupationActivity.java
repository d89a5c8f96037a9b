/*
 * Collects a user's work details (work unit, work city, work address, work phone, income and
 * occupation), checks them, posts them to the server and hands the entered values back to the
 * caller on success. initView binds the views, fills them from an optional SaveProfile intent
 * extra and attaches the text watchers, while bindListeners wires up the submit checks, focus
 * handling and picker dialogs. Most edits, focus changes and picker taps append a UIAction to the
 * shared actions list, which onDestroy uploads in one request. onStart builds and registers a
 * LocationService each time and onStop unregisters and stops it; a location result fills the city
 * field only while the locating flag is set.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.b_2;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.ExpandAnimation;
import com.evlemex.android.swhj.dto.JsonInfo;
import com.evlemex.android.swhj.dto.SaveProfile;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.service.LocationService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ExtendClearEditText;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonOccupationActivity extends UmengActivity implements TextWatcher, View.OnClickListener {

    private Button submitBtn;
    /**
     * Every UIAction appended here is uploaded as a single batch by saveOperations when the
     * activity is destroyed. Nothing removes entries, so the list only grows during the activity's
     * life.
     */
    private ArrayList<UIAction> actions = new ArrayList<UIAction>();

    private LinearLayout occupationLayout, incomeLayout, cityLayout;
    private TextView cityTv, occupationTv, incomeTv;
    private ImageView addressIcon;
    private Toolbar toolbar;
    private TextView titleTv;
    /**
     * Pixel height of an expanded error row. A value of 0 means it has not been read yet, and
     * expandView or collapseView reads it from resources on first use.
     */
    private int expandHeight = 0;

    /**
     * Becomes true 500 ms after initView. Until then the focus listeners record no action, so
     * focus handed out while the screen is being set up is not logged.
     */
    private boolean inputReady = false;
    /**
     * Lets a click on the work-unit field log only one action per focus session. The focus
     * listener clears it when focus leaves the field.
     */
    private boolean jobEdited = false;

    private ExtendClearEditText addressEdt;
    private ExtendClearEditText phoneEdt;

    private ExtendClearEditText jobAddressEdt;
    private LinearLayout addressError;
    private LinearLayout jobAddressError;

    private Animation shakeAnimation;
    private CycleInterpolator shakeInterpolator;
    private Vibrator vibrator;

    /**
     * Profile passed in by the caller. submitProfile creates it if it is absent and overwrites its
     * fields with the submitted values.
     */
    SaveProfile saveProfile;

    public LocationService locationService;

    /**
     * Set when a locate request starts. The listener clears it on the next non-null result, so
     * only that one result reaches the city field.
     */
    boolean locating = false;

    boolean unused = false;

    /**
     * Marks a picker field that shows a prompt instead of a real choice. The submit check, the
     * picker clicks and the text watcher compare the current text color against this value and
     * normalColor to tell the two apart.
     */
    int errorColor = Color.parseColor("#ff240e");
    int normalColor = Color.parseColor("#333333");
    /**
     * 定位SDK监听类
     */
    private b_2 locationListener = new b_2() {

        @Override
        public void a(BDLocation location) {
            // Only non-null results get past this check. Toasts
            // cover the failure types, while a GPS, network or offline fix goes straight on to the
            // city update.
            if (null != location) {
                if (location.getLocType() != BDLocation.TypeGpsLocation
                        && location.getLocType() != BDLocation.TypeNetWorkLocation
                        && location.getLocType() != BDLocation.TypeOffLineLocation) {
                    if (location.getLocType() == BDLocation.TypeServerError) {
                        showToast("服务端网络定位失败");
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                        showToast("网络不同导致定位失败，请检查网络是否通畅");
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                        showToast("无法获取有效定位依据，一般是由于手机处于飞行模式下");
                    }
                }

                // Clearing locating before calling onLocated means later results from the same run
                // are ignored until the address icon or onStart sets the flag again.
                if (locating) {
                    locating = false;
                    onLocated(formatLocation(location));
                }
            }
            // The loading dialog closes for any result, including a null one or one ignored
            // because locating was false.
            DialogUtils.dismissLoading();

        }

        @Override
        public void a(String s, int i) {

        }
    };

    /**
     * Makes the view visible and grows it from 0 to expandHeight over 500 ms. The measured height
     * is checked first, so a row already at full height is not animated again on a repeated failed
     * submit, while a visible row that is still 0 high does animate.
     */
    void expandView(View view) {
        view.setVisibility(View.VISIBLE);

        if (expandHeight == 0) {
            expandHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }

        if (view.getHeight() == expandHeight) {
            return;
        }

        ExpandAnimation expandAnimation = new ExpandAnimation(0, expandHeight, view);
        expandAnimation.setDuration(500);
        expandAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(expandAnimation);
    }

    /**
     * Shrinks the view from expandHeight to 0 over 500 ms without changing its visibility. For
     * that reason callers first check that the row is visible and taller than 0, so a hidden row
     * is not animated.
     */
    void collapseView(View view) {

        if (expandHeight == 0) {
            expandHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }

        ExpandAnimation expandAnimation = new ExpandAnimation(expandHeight, 0, view);
        expandAnimation.setDuration(500);
        expandAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(expandAnimation);
    }


    /**
     * Builds a 10 px horizontal translation lasting 300 ms and runs it through a CycleInterpolator
     * of 8, so the field swings back and forth 8 times. It also fetches the vibrator. The submit
     * handler calls this lazily while shakeAnimation is still null.
     */
    public void initAnimations(Context context) {

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        shakeAnimation = new TranslateAnimation(0.0f, 10.0f, 0.0f, 0.0f);
        shakeAnimation.setDuration(300L);
        shakeInterpolator = new CycleInterpolator(8.0f);
        shakeAnimation.setInterpolator(shakeInterpolator);
    }

    /**
     * Needs initAnimations to have run first, because shakeAnimation and vibrator start out null.
     * The pattern {0, 500} with repeat index -1 vibrates at once for 500 ms and does not repeat.
     * When both address fields fail, submit calls this twice.
     */
    public void shakeAndVibrate(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.startAnimation(shakeAnimation);
        }

        vibrator.vibrate(new long[]{0, 500}, -1);
    }

    /**
     * The order matters here: the profile values are written before the text watchers are attached
     * at the end, so prefilled text produces no actions. inputReady is set 500 ms later so that
     * focus events during setup are skipped in the same way.
     */
    @Override
    void initView(Bundle savedInstanceState) {

        setContentView(R.layout.person_occupation_layout);

        actions.add(AppUtils.buildAction("userIDCardCtrl", "2", "切换子页面"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTv = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        titleTv.setText("职业信息");

        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, HotLineActivity.class));
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addressError = (LinearLayout) findViewById(R.id.addressError);
        jobAddressError = (LinearLayout) findViewById(R.id.jobAddressError);

        occupationLayout = (LinearLayout) findViewById(R.id.occupationLayout);
        incomeLayout = (LinearLayout) findViewById(R.id.incomeLayout);
        cityLayout = (LinearLayout) findViewById(R.id.cityLayout);

        jobAddressEdt = (ExtendClearEditText) findViewById(R.id.jobAddressEdt);
        cityTv = (TextView) findViewById(R.id.cityTV);
        addressEdt = (ExtendClearEditText) findViewById(R.id.addressEdt);
        phoneEdt = (ExtendClearEditText) findViewById(R.id.phoneEdt);
        incomeTv = (TextView) findViewById(R.id.inComeTv);
        occupationTv = (TextView) findViewById(R.id.occupationTv);

        submitBtn = (Button) findViewById(R.id.btnCommit);
        addressIcon = (ImageView) findViewById(R.id.addressIc);

        bindListeners();

        // The job and income config is fetched only once per process. A value already cached in
        // AppConfig.jsonInfo is reused.
        if (AppConfig.jsonInfo == null) {
            loadJobInfo();
        }

        saveProfile = (SaveProfile) getIntent().getSerializableExtra("saveProfile");
        // The province and city are shown joined by "-", the same form that submitProfile later
        // splits. For example, province "广东省" and city "广州市" read as "广东省-广州市". With no province
        // the city field stays empty, which allows onStart to locate automatically.
        if (saveProfile != null) {
            jobAddressEdt.setText(saveProfile.getWorkUnit());
            if (!TextUtils.isEmpty(saveProfile.getWorkProvince())) {
                cityTv.setText(saveProfile.getWorkProvince() + "-" + saveProfile.getWorkCity());
            }
            addressEdt.setText(saveProfile.getWorkAddress());
            phoneEdt.setText(saveProfile.getWorkPhone());
            incomeTv.setText(saveProfile.getIncome());
            occupationTv.setText(saveProfile.getJob());
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputReady = true;
            }
        }, 500);

        jobAddressEdt.addTextChangedListener(this);
        cityTv.addTextChangedListener(this);
        addressEdt.addTextChangedListener(this);
        phoneEdt.addTextChangedListener(this);
        incomeTv.addTextChangedListener(this);
        occupationTv.addTextChangedListener(this);
    }

    void bindListeners() {

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean needShake = false;

                // Spaces are removed before the length check. For example, "A B C" counts as 3
                // characters and fails, while "ABCD" passes. This block only shows the error row,
                // changes the color and shakes the field; the final decision comes after both
                // checks.
                if (jobAddressEdt.getText().toString().replaceAll(" ", "").length() < 4) {
                    needShake = true;
                    // A focused field keeps its current color. The focus listener restores the
                    // normal color whenever the field gains focus.
                    if (!jobAddressEdt.hasFocus()) {
                        jobAddressEdt.setTextColor(Color.parseColor("#ff240e"));
                    }
                    expandView(jobAddressError);
                    if (shakeAnimation == null) {
                        initAnimations(context);
                    }
                    shakeAndVibrate(jobAddressEdt);
                }

                if (addressEdt.getText().toString().replaceAll(" ", "").length() < 4) {
                    needShake = true;
                    if (!addressEdt.hasFocus()) {
                        addressEdt.setTextColor(Color.parseColor("#ff240e"));
                    }
                    expandView(addressError);
                    if (shakeAnimation == null) {
                        initAnimations(context);
                    }
                    shakeAndVibrate(addressEdt);
                }

                if (!needShake) {

                    // A prompt is non-empty text, so the emptiness checks alone would let it
                    // through. The color comparisons reject any picker that still shows a prompt
                    // in errorColor. The phone field is not part of this check.
                    if (TextUtils.isEmpty(jobAddressEdt.getText().toString())
                            || TextUtils.isEmpty(cityTv.getText().toString())
                            || TextUtils.isEmpty(addressEdt.getText().toString())
                            || TextUtils.isEmpty(incomeTv.getText().toString())
                            || TextUtils.isEmpty(occupationTv.getText().toString())
                            || cityTv.getCurrentTextColor() != normalColor
                            || incomeTv.getCurrentTextColor() != normalColor
                            || occupationTv.getCurrentTextColor() != normalColor) {

                        // Each prompt is colored before its text is set. As a result
                        // afterTextChanged sees errorColor and does not log the prompt as a user
                        // choice.
                        if (TextUtils.isEmpty(cityTv.getText().toString())) {
                            cityTv.setTextColor(errorColor);
                            cityTv.setText("请选择省市");
                        }
                        if (TextUtils.isEmpty(incomeTv.getText().toString())) {
                            incomeTv.setTextColor(errorColor);
                            incomeTv.setText("请选择收入");
                        }
                        if (TextUtils.isEmpty(occupationTv.getText().toString())) {
                            occupationTv.setTextColor(errorColor);
                            occupationTv.setText("请选择职业");
                        }

                        showTip("有未填写的信息或者信息格式错误");
                    } else {
                        submitProfile();
                    }
                } else {
                    // Applies the same prompt marking as the branch above when a length check has
                    // already failed, so every missing picker is flagged in the same tap.
                    if (TextUtils.isEmpty(cityTv.getText().toString())) {
                        cityTv.setTextColor(errorColor);
                        cityTv.setText("请选择省市");
                    }
                    if (TextUtils.isEmpty(incomeTv.getText().toString())) {
                        incomeTv.setTextColor(errorColor);
                        incomeTv.setText("请选择收入");
                    }
                    if (TextUtils.isEmpty(occupationTv.getText().toString())) {
                        occupationTv.setTextColor(errorColor);
                        occupationTv.setText("请选择职业");
                    }

                    showTip("有未填写的信息或者信息格式错误");
                }
            }
        });


        jobAddressEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping back into the field hides its error row if that row is currently
                // expanded.
                if (jobAddressError.getVisibility() == View.VISIBLE && jobAddressError.getHeight() > 0) {
                    collapseView(jobAddressError);
                }
                if (!jobEdited) {
                    jobEdited = true;
                    actions.add(AppUtils.buildAction("userIDCardCtrl", jobAddressEdt.getText().toString(), "修改工作单位"));
                }
            }
        });

        jobAddressEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    Log.d("", "startAdd ====>" + inputReady);

                    // The value is recorded only after startup, so it captures what the field held
                    // when the user began editing it.
                    if (inputReady) {
                        actions.add(AppUtils.buildAction("userIDCardCtrl", jobAddressEdt.getText().toString(), "修改工作单位"));
                    }

                    if (jobAddressEdt.getText().length() > 0) {
                        jobAddressEdt.setClearIconVisible(true);
                    }

                    // Restores the normal color that a failed submit may have replaced with
                    // errorColor while the field was unfocused.
                    jobAddressEdt.setTextColor(Color.parseColor("#333333"));
                    if (jobAddressError.getVisibility() == View.VISIBLE && jobAddressError.getHeight() > 0) {
                        collapseView(jobAddressError);
                    }
                } else {
                    // Clearing jobEdited lets the next click after focus returns log an action
                    // again.
                    jobEdited = false;
                    jobAddressEdt.setClearIconVisible(false);
                }
            }
        });

        phoneEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && inputReady) {
                    actions.add(AppUtils.buildAction("userIDCardCtrl", phoneEdt.getText().toString(), "修改工作电话"));
                }
            }
        });

        addressEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addressError.getVisibility() == View.VISIBLE && addressError.getHeight() > 0) {
                    collapseView(addressError);
                }
            }
        });

        addressEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    if (inputReady) {
                        actions.add(AppUtils.buildAction("userIDCardCtrl", addressEdt.getText().toString(), "修改工作地址"));
                    }
                    if (addressEdt.getText().length() > 0) {
                        addressEdt.setClearIconVisible(true);
                    }
                    addressEdt.setTextColor(Color.parseColor("#333333"));
                    if (addressError.getVisibility() == View.VISIBLE && addressError.getHeight() > 0) {
                        collapseView(addressError);
                    }
                } else {
                    addressEdt.setClearIconVisible(false);
                }
            }
        });

        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is cleared while the color is still errorColor, so the watcher skips
                // the empty text. The normal color is then restored, so a later pick counts as a
                // real choice and is logged.
                if(cityTv.getCurrentTextColor() == errorColor) {
                    cityTv.setText("");
                    cityTv.setTextColor(normalColor);
                }
                actions.add(AppUtils.buildAction("userIDCardCtrl", cityTv.getText().toString(), "选择工作城市"));
                // The selected item replaces the text. Because the color is normal by then, the
                // watcher records the new value.
                DialogUtils.showPickerDialog(context, "城市", true, getResources().getStringArray(R.array.province_item), new SelectCallback() {
                    @Override
                    public void onSelected(String selectedItem) {
                        cityTv.setText(selectedItem);
                    }
                });
            }
        });

        occupationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(occupationTv.getCurrentTextColor() == errorColor) {
                    occupationTv.setText("");
                    occupationTv.setTextColor(normalColor);
                }
                actions.add(AppUtils.buildAction("userIDCardCtrl", occupationTv.getText().toString(), "选择职业"));
                // Uses the server-loaded list when loadJobInfo has filled AppConfig.jsonInfo, and
                // AppConfig.jobTypes otherwise. The income picker below falls back in the same
                // way.
                DialogUtils.showSelectDialog(context, "职业",
                        AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getJobTypes() : AppConfig.jobTypes, new SelectCallback() {
                    @Override
                    public void onSelected(String selectedItem) {
                        occupationTv.setText(selectedItem);
                    }
                });
            }
        });

        incomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(incomeTv.getCurrentTextColor() == errorColor) {
                    incomeTv.setText("");
                    incomeTv.setTextColor(normalColor);
                }
                actions.add(AppUtils.buildAction("userIDCardCtrl", incomeTv.getText().toString(), "选择收入"));
                DialogUtils.showSelectDialog(context, "收入",
                        AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getIncomeRanges() : AppConfig.incomeRanges,
                        new SelectCallback() {
                            @Override
                            public void onSelected(String selectedItem) {
                                incomeTv.setText(selectedItem);
                            }
                        });
            }
        });
    }

    /**
     * Shows an alert and skips the request when there is no network. A null response body leaves
     * AppConfig.jsonInfo null, so initView fetches again the next time this screen opens.
     */
    void loadJobInfo() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showProgress(context, "获取中...");

            // The stored "cbtk" preference, or "" if it is absent, is passed to createService
            // together with the base URL built from urlFormat and apiHost. submitProfile and
            // saveOperations do the same.
            String cbtk = PrefsUtils.getString(context, "cbtk", "");
            AppUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk).getJsonInfo()
                    .enqueue(new CookieCallBack<JsonInfo>(context) {
                        @Override
                        public void onResponse(Call<JsonInfo> call, Response<JsonInfo> response) {

                            JsonInfo jsonInfo = response.body();
                            if (jsonInfo != null) {
                                // Builds kidStr as a string copy of kids, index for index. Each
                                // element is turned into a string by concatenation, so {1, 2}
                                // becomes {"1", "2"}.
                                jsonInfo.setKidStr(new String[jsonInfo.getKids().length]);
                                for (int i=0; i < jsonInfo.getKids().length; i++) {
                                    jsonInfo.getKidStr()[i] = jsonInfo.getKids()[i] + "";
                                }

                                AppConfig.jsonInfo = jsonInfo;
                            }

                            // The progress dialog closes whether or not a body arrived. onFailure
                            // closes it too.
                            DialogUtils.dismissProgress();
                        }

                        @Override
                        public void onFailure(Call<JsonInfo> call, Throwable t) {
                            DialogUtils.dismissProgress();
                        }
                    });
        }
    }

    @Override
    void initData() {

    }

    @Override
    void hideKeyboard() {
        // Hides the keyboard through AppUtils, using jobAddressEdt as the view.
        AppUtils.hideKeyboard(context, jobAddressEdt);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen, and the item is still passed on to super, whose result
        // is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Finds which field changed by comparing the Editable by identity with each view's
        // editable text. The three picker fields skip logging while they show a prompt in
        // errorColor.
        if (s == jobAddressEdt.getEditableText()) {
            actions.add(AppUtils.buildAction("userIDCardCtrl", jobAddressEdt.getText().toString(), "修改工作单位"));
        } else if (s == cityTv.getEditableText()) {
            if(cityTv.getCurrentTextColor() != errorColor) {
                actions.add(AppUtils.buildAction("userIDCardCtrl", cityTv.getText().toString(), "选择工作城市"));
            }
        } else if (s == addressEdt.getEditableText()) {
            actions.add(AppUtils.buildAction("userIDCardCtrl", addressEdt.getText().toString(), "修改工作地址"));
        } else if (s == incomeTv.getEditableText()) {
            if(incomeTv.getCurrentTextColor() != errorColor) {
                actions.add(AppUtils.buildAction("userIDCardCtrl", incomeTv.getText().toString(), "选择收入"));
            }
        } else if (s == occupationTv.getEditableText()) {
            if(occupationTv.getCurrentTextColor() != errorColor) {
                actions.add(AppUtils.buildAction("userIDCardCtrl", occupationTv.getText().toString(), "选择职业"));
            }
        } else if (s == phoneEdt.getEditableText()) {
            actions.add(AppUtils.buildAction("userIDCardCtrl", phoneEdt.getText().toString(), "修改工作电话"));
        }
    }

    //提交资料信息
    void submitProfile() {
        // With no network an alert is shown and nothing is sent.
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showProgress(context, "提交中...");

            if (saveProfile == null) {
                saveProfile = new SaveProfile();
            }

            saveProfile.setJob(occupationTv.getText().toString().trim());
            saveProfile.setWorkAddress(addressEdt.getText().toString().trim());
            // Splits the shown city on "-". For example, "广东省-广州市" gives province "广东省" and city
            // "广州市". Text without "-" becomes the province, with an empty city, and in "a-b-c" the
            // part "c" is dropped.
            String[] provinceCity = cityTv.getText().toString().trim().split("-");
            saveProfile.setWorkProvince(provinceCity[0]);
            saveProfile.setWorkCity(provinceCity.length > 1 ? provinceCity[1] : "");
            saveProfile.setWorkUnit(jobAddressEdt.getText().toString().trim());
            saveProfile.setWorkPhone(phoneEdt.getText().toString().trim());
            saveProfile.setIncome(incomeTv.getText().toString().trim());

            // The request carries a separate SaveProfile with the same seven values. Any other
            // fields that saveProfile brought in from the intent are not copied into it.
            SaveProfile profile = new SaveProfile();
            profile.setJob(occupationTv.getText().toString().trim());
            profile.setWorkAddress(addressEdt.getText().toString().trim());
            profile.setWorkProvince(provinceCity[0]);
            profile.setWorkCity(provinceCity.length > 1 ? provinceCity[1] : "");
            profile.setWorkUnit(jobAddressEdt.getText().toString().trim());
            profile.setWorkPhone(phoneEdt.getText().toString().trim());
            profile.setIncome(incomeTv.getText().toString().trim());

            String cbtk = PrefsUtils.getString(context, "cbtk", "");
            AppUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk).saveProfile(profile)
                    .enqueue(new CookieCallBack<BasicResponse>(context) {
                        @Override
                        public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                            super.onResponse(call, response);

                            BasicResponse basicResponse = response.body();

                            if (basicResponse != null) {
                                // On status "SUCCESS" the trimmed field values go back to the
                                // caller with RESULT_OK and the screen closes; the city keeps its
                                // "A-B" form. Any other status shows the server's message only if
                                // it is non-empty. The progress dialog closes after either
                                // outcome.
                                if (basicResponse.getStatus().equals("SUCCESS")) {
                                    Intent data = new Intent();
                                    data.putExtra("inCome", incomeTv.getText().toString().trim());
                                    data.putExtra("occupation", occupationTv.getText().toString().trim());
                                    data.putExtra("jobAddress", jobAddressEdt.getText().toString().trim());
                                    data.putExtra("city", cityTv.getText().toString().trim());
                                    data.putExtra("address", addressEdt.getText().toString().trim());
                                    data.putExtra("phone", phoneEdt.getText().toString().trim());
                                    data.putExtra("inCome", incomeTv.getText().toString().trim());
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                        showTip(basicResponse.getMsg());
                                    }
                                }
                            }

                            DialogUtils.dismissProgress();
                        }

                        @Override
                        public void onFailure(Call<BasicResponse> call, Throwable t) {
                            // The progress dialog closes before super handles the failure.
                            DialogUtils.dismissProgress();
                            super.onFailure(call, t);
                        }
                    });
        }
    }


    @Override
    protected void onDestroy() {

        // The action log is uploaded before super.onDestroy, and only when at least one action was
        // recorded.
        if (actions.size() > 0) {
            saveOperations();
        }

        super.onDestroy();
    }

    void saveOperations() {

        String cbtk = PrefsUtils.getString(context, "cbtk", "");
        // Both callbacks are empty, so the result of the upload is never used and a failed upload
        // is dropped.
        AppUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost), cbtk).saveActions(actions)
                .enqueue(new Callback<BasicResponse>() {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {

                    }
                });
    }

    /**
     * Stops the location service 1 s later through a post on addressIcon. The city is then written
     * on the UI thread through addressEdt.post. An empty city from formatLocation leaves the field
     * as it is. Setting the text also triggers the watcher, which logs the city when the color is
     * normal.
     */
    public void onLocated(final String city) {

        addressIcon.postDelayed(new Runnable() {
            public void run() {
                locationService.stop();
            }
        }, 1000);
        try {
            if (addressEdt != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        addressEdt.post(new Runnable() {
                            @Override
                            public void run() {
                                if (city != null && !TextUtils.isEmpty(city)) {
                                    cityTv.setText(city);
                                }
                            }
                        });
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // 在Activity Stop时停止定位并注销监听
        locationService.unregisterListener(locationListener);
        // 停止定位
        locationService.stop();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // A new LocationService is built and registered on every start, which matches the
        // unregister and stop calls in onStop.
        super.onStart();
        // -----------location config ------------
        locationService = new LocationService(getApplicationContext());
        //注册监听
        locationService.registerListener(locationListener);
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());


        // Locating starts automatically only when no work province was saved and no city is shown,
        // so a stored or chosen city is not replaced on open.
        if ((saveProfile == null || saveProfile.getWorkProvince() == null || TextUtils.isEmpty(saveProfile.getWorkProvince()))
                && TextUtils.isEmpty(cityTv.getText().toString())) {
            // start baidu location service
            locating = true;
            // Stopping before starting restarts a client that is already running instead of
            // leaving it as it is.
            locationService.stop();
            locationService.start();
        }

        addressIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual locate sets locating so that the next result is applied even when a
                // city is already shown. The loading dialog it opens is closed by the listener on
                // any result.
                locating = true;
                locationService.start();
                DialogUtils.showLoading(context, "定位中...");
            }
        });
    }

    /**
     * Returns "" unless province, city and district are all non-empty. For example, 广东省 / 广州市 /
     * 天河区 gives "广东省-广州市", and 上海市 / 上海市 / 浦东新区 gives "上海市-浦东新区".
     */
    private String formatLocation(BDLocation location) {
        String shortAddress = "";
        StringBuffer sb = new StringBuffer(256);

        String province = location.getProvince();
        String city = location.getCity();
        String district = location.getDistrict();

        if(TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(district)) {
            // 定位信息不完整时返回空字符串
        } else {
            // 直辖市显示为 市-区，其他显示为 省-市
            if("北京市天津市上海市重庆市".contains(province)) {
                // This branch runs when the province is a substring of the joined names. For
                // example, province "上海市" matches, so the result is city followed by district.
                sb.append(city).append("-").append(district);
            } else {
                sb.append(province).append("-").append(city);
            }

            shortAddress = sb.toString();
        }

        return shortAddress;
    }

    protected void showToast(final String msg) {
        // The toast is posted through runOnUiThread, so it works whether or not the caller is on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PersonOccupationActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
