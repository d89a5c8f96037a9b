/*
 * Edits a user's basic profile: email, QQ and address text fields, plus pickers for education,
 * marriage, children, residence duration and city. bindProfile fills the fields from the
 * "saveProfile" intent extra. validateForm checks formats and empty fields, marks failures in red
 * with a shake and an error banner, and hands a valid form to submitProfile, which posts it and
 * returns the updated profile as the activity result. Focus changes, picks and text edits append
 * UIAction records to uiActions, which onDestroy uploads. onStart creates a location service that
 * can fill the city field, and onStop releases it.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.b_2;
import com.evlemex.android.swhj.adapter.AutoTextViewEmailAdapter;
import com.evlemex.android.swhj.callback.SelectCallback;
import com.evlemex.android.swhj.keyboard.KeyboardHelper;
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
import com.evlemex.android.swhj.view.ExtendClearEditTextEmailComplemented;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 个人详情
 */

public class PersonDetailActivity extends UmengActivity implements TextWatcher, View.OnClickListener,
        KeyboardHelper.KeyboardListener {
    /**
     * Request codes that onActivityResult matches: 11 copies relatives fields into profile, 12
     * copies work fields.
     */
    public static int relativesRequestCode = 11;
    public static int workRequestCode = 12;
    //用户操作行为记录
    private ArrayList<UIAction> uiActions = new ArrayList<>();
    /**
     * Created in bindProfile with this activity as listener, so keyboard show and hide events
     * reach onKeyboardChanged.
     */
    private KeyboardHelper keyboardHelper;
    /**
     * Picker outputs. When validateForm finds one empty, it shows a red prompt text in it, so red
     * text means "prompt, not a value" throughout the class.
     */
    private TextView marrigerTv, educationTv, sonNumTv, residenceTimeTv, cityTV;
    LinearLayout residenceTimeLayout, marryLayout, sonNumLayout, cityLayout, educationLayout;
    /**
     * Error banners under the text fields, animated open by expandView and closed by collapseView.
     */
    private LinearLayout emailLayout, qqError, emailError, addressError;
    //用户的基本信息
    private SaveProfile profile;
    private ExtendClearEditText edtQQ, addressEdt;
    private ScrollView scrollView;
    private View spaceView;
    private Button commitBtn;
    private Toolbar toolbar;
    /**
     * Email field with a suggestion dropdown fed by emailAdapter, which afterTextChanged refills
     * on every edit.
     */
    private ExtendClearEditTextEmailComplemented edtEmail;
    private AutoTextViewEmailAdapter emailAdapter;
    //屏幕滑动到邮箱的时候,滚动到neirong
    int emailTop;
    /**
     * editReady stays false for 500 ms after bindProfile, so focus changes caused by setup are not
     * logged as user actions. emailFocused gates the scrolling in onKeyboardChanged.
     */
    private boolean editReady = false, emailFocused = false;
    /**
     * qqEdited becomes true on the first QQ click or the first QQ focus loss; after that, focusing
     * QQ no longer forces the keyboard open. needLocate is set before a location request and
     * cleared by the first result, so only one result per request reaches the city field.
     */
    boolean qqEdited = false, needLocate = false, hasLocated = false;
    private ImageView addressIcon;

    /**
     * errorColor has the same value as the "#ff240e" literals used in validateForm. The
     * getCurrentTextColor() == errorColor checks in onClick and afterTextChanged rely on that
     * match.
     */
    int errorColor = Color.parseColor("#ff240e"), normalColor = Color.parseColor("#333333");
    private Vibrator vibrator;
    private Animation shakeAnimation;
    private CycleInterpolator shakeInterpolator;
    /**
     * Suffixes that filterEmailSuggestions appends or matches, in this order, to build dropdown
     * entries.
     */
    private static final String[] emailSuffixes = new String[]{"@qq.com", "@163.com", "@126.com", "@sina.com", "@139.com"};

    /**
     * Binds all views and click listeners, logs entry to the page, and fetches option lists if
     * none are cached. It then calls bindProfile, which loads the profile and the remaining
     * listeners.
     */
    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.person_detail_layout);
        uiActions.add(AppUtils.buildAction("userIDCardCtrl", "1", "切换子页面"));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("基本信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView rightTV = (TextView) findViewById(R.id.rightTv);
        rightTV.setText(getResources().getString(R.string.hotline));
        rightTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, HotLineActivity.class));
            }
        });
        qqError = (LinearLayout) findViewById(R.id.qqError);
        emailError = (LinearLayout) findViewById(R.id.emailError);
        addressError = (LinearLayout) findViewById(R.id.addressError);
        residenceTimeLayout = (LinearLayout) this.findViewById(R.id.residenceTimeLayout);
        sonNumLayout = (LinearLayout) this.findViewById(R.id.sonNumLayout);
        marryLayout = (LinearLayout) this.findViewById(R.id.marriageLayout);
        educationLayout = (LinearLayout) this.findViewById(R.id.educationLayout);
        cityLayout = (LinearLayout) this.findViewById(R.id.cityLayout);
        cityTV = (TextView) this.findViewById(R.id.cityTV);
        educationTv = (TextView) this.findViewById(R.id.educationTv);
        marrigerTv = (TextView) this.findViewById(R.id.marrigerTv);
        sonNumTv = (TextView) this.findViewById(R.id.sonNumTv);
        residenceTimeTv = (TextView) this.findViewById(R.id.residenceTimeTv);
        edtEmail = (ExtendClearEditTextEmailComplemented) this.findViewById(R.id.edtEmail);
        edtQQ = (ExtendClearEditText) this.findViewById(R.id.edtQQ);
        addressEdt = (ExtendClearEditText) this.findViewById(R.id.addressEdt);
        addressIcon = (ImageView) this.findViewById(R.id.addressIc);
        emailLayout = (LinearLayout) this.findViewById(R.id.llEmail);
        scrollView = (ScrollView) this.findViewById(R.id.slPersonDetail);
        spaceView = this.findViewById(R.id.spaceView);
        commitBtn = (Button) this.findViewById(R.id.btnCommit);
        commitBtn.setOnClickListener(this);
        residenceTimeLayout.setOnClickListener(this);
        marryLayout.setOnClickListener(this);
        sonNumLayout.setOnClickListener(this);
        educationLayout.setOnClickListener(this);
        cityLayout.setOnClickListener(this);
        // AppConfig.jsonInfo is a static cache shared with other screens, so the option lists are
        // fetched only while nothing is cached yet.
        if (AppConfig.jsonInfo == null) {
            fetchKidInfo();
        }
        addressEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses only a banner that is open. collapseView always animates from full
                // height to 0, so calling it on a closed banner would flash it open first.
                if (addressError.getVisibility() == View.VISIBLE && addressError.getHeight() > 0) {
                    collapseView(addressError);
                }
            }
        });
        emailAdapter = new AutoTextViewEmailAdapter(this);
        edtEmail.setAdapter(emailAdapter);
        // A threshold of 1 lets the suggestion dropdown appear after the first typed character.
        edtEmail.setThreshold(1);
        edtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailError.getVisibility() == View.VISIBLE && emailError.getHeight() > 0) {
                    collapseView(emailError);
                }
            }
        });
        edtQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (qqError.getVisibility() == View.VISIBLE && qqError.getHeight() > 0) {
                    collapseView(qqError);
                }
                // The first click on QQ is logged once. Later edits are logged by
                // afterTextChanged.
                if (!qqEdited) {
                    qqEdited = true;
                    uiActions.add(AppUtils.buildAction("userIDCardCtrl", edtQQ.getText().toString(), "修改QQ号"));
                }
            }
        });
        //加载页面
        bindProfile();
    }

    /**
     * 第一次进来加载页面
     */
    void bindProfile() {
        // The keyboard listener is registered here rather than in initViews, so it exists before
        // any field takes focus.
        keyboardHelper = new KeyboardHelper(this);
        keyboardHelper.setListener(this);
        // The profile object is both the source of the initial field values and the object
        // submitProfile and onActivityResult write into. The result intent sends it back under the
        // same key.
        profile = (SaveProfile) getIntent().getSerializableExtra("saveProfile");
        if (profile != null) {
            // The int child count becomes text, e.g. 2 -> "2". submitProfile later turns it back
            // into a number with Integer.parseInt.
            sonNumTv.setText("" + profile.getChildrenNum());
            edtQQ.setText(profile.getQq());
            edtEmail.setText(profile.getEmail());
            educationTv.setText(profile.getEducation());
            marrigerTv.setText(profile.getMaritalStatus());
            addressEdt.setText(profile.getDwellAddress());
            residenceTimeTv.setText(profile.getDwellDuration());
            // The city is shown as "province-city", the same format submitProfile splits on "-".
            // It is shown only when a province is stored, so onStart can see an empty city and
            // start locating.
            if (!TextUtils.isEmpty(profile.getDwellProvince())) {
                cityTV.setText(profile.getDwellProvince() + "-" + profile.getDwellCity());
            }
        }
        //监听文字改变
        educationTv.addTextChangedListener(this);
        // One watcher (this activity) serves all seven views, and afterTextChanged tells them
        // apart by comparing Editable instances.
        marrigerTv.addTextChangedListener(this);
        sonNumTv.addTextChangedListener(this);
        residenceTimeTv.addTextChangedListener(this);
        edtEmail.addTextChangedListener(this);
        edtQQ.addTextChangedListener(this);
        addressEdt.addTextChangedListener(this);
        //注册默认弹出键盘
        AppUtils.showSoftInput(context, edtQQ);
        addressEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    //获取焦点情况
                    if (editReady) {
                        uiActions.add(AppUtils.buildAction("userIDCardCtrl", addressEdt.getText().toString(), "修改常住地址"));
                    }
                    if (addressEdt.getText().length() > 0) {
                        addressEdt.setClearIconVisible(true);
                    }
                    // Restores the normal color that validateForm set to red while the field was
                    // unfocused.
                    addressEdt.setTextColor(Color.parseColor("#333333"));
                    if (addressError.getVisibility() == View.VISIBLE && addressError.getHeight() > 0) {
                        collapseView(addressError);
                    }

                } else {
                    //失去焦点情况
                    addressEdt.setClearIconVisible(false);
                }
            }
        });
        edtQQ.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    //获取焦点情况
                    if (editReady) {
                        uiActions.add(AppUtils.buildAction("userIDCardCtrl", edtQQ.getText().toString(), "修改QQ号"));
                    }
                    if (edtQQ.getText().length() > 0) {
                        edtQQ.setClearIconVisible(true);
                    }
                    edtQQ.setTextColor(Color.parseColor("#333333"));
                    if (qqError.getVisibility() == View.VISIBLE && qqError.getHeight() > 0) {
                        collapseView(qqError);
                    }
                    // Until QQ has been edited, gaining focus also opens the soft keyboard.
                    if (!qqEdited) {
                        AppUtils.showSoftInput(context, edtQQ);
                    }
                } else {
                    //失去焦点情况
                    qqEdited = true;
                    edtQQ.setClearIconVisible(false);
                }
            }
        });
        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    //获取焦点情况
                    emailFocused = true;
                    // The spacer gives the ScrollView room to scroll the email row to the top. The
                    // 200 ms delay lets the keyboard and layout settle before scrolling to
                    // emailTop.
                    spaceView.setVisibility(View.VISIBLE);
                    spaceView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, emailTop);
                        }
                    }, 200);
                    if (editReady) {
                        uiActions.add(AppUtils.buildAction("userIDCardCtrl", edtEmail.getText().toString(), "修改Email地址"));
                    }
                    if (edtEmail.getText().length() > 0) {
                        edtEmail.setClearIconVisible(true);
                    }
                    edtEmail.setTextColor(Color.parseColor("#333333"));
                    if (emailError.getVisibility() == View.VISIBLE && emailError.getHeight() > 0) {
                        collapseView(emailError);
                    }

                } else {
                    //失去焦点情况
                    emailFocused = false;
                    spaceView.setVisibility(View.GONE);
                    edtEmail.setClearIconVisible(false);
                }
            }
        });
        // After this delay, focus changes count as user actions and are logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editReady = true;
            }
        }, 500);
        // With the "needCheck" extra, the form is validated once without submitting, after the
        // first layout so banner heights and focus states are real. The listener removes itself so
        // this runs only once.
        if (getIntent().getBooleanExtra("needCheck", false)) {
            edtEmail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    edtEmail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    validateForm(false);
                }
            });
        }
    } 

    /**
     * Built lazily by validateForm. A 10 px horizontal translation over 300 ms with
     * CycleInterpolator(8) moves back and forth 8 times.
     */
    public void initAnimations(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
        shakeAnimation.setDuration(300);
        shakeInterpolator = new CycleInterpolator(8);
        shakeAnimation.setInterpolator(shakeInterpolator);
    }

    /**
     * Requires initAnimations to have run, since shakeAnimation and vibrator start as null. The
     * pattern {0, 500} with repeat -1 vibrates once for 500 ms with no initial delay.
     */
    public void shakeViews(EditText... views) {
        for (EditText view : views) {
            view.startAnimation(shakeAnimation);
        }
        vibrator.vibrate(new long[]{0L, 500L}, -1);
    }

    /**
     * 获取子女数目和教育信息
     */
    void fetchKidInfo() {
        // Without a network, an alert is shown and nothing is fetched, so the pickers fall back to
        // their default lists.
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoadingDialog(context, "获取中...");
            String tk = PrefsUtils.getString(context, "cbtk", "");
            AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), tk).getJsonInfo().enqueue(new CookieCallBack<JsonInfo>(context) {

                @Override
                public void onResponse(Call<JsonInfo> call, Response<JsonInfo> response) {
                    JsonInfo jsonInfo = response.body();
                    if (jsonInfo != null) {
                        // The select dialog takes strings, so the numeric kids array is copied
                        // into kidStr, e.g. kids {0,1,2} -> {"0","1","2"}.
                        jsonInfo.setKidStr(new String[jsonInfo.getKids().length]);
                        for (int i = 0; i < jsonInfo.getKids().length; i++) {
                            jsonInfo.getKidStr()[i] = jsonInfo.getKids()[i] + "";
                        }
                        // Cached only when a body arrived. A failure leaves the cache null, so the
                        // next initViews tries again.
                        AppConfig.jsonInfo = jsonInfo;
                    }
                    DialogUtils.dismissLoadingDialog();
                }

                @Override
                public void onFailure(Call<JsonInfo> call, Throwable t) {
                    DialogUtils.dismissLoadingDialog();
                }
            });
        }
    }

    @Override
    void onPageStart() {

    }

    @Override
    void onPageEnd() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCommit:
                //提交事件
                validateForm(true);

                break;

            case R.id.educationLayout:
                //教育水平
                if (educationTv.getCurrentTextColor() == errorColor) {
                    educationTv.setText("");

                    educationTv.setTextColor(normalColor);
                }
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", educationTv.getText().toString(), "修改教育水平"));
                // Uses the server's education list when cached, otherwise AppConfig's defaults.
                // The marriage, children and duration pickers below follow the same rule.
                DialogUtils.showSelectDialog(context, "教育水平", AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getEducations() :
                        AppConfig.defaultEducations, new SelectCallback() {
                    @Override
                    public void onSelect(String str) {
                        educationTv.setText(str);
                    }
                });
                break;
            case R.id.marriageLayout:
                if (marrigerTv.getCurrentTextColor() == errorColor) {
                    marrigerTv.setText("");
                    marrigerTv.setTextColor(normalColor);
                }
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", marrigerTv.getText().toString(), "选择婚姻状况"));
                DialogUtils.showSelectDialog(context, "婚姻", AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getMarriages() : AppConfig
                        .defaultMarriages, new SelectCallback() {
                    @Override
                    public void onSelect(String str) {
                        marrigerTv.setText(str);
                    }
                });
                break;
            case R.id.sonNumLayout:
                if (sonNumTv.getCurrentTextColor() == errorColor) {
                    sonNumTv.setText("");
                    sonNumTv.setTextColor(normalColor);
                }
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", sonNumTv.getText().toString(), "选择子女数目"));
                // Default children options are "0" through "3". Any pick must stay numeric,
                // because submitProfile parses it.
                DialogUtils.showSelectDialog(context, "子女数", AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getKidStr() : new String[]{"0", "1", "2", "3"}, new SelectCallback() {
                    @Override
                    public void onSelect(String str) {
                        sonNumTv.setText(str);
                    }
                });
                break;

            case R.id.cityLayout:
                if (cityTV.getCurrentTextColor() == errorColor) {
                    cityTV.setText("");
                    cityTV.setTextColor(normalColor);
                }
                // The city picker reads provinces from the province_item array and, unlike the
                // other pickers, logs no action.
                DialogUtils.showCitySelectDialog(context, "城市", true, getResources().getStringArray(R.array.province_item), new SelectCallback() {
                    @Override
                    public void onSelect(String str) {
                        cityTV.setText(str);
                    }
                });
                break;

            case R.id.residenceTimeLayout:
                if (residenceTimeTv.getCurrentTextColor() == errorColor) {
                    residenceTimeTv.setText("");
                    residenceTimeTv.setTextColor(normalColor);
                }
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", residenceTimeTv.getText().toString(), "选择居住时长"));
                DialogUtils.showSelectDialog(context, "居住时长", AppConfig.jsonInfo != null ? AppConfig.jsonInfo.getDuration() : new String[]{"三个月", "六个月", "一年", "两年", "两年以上"}, new SelectCallback() {
                    @Override
                    public void onSelect(String str) {
                        residenceTimeTv.setText(str);
                    }
                });
                break;
        }
    }

    /**
     * Runs three format checks: email, QQ, and an address of at least 4 characters. Each failure
     * turns the field red (unless it is focused, since the focus listeners reset the color), opens
     * its banner, and shakes it. If the formats pass, every field must also be non-empty and every
     * picker in normalColor. Empty pickers get a red prompt, a message is shown, and only when
     * submit is true is a fully valid form passed to submitProfile.
     */
    void validateForm(boolean submit) {
        boolean failed = false;
        if (!AppUtils.isEmail(edtEmail.getText().toString().trim())) {
            if (!edtEmail.hasFocus()) {
                edtEmail.setTextColor(Color.parseColor("#ff240e"));
            }
            expandView(emailError);
            // The shake animation and vibrator are created on the first failure, so shakeViews
            // never sees them null.
            if (shakeAnimation == null) {
                initAnimations(context);
            }
            shakeViews(edtEmail);
            failed = true;
        }
        if (!AppUtils.isQq(edtQQ.getText().toString().trim())) {
            if (!edtQQ.hasFocus()) {
                edtQQ.setTextColor(Color.parseColor("#ff240e"));
            }
            expandView(qqError);
            if (shakeAnimation == null) {
                initAnimations(context);
            }
            shakeViews(edtQQ);
            failed = true;
        }
        // Spaces are removed before counting, e.g. "A B C" -> "ABC" has length 3 and fails.
        if (addressEdt.getText().toString().replaceAll(" ", "").length() < 4) {
            if (!addressEdt.hasFocus()) {
                addressEdt.setTextColor(Color.parseColor("#ff240e"));
            }
            expandView(addressError);
            if (shakeAnimation == null) {
                initAnimations(context);
            }
            shakeViews(addressEdt);
            failed = true;
        }
        if (failed == false) {
            // The color checks catch pickers that already show a red prompt from an earlier
            // validation. Their text is not empty, but it is not a real value.
            if (TextUtils.isEmpty(educationTv.getText().toString()) || TextUtils.isEmpty
                    (marrigerTv.getText().toString()) || TextUtils.isEmpty(sonNumTv.getText()
                    .toString()) || TextUtils.isEmpty(residenceTimeTv.getText().toString()) ||
                    TextUtils.isEmpty(edtEmail.getText().toString()) || TextUtils.isEmpty(edtQQ
                    .getText().toString()) || TextUtils.isEmpty(addressEdt.getText().toString()) ||
                    TextUtils.isEmpty(cityTV.getText()
                            .toString()) || educationTv.getCurrentTextColor() != normalColor
                    || marrigerTv.getCurrentTextColor() != normalColor
                    || sonNumTv.getCurrentTextColor() != normalColor ||
                    residenceTimeTv.getCurrentTextColor() != normalColor || cityTV
                    .getCurrentTextColor() != normalColor) {
                if (TextUtils.isEmpty(educationTv.getText().toString())) {
                    educationTv.setTextColor(Color.parseColor("#ff240e"));
                    educationTv.setText("请选择学历");
                }
                if (TextUtils.isEmpty(marrigerTv.getText().toString())) {
                    marrigerTv.setTextColor(Color.parseColor("#ff240e"));
                    marrigerTv.setText("请选择婚姻状况");
                }
                if (TextUtils.isEmpty(residenceTimeTv.getText().toString())) {
                    residenceTimeTv.setTextColor(Color.parseColor("#ff240e"));
                    residenceTimeTv.setText("请选择居住时长");
                }
                if (TextUtils.isEmpty(cityTV.getText().toString())) {
                    cityTV.setTextColor(Color.parseColor("#ff240e"));
                    cityTV.setText("请选择省市");
                }
                if (TextUtils.isEmpty(sonNumTv.getText().toString())) {
                    sonNumTv.setTextColor(Color.parseColor("#ff240e"));
                    sonNumTv.setText("请选择子女个数");
                }
                showMessage("有未填写的信息或者信息格式错误");
            } else {
                if (submit) {
                    submitProfile();
                }
            }
        } else {
            // Format errors alone do not mark empty pickers, so this branch marks them too and
            // shows the same message.
            if (TextUtils.isEmpty(educationTv.getText().toString())) {
                educationTv.setTextColor(Color.parseColor("#ff240e"));
                educationTv.setText("请选择学历");
            }
            if (TextUtils.isEmpty(marrigerTv.getText().toString())) {
                marrigerTv.setTextColor(Color.parseColor("#ff240e"));
                marrigerTv.setText("请选择婚姻状况");
            }
            if (TextUtils.isEmpty(residenceTimeTv.getText().toString())) {
                residenceTimeTv.setTextColor(Color.parseColor("#ff240e"));
                residenceTimeTv.setText("请选择居住时长");
            }
            if (TextUtils.isEmpty(cityTV.getText().toString())) {
                cityTV.setTextColor(Color.parseColor("#ff240e"));
                cityTV.setText("请选择省市");
            }
            if (TextUtils.isEmpty(sonNumTv.getText().toString())) {
                sonNumTv.setTextColor(Color.parseColor("#ff240e"));
                sonNumTv.setText("请选择子女个数");
            }
            showMessage("有未填写的信息或者信息格式错误");
        }
    }

    /**
     * Writes the form into profile, which carries other fields such as relatives and work data,
     * and into a fresh SaveProfile with only the form fields. Only the fresh object is sent. On
     * "SUCCESS" the full profile is returned with RESULT_OK and the screen closes.
     */
    void submitProfile() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showLoadingDialog(context, "提交中...");

            // "province-city" splits into two parts. Text without "-" gives one part, and the
            // stored province and city stay unchanged.
            final String[] result = cityTV.getText().toString().trim().split("-");
            // Relies on validateForm having required non-empty, normal-colored text, which only
            // the numeric picker options supply.
            profile.setChildrenNum(Integer.parseInt(sonNumTv.getText().toString().trim()));
            profile.setQq(edtQQ.getText().toString().trim());
            profile.setEmail(edtEmail.getText().toString().trim());
            profile.setEducation(educationTv.getText().toString().trim());
            profile.setMaritalStatus(marrigerTv.getText().toString().trim());
            profile.setDwellAddress(addressEdt.getText().toString().trim());
            profile.setDwellDuration(residenceTimeTv.getText().toString());
            if (result.length > 1) {
                profile.setDwellProvince(result[0]);
                profile.setDwellCity(result[1]);
            }
            SaveProfile profileDefTemp = new SaveProfile();
            profileDefTemp.setChildrenNum(Integer.parseInt(sonNumTv.getText().toString().trim()));
            profileDefTemp.setQq(edtQQ.getText().toString().trim());
            profileDefTemp.setEmail(edtEmail.getText().toString().trim());
            profileDefTemp.setEducation(educationTv.getText().toString().trim());
            profileDefTemp.setMaritalStatus(marrigerTv.getText().toString().trim());
            profileDefTemp.setDwellAddress(addressEdt.getText().toString().trim());
            profileDefTemp.setDwellDuration(residenceTimeTv.getText().toString());
            if (result.length > 1) {
                profileDefTemp.setDwellProvince(result[0]);
                profileDefTemp.setDwellCity(result[1]);
            }
            String tk = PrefsUtils.getString(context, "cbtk", "");
            AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), tk).saveProfile(profileDefTemp).enqueue(new CookieCallBack<BasicResponse>(context) {

                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse>
                        response) {
                    super.onResponse(call, response);
                    BasicResponse jsonInfo = response.body();
                    if (jsonInfo != null) {
                        // Only the exact status string "SUCCESS" counts as success. Any other
                        // status shows a failure message and keeps the screen open.
                        if (jsonInfo.getStatus().equals("SUCCESS")) {
                            Intent intent = new Intent();
                            // Returns the profile under the same "saveProfile" key it arrived
                            // with, so the caller can read it the same way it passed it.
                            intent.putExtra("saveProfile", profile);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showMessage("提交失败");
                        }
                    }
                    // The loading dialog is closed whether the save succeeded, failed, or came
                    // back without a body.
                    DialogUtils.dismissLoadingDialog();
                }

                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    DialogUtils.dismissLoadingDialog();
                    super.onFailure(call, t);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Identifies the changed view by comparing Editable references. Picker changes are logged only
     * while not red, so the prompt texts validateForm writes are never recorded as user choices.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        //记录所有修改操作
        if (editable == educationTv.getEditableText()) {
            if (educationTv.getCurrentTextColor() != errorColor) {
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", educationTv.getText().toString(), "修改教育水平"));
            }
        } else if (editable == marrigerTv.getEditableText()) {
            if (marrigerTv.getCurrentTextColor() != errorColor) {
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", marrigerTv.getText().toString(), "选择婚姻状况"));
            }
        } else if (editable == sonNumTv.getEditableText()) {
            if (sonNumTv.getCurrentTextColor() != errorColor) {
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", sonNumTv.getText().toString(), "选择子女数目"));
            }
        } else if (editable == residenceTimeTv.getEditableText()) {
            if (residenceTimeTv.getCurrentTextColor() != errorColor) {
                uiActions.add(AppUtils.buildAction("userIDCardCtrl", residenceTimeTv.getText().toString(), "选择居住时长"));
            }
        } else if (editable == edtEmail.getEditableText()) {
            //循环记录,所有修改过的行为记录
            uiActions.add(AppUtils.buildAction("userIDCardCtrl", edtEmail.getText().toString(), "修改Email地址"));
            // Every email edit rebuilds the suggestion list from scratch and reopens the dropdown
            // with the new entries.
            String input = editable.toString();
            emailAdapter.suggestions.clear();
            filterEmailSuggestions(input);
            emailAdapter.notifyDataSetChanged();
            edtEmail.showDropDown();
        } else if (editable == edtQQ.getEditableText()) {
            //循环记录,所有修改过的行为记录
            uiActions.add(AppUtils.buildAction("userIDCardCtrl", edtQQ.getText().toString(), "修改QQ号"));
        } else if (editable == addressEdt.getEditableText()) {
            //循环记录,所有修改过的行为记录
            uiActions.add(AppUtils.buildAction("userIDCardCtrl", addressEdt.getText().toString(), "修改常住地址"));
        }
    }

    /**
     * Copies results from the relatives and work screens into profile. Nothing on this screen
     * shows them; they leave with the result intent after a successful save. A null data intent is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if ((resultCode == RESULT_OK) & (requestCode == relativesRequestCode)) {
                profile.setRelativePhoneName(data.getStringExtra("relativesNameStr"));
                profile.setRelativePhone(data.getStringExtra("relativesPhoneStr"));
                profile.setSocialPhoneName(data.getStringExtra("sociolNameStr"));
                profile.setSocialPhone(data.getStringExtra("sociolPhoneStr"));
                profile.setSocialType(data.getStringExtra("socialType"));
                profile.setRelativeType(data.getStringExtra("relativeType"));
            } else if ((resultCode == RESULT_OK) & (requestCode == workRequestCode)) {
                profile.setJob(data.getStringExtra("occupation"));
                profile.setWorkAddress(data.getStringExtra("address"));
                // "A-B" gives province "A" and city "B". Text without "-" sets only the province.
                profile.setWorkProvince(data.getStringExtra("city").split("-")[0]);
                if (data.getStringExtra("city").split("-").length > 1) {
                    profile.setWorkCity(data.getStringExtra("city").split("-")[1]);
                }
                profile.setWorkUnit(data.getStringExtra("jobAddress"));
                profile.setWorkPhone(data.getStringExtra("phone"));
                profile.setIncome(data.getStringExtra("inCome"));
            }
        }

    }

    private void filterEmailSuggestions(String input) {
        System.out.println("input-->" + input);
        if (input.length() > 0) {
            for (int i = 0; i < emailSuffixes.length; i++) {
                if (input.contains("@")) {
                    String filter = input.substring(input.indexOf("@") + 1, input.length());
                    System.out.println("filter-->" + filter);
                    if (emailSuffixes[i].contains(filter)) {
                        String inputResult = input.substring(0, input.indexOf("@")) + emailSuffixes[i];
                        emailAdapter.suggestions.add(inputResult);
                    }
                } else {
                    String inputResult = input + emailSuffixes[i];
                    emailAdapter.suggestions.add(inputResult);
                }
            }
        }
    }

    /**
     * getTop is 0 until layout has happened, so the email row's position is re-read when window
     * focus changes and stored as the scroll target.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        emailTop = emailLayout.getTop();
    }

    /**
     * Uploads the logged actions only when at least one exists. The request is sent as the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (uiActions.size() > 0) {
            uploadUiActions();
        }
        super.onDestroy();
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed upload is silently dropped.
     */
    void uploadUiActions() {
        String tk = PrefsUtils.getString(context, "cbtk", "");
        AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost), tk).uploadActions(uiActions).enqueue(new Callback<BasicResponse>() {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Banner height, read once from a dimension resource and cached for both expand and collapse.
     */
    private int expandHeight = 0;

    /**
     * A banner already at full height is not animated again, so repeated validation does not
     * replay the opening. Otherwise it grows from 0 to expandHeight over 500 ms.
     */
    void expandView(View view) {
        view.setVisibility(View.VISIBLE);
        if (expandHeight == 0) {
            expandHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }
        if (view.getHeight() == expandHeight) {
            return;
        }
        ExpandAnimation animation = new ExpandAnimation(0, expandHeight, view);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animation);
    }

    /**
     * Always animates from full height to 0. Callers first check that the banner is visible and
     * has height.
     */
    void collapseView(View view) {
        if (expandHeight == 0) {
            expandHeight = getResources().getDimensionPixelSize(R.dimen.public_space_value_24);
        }
        ExpandAnimation animation = new ExpandAnimation(expandHeight, 0, view);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animation);
    }

    /**
     * Acts only while email has focus. When the keyboard hides, it scrolls back to the top and
     * removes the spacer; when it shows, it adds the spacer and scrolls the email row up, each
     * after a 200 ms delay.
     */
    @Override
    public void onKeyboardChanged(boolean visible, int height) {
        if (emailFocused) {
            if (!visible) {
                spaceView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, 0);
                        spaceView.setVisibility(View.GONE);
                    }
                }, 200);
            } else {
                spaceView.setVisibility(View.VISIBLE);
                spaceView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, emailTop);
                    }
                }, 200);
            }
        }
    }

    /**
     * 当位置获取完， 调用
     */
    public void onLocationResolved(final String regionCode) {
        // The location service is stopped one second after a result, so a single request does not
        // keep updating.
        addressIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationService.stop();
            }
        }, 1000);
        try {
            if (addressEdt != null) {
                // The background thread only posts work back to addressEdt, so the city text is
                // set on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        addressEdt.post(new Runnable() {
                            @Override
                            public void run() {
                                // An empty region string leaves the city unchanged. A non-empty
                                // one replaces any red prompt and turns it normal, so it passes
                                // validation.
                                if (regionCode != null && !TextUtils.isEmpty(regionCode)) {
                                    cityTV.setText(regionCode);
                                    cityTV.setTextColor(normalColor);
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

    public LocationService locationService;
    /**
     * Receives location results from the service registered in onStart.
     */
    private b_2 locationListener = new b_2() {

        @Override
        public void a(String id, int stasus) {
        }

        @Override
        public void a(BDLocation location) {
            if (location != null) {
                // Result codes other than 61, 161 and 66 count as failures, and three of them show
                // a message. The result still goes on to formatLocation, which returns "" when
                // parts are missing.
                if (location.f() != 61 && location.f() != 161 && location.f() != 66) {
                    if (location.f() == 167) {
                        showToast("服务端网络定位失败");
                    } else if (location.f() == 63) {
                        showToast("网络不同导致定位失败，请检查网络是否通畅");
                    } else if (location.f() == 62) {
                        showToast("无法获取有效定位依据，一般是由于手机处于飞行模式下");
                    }
                }
                // Only the first result after a request fills the city. Later results are ignored
                // until the next start sets needLocate again.
                if (needLocate) {
                    needLocate = false;
                    onLocationResolved(formatLocation(location));
                }
                // Closes the progress dialog opened by the address icon click.
                DialogUtils.dismissProgressDialog();
            }
        }
    };

    /**
     * Unregisters the listener and stops the service whenever the screen is hidden. onStart builds
     * a new service each time it becomes visible.
     */
    @Override
    protected void onStop() {
        locationService.unregisterListener(locationListener);
        locationService.stop();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Reads profile and cityTV, so bindProfile must already have set both.
        super.onStart();
        locationService = new LocationService(getApplicationContext());
        locationService.registerListener(locationListener);
        locationService.setOption(locationService.getDefaultOption());
        // Locating starts automatically only when no province is saved and no city is shown. The
        // address icon starts it on demand.
        if ((profile.getDwellProvince() == null || TextUtils.isEmpty(profile.getDwellProvince()))
                && TextUtils.isEmpty(cityTV.getText().toString())) {
            needLocate = true;
            // Stopping first makes start begin a fresh request.
            locationService.stop();
            locationService.start();
        }
        // Tapping the address icon forces a new location request and shows a progress dialog that
        // the listener closes.
        addressIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needLocate = true;
                locationService.start();
                DialogUtils.showProgressDialog(context, "定位中...");
            }
        });
    }


    /**
     * Returns "" unless all three values are non-empty. If province occurs in the literal list of
     * four municipalities, the result is "city-district"; otherwise it is "province-city". Both
     * use the "-" format the city field expects.
     */
    private String formatLocation(BDLocation location) {
        StringBuffer sb = new StringBuffer(256);
        String province = location.i();
        String city = location.j();
        String district = location.k();
        if (!(TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(district))) {
            if ("北京市天津市上海市重庆市".contains(province)) {
                sb.append(city).append("-").append(district);
            } else {
                sb.append(province).append("-").append(city);
            }
        } else {
            return "";
        }
        return sb.toString();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    protected void showToast(final String hit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PersonDetailActivity.this, hit, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
