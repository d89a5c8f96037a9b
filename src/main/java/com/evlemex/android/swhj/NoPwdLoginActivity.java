/*
 * SMS-code login screen. The user enters a phone and sendCodeButton requests a code on a worker
 * thread. SendSmsCallBack or SendSmsWithCaptchaCallBack then stores the sms token and needCaptcha,
 * records the send time and phone in preferences and starts a 60-second countdown. submitLogin
 * checks the captcha when passwordLayout is visible, then network availability, and
 * loginWithSmsCode posts the mobile, code and token. NewLoginCallback routes success to
 * onLoginSuccess, which saves session data and opens MainActivity. The saved send time lets a
 * reopened screen resume a countdown that is still under 60 seconds old.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.dto.NewLoginParam;
import com.evlemex.android.swhj.dto.NewLoginSuccess;
import com.evlemex.android.swhj.dto.SmsResultParam;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.DrawableClickableEditText;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class NoPwdLoginActivity extends UmengActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private TextView switchPhoneText;
    DrawableClickableEditText phoneInput;
    DrawableClickableEditText captchaInput;
    DrawableClickableEditText smsCodeInput;
    Button loginButton;
    Button sendCodeButton;
    TextView agreementText;
    LinearLayout captchaLayout;
    LinearLayout passwordLayout;
    LinearLayout smsLayout;
    ImageView captchaImage;
    /**
     * Token from the last successful send. It is null until then and is sent as "" in that case.
     */
    String smsToken;

    private TextView getSmsCodeText;
    CheckBox agreeCheckBox;

    private TextView helpText;

    /**
     * Counts SendSmsCallBack failures for this activity instance. From 3 on, requestSmsCode
     * switches to the captcha send.
     */
    int failCount;
    CountDownTimer countDownTimer; // sms button count down

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_no_pwd_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbarTitle);
        switchPhoneText = (TextView)findViewById(R.id.navigationRightText);
        toolbar.setTitle("");
        titleView.setText("示例钱包");
        switchPhoneText.setText("已换手机号?");
        // The size is given in pixels, so the dimension resource's pixel value is applied without
        // further scaling.
        switchPhoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_title_small_size));
        switchPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoPwdLoginActivity.this, PhoneStateActivity.class));
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sendCodeButton = (Button) findViewById(R.id.sendCodeButton);
        // Field names and view ids differ here: smsLayout is the contentLayout view, captchaLayout
        // is the smsCodeLayout view, and agreementText (below) is the captchaHintText view.
        smsLayout = (LinearLayout) findViewById(R.id.contentLayout);
        phoneInput = (DrawableClickableEditText) findViewById(R.id.phoneInput);
        sendCodeButton.setEnabled(false);
        sendCodeButton.setBackgroundResource(R.drawable.gray_text);
        loginButton = (Button) findViewById(R.id.loginButton);
        captchaLayout = (LinearLayout) findViewById(R.id.smsCodeLayout);
        smsCodeInput = (DrawableClickableEditText) findViewById(R.id.smsCodeInput);
        passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
        captchaImage = (ImageView) findViewById(R.id.captchaImage);
        captchaInput = (DrawableClickableEditText) findViewById(R.id.captchaInput);
        agreementText = (TextView) findViewById(R.id.captchaHintText);
        long phoneTime = PrefsUtils.get(context, "REGISTER_SENDSMS_TIME", 0L);
        long nowTime = System.currentTimeMillis();
        // Example: sent 20 s ago gives 20000 / 1000 = 20, which is under 60, so the phone is
        // restored and a 40 s countdown starts. The 0L default, or the reset after a successful
        // login, makes the difference far above 60, so nothing is restored.
        if (((nowTime - phoneTime) / 1000 < 60)) {
            String lastPhone = PrefsUtils.get(context, "REGISTER_SENDSMS_PHONE", "");
            // This runs before setupListeners, so the phone watcher is not attached yet and
            // smsLayout and sendCodeButton are not updated by this setText. startCountdown
            // disables the input and the button anyway.
            phoneInput.setText(lastPhone);
            startCountdown(60 - (int) ((nowTime - phoneTime) / 1000));
        }

        agreeCheckBox = (CheckBox) findViewById(R.id.agreementCheckBox);
        getSmsCodeText = (TextView) findViewById(R.id.getSmsCodeText);
        getSmsCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NoPwdLoginActivity.this, PhoneCheckActivity.class);
                // Tells PhoneCheckActivity which screen opened it.
                intent.putExtra("origin","NoPwdLoginActivity");
                startActivity(intent);
            }
        });

        helpText = (TextView) findViewById(R.id.helpText);
        // setFlags replaces every existing paint flag, including anti-aliasing, so anti-aliasing
        // is set again right after the underline.
        TextPaint tp = helpText.getPaint();
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tp.setAntiAlias(true);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NoPwdLoginActivity.this, HelpActivity.class));
            }
        });

        // Listeners are attached only after the countdown restore above, which keeps the restored
        // setText from firing the phone watcher.
        setupListeners();
    }

    /**
     * Wires every input, button and link of the screen. It is called once at the end of initView,
     * after all views are looked up.
     */
    void setupListeners() {
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitLogin();
                    }
                }
        );

        sendCodeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the raw field text. onGetSmsCode validates it before any request.
                        onGetSmsCode(phoneInput.getText().toString());
                    }
                }
        );

        // refresh the captcha image in the background, the handler shows it
        captchaImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a non-empty reply posts a message. An empty reply or a JSON error,
                        // including a missing captcha_url, leaves the current image unchanged.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = ApiUtils.httpPost(ApiUtils.getBaseUrl() + ApiUtils.getPath("#/user/captcha/create", NoPwdLoginActivity.this), "");
                                    if (!TextUtils.isEmpty(result)) {
                                        JSONObject jo = new JSONObject(result);
                                        Message m = new Message();
                                        m.what = 1;
                                        if (!TextUtils.isEmpty(jo.getString("captcha_url")))
                                            m.obj = jo.getString("captcha_url");
                                        handler.sendMessage(m);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
        );

        smsCodeInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                smsCodeInput.setText("");
            }
        });

        // loginButton's enabled state follows only this box, not the phone or code fields. The
        // active background here is big_blue_bg.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    loginButton.setBackgroundResource(R.drawable.big_blue_bg);
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setBackgroundResource(R.drawable.loandetail_disabled_bg);
                    loginButton.setEnabled(false);
                }
            }
        });

        smsCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    smsCodeInput.setClearIcon();
                else
                    smsCodeInput.setClearIconInvisible();
            }
        });

        smsCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        smsCodeInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                smsCodeInput.setText("");
            }
        });

        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    phoneInput.setClearIcon();
                else
                    phoneInput.setClearIconInvisible();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Below 13 trimmed characters the send button is disabled and smsLayout hidden. At
                // 13 or more both turn on. For example, 12 characters keeps the code row hidden
                // and 13 shows it.
                if (phoneInput.getText().toString().trim().length() < 13) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setBackgroundResource(R.drawable.gray_text);
                    smsLayout.setVisibility(View.GONE);
                } else {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setBackgroundResource(R.drawable.app_blue);
                    smsLayout.setVisibility(View.VISIBLE);

                }
            }
        });

        phoneInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                phoneInput.setText("");
            }
        });

        captchaInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    captchaInput.setClearIcon();
                else
                    captchaInput.setClearIconInvisible();
            }
        });

        captchaInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                captchaInput.setText("");
            }
        });

        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The HashMap is cast to Serializable so that putExtra takes the Serializable overload.
        // The type 1 extra, the title and the params map are passed on to
        // LoanServiceAgreementActivity.
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NoPwdLoginActivity.this, LoanServiceAgreementActivity.class);
                intent.putExtra("type",1);
                intent.putExtra("page_title", "服务使用协议");
                Map<String, String> map = new HashMap<>();
                map.put("agreement_type", "account_register");
                intent.putExtra("params", (Serializable) map);
                startActivity(intent);

            }
        });
    }

    /**
     * Picks the endpoint by failCount: 0, 1 or 2 use sendSmsCode, and 3 or more use
     * sendSmsCodeWithCaptcha. It runs on the worker thread started by onGetSmsCode.
     */
    private void requestSmsCode(String phone) {

        if (failCount > 0) {
            if (failCount < 3) {
                sendSmsCode(phone, "");
            } else {
                sendSmsCodeWithCaptcha(phone, "");
            }
        } else {
            sendSmsCode(phone, "");
        }
    }

    /**
     * Locks the phone input and send button for the given number of seconds and shows the seconds
     * left on the button.
     */
    private void startCountdown(int time) {
        phoneInput.setEnabled(false);
        sendCodeButton.setEnabled(false);
        sendCodeButton.setBackgroundResource(R.drawable.gray_text);

        // time is in whole seconds. For example, 60 gives a 60000 ms timer with a tick every 1000
        // ms.
        countDownTimer = new CountDownTimer(time * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // The controls come back on in onTick once the whole seconds left reach 1 or less,
                // not in onFinish, which is empty. Until then the label shows the remaining
                // seconds through action_remain_count_down.
                if ((millisUntilFinished / 1000) <= 1) {
                    phoneInput.setEnabled(true);
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setBackgroundResource(R.drawable.app_blue);
                    sendCodeButton.setText(getString(R.string.action_common_get_sms_code));
                } else {
                    String sendcode = String.format(getString(R.string.action_remain_count_down), String.valueOf(millisUntilFinished / 1000));
                    sendCodeButton.setText(sendcode);
                }
            }

            public void onFinish() {

            }
        }.start();
    }

    /**
     * Turns the button off before enqueuing. SendSmsWithCaptchaCallBack turns it back on in its
     * failure paths.
     */
    private void sendSmsCodeWithCaptcha(String phone, String captcha) {
        sendCodeButton.setEnabled(false);
        String url = String.format(AppConfig.urlFormat, AppConfig.apiHost);

        ApiService apiService = ApiUtils.createService(url);
        // Only the phone is sent. The call is enqueued, so the reply arrives in
        // SendSmsWithCaptchaCallBack.
        Call<SmsResultParam> call = apiService.sendSmsWithCaptcha(phone);
        call.enqueue(new SendSmsWithCaptchaCallBack(context, phone));
    }

    private void sendSmsCode(String phone, String captcha) {
        String url = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        ApiService apiService = ApiUtils.createService(url);
        // Plain send. Its callback updates failCount and toggles the captcha layouts.
        Call<SmsResultParam> call = apiService.sendSms(phone);
        call.enqueue(new SendSmsCallBack(context, phone));
    }


    /**
     * Validates with ApiUtils.isValidPhone on the calling thread and toasts on failure. The
     * request itself starts from a new worker thread, and any exception there is only printed.
     */
    final void onGetSmsCode(String phone) {
        if (!ApiUtils.isValidPhone(phone)) {
            showToast("请输入正确的手机号");
            return;
        }
        final String phoneNumber = phone;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestSmsCode(phoneNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    //预备登录
    final void submitLogin() {

        // SendSmsCallBack shows passwordLayout when a successful send asks for a captcha. Then
        // submit needs a non-empty captcha in the accepted format.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            String verifyCode = captchaInput.getText().toString();
            if (TextUtils.isEmpty(verifyCode)) {
                showToast(String.format(getString(R.string.error_input_empty), getString(R.string.captcha)));
                return;
            }
            if (!TextUtils.isEmpty(verifyCode) && !ApiUtils.isValidCaptcha(verifyCode)) {
                showToast(getString(R.string.error_information_type_error));
                return;
            }
        }

        // Network is checked after input validation, so an empty captcha is reported before a
        // missing network.
        if (!(ApiUtils.isNetworkAvailable(context))) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
            return;
        }

        showLoading(true);

        // The phone is trimmed here before it is sent.
        loginWithSmsCode(phoneInput.getText().toString().trim());
    }

    private void showLoading(boolean isLoading) {

        if (isLoading) {
            DialogUtils.showProgressDialog(this, "登录中...");
        } else {
            DialogUtils.dismissProgressDialog();
        }
    }

    // new login request
    private void loginWithSmsCode(String phone) {

        ApiService apiService = ApiUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost));

        NewLoginParam loginParam = new NewLoginParam();
        // needCaptcha reflects the last successful send response and is false before any send.
        loginParam.setNeedCaptcha(needCaptcha);
        loginParam.setMobile(phone);
        // Spaces are stripped from the code, so "123 456" becomes "123456".
        String newSmsClodeText = smsCodeInput.getText().toString().replaceAll(" ", "");
        loginParam.setSmsCode(newSmsClodeText);
        loginParam.setDeviceId(ApiUtils.getDeviceId(this));
        loginParam.setUserAgent("com.evlemex.android.swhj.v2.2.1");
        loginParam.setSmsToken(TextUtils.isEmpty(smsToken) ? "" : smsToken);

        // Any exception from the token call is swallowed, so the login goes ahead with the token
        // simply not set.
        try {
            loginParam.setFraudMetrixToken(cn.fraudmetrix.android.a_2.a());
        } catch (Exception e) {
            // do nothing
        }

        Call<NewLoginSuccess> call;
        // A visible passwordLayout, set by SendSmsCallBack when a captcha is needed, selects the
        // overload that also sends the captcha text. Both branches use NewLoginCallback.
        if (passwordLayout != null && passwordLayout.getVisibility() == View.VISIBLE) {
            call = apiService.loginBySms(loginParam, TextUtils.isEmpty(captchaInput.getText().toString()) ? "" : captchaInput.getText().toString());
            call.enqueue(new NewLoginCallback(context));
        } else {
            call = apiService.loginBySms(loginParam);
            call.enqueue(new NewLoginCallback(context));
        }
    }

    /**
     * Dismisses the dialog before routing. Any non-2xx code only shows login_error without reading
     * the error body, and a transport failure does the same.
     */
    class NewLoginCallback extends PromptExceptionCallback<NewLoginSuccess> {

        NewLoginCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponse(Call<NewLoginSuccess> call, Response<NewLoginSuccess> response) {
            showLoading(false);
            if (response.isSuccessful()) {
                onLoginSuccess(response.body());
            } else {
                showToast(getString(R.string.login_error));
            }
        }

        @Override
        public void onFailure(Call<NewLoginSuccess> call, Throwable throwable) {
            showLoading(false);
            showToast(getString(R.string.login_error));
        }
    }

    /**
     * A null body shows login_error. Otherwise it clears the saved send state, stores tokens and
     * user fields, uploads the push id once and opens MainActivity. The dialog was already
     * dismissed by NewLoginCallback.
     */
    private void onLoginSuccess(NewLoginSuccess loginSuccess) {
        if (loginSuccess != null) {
            //手机号码登录成功后，把本地发送验证码的时间设成初始值
            PrefsUtils.put(context, "REGISTER_SENDSMS_TIME", 0L);
            PrefsUtils.put(context, "REGISTER_SENDSMS_PHONE", "");
            ApiUtils.hideKeyboard(this, agreementText);
            // Each value is stored only when non-empty, so an empty field in the reply keeps any
            // earlier preference value.
            if (!TextUtils.isEmpty(loginSuccess.getCbtk())) {
                Log.d("", "getcbtk ====> received");
                PrefsUtils.put(context, "cbtk", loginSuccess.getCbtk());
            }

            if (!TextUtils.isEmpty(loginSuccess.getCbtk_ali())) {
                PrefsUtils.put(context, "cbtk_ali", loginSuccess.getCbtk_ali());
            }

            if (!TextUtils.isEmpty(loginSuccess.getUser().getUsername())) {
                PrefsUtils.put(context, "username", loginSuccess.getUser().getUsername());
                ApiUtils.postRequest(context, String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.getPath("#/user/teleCredit/none", context), "username=" + PrefsUtils.get(context, "username", ""));

                EvleMexDbManager evleMexDbManager = new EvleMexDbManager(this);
                // When the map has entries, "times" is stored as an int and "time" as a long. The
                // database is closed right after this single query.
                Map<String, Long> stringIteratorMap = evleMexDbManager.queryFailedTime(loginSuccess.getUser().getUsername());
                if (stringIteratorMap.size() > 0) {
                    PrefsUtils.put(context, "face_failed_times", stringIteratorMap.get("times").intValue());
                    PrefsUtils.put(context, "face_failed_twice_time", stringIteratorMap.get("time"));
                }
                evleMexDbManager.closeDB();
            }

            if (!TextUtils.isEmpty(loginSuccess.getUser().getEmail())) {
                PrefsUtils.put(context, "email", loginSuccess.getUser().getEmail());
            }

            if (!TextUtils.isEmpty(loginSuccess.getUser().getName())) {
                PrefsUtils.put(context, "name", loginSuccess.getUser().getName());
            }

            // The upload happens once per flag: isFirstpush defaults to true and is set false
            // after the upload. commit writes it synchronously before MainActivity starts.
            SharedPreferences sharedPreferences = getSharedPreferences("first_push_regid", MODE_PRIVATE);
            boolean isFirstPush = sharedPreferences.getBoolean("isFirstpush", true);
            if (isFirstPush) {
                ApiUtils.uploadPushId(NoPwdLoginActivity.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isFirstpush", false);
                editor.commit();
            }

            //保存用户名
            saveUsername(loginSuccess.getUser().getUsername());

            // start main activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("open_main_first_tab", true);
            intent.putExtra("start_jpush", true);
            // With CLEAR_TOP, if MainActivity is already in the task the activities above it are
            // closed. finish() removes this screen either way.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            showToast(getString(R.string.login_error));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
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

    /**
     * Created on the main thread with the activity, so messages from the captcha thread are
     * handled there and Glide loads into captchaImage from the UI thread. Only what 1 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (!TextUtils.isEmpty(msg.obj + "")) {
                    Glide.with(NoPwdLoginActivity.this).load(msg.obj + "").centerCrop().crossFade().into(captchaImage);
                }
            }
        }
    };

    /**
     * Written by both send callbacks and copied into NewLoginParam at login.
     */
    boolean needCaptcha = false;
    /**
     * Reply handler for the plain send. The phone is kept so that a successful send can be saved
     * with its time.
     */
    private class SendSmsCallBack extends PromptExceptionCallback<SmsResultParam> {

        protected final String phone;

        public SendSmsCallBack(Context context, String phone) {
            super(context);
            this.phone = phone;
        }

        @Override
        public void onResponse(Call<SmsResultParam> call, Response<SmsResultParam> response) {
            super.onResponse(call, response);

            SmsResultParam body = response.body();
            // Success means a non-empty sms token in the body, not just a 2xx status. A null body,
            // as Retrofit gives for a non-2xx reply, counts as a failure.
            if (body != null &&
                    !TextUtils.isEmpty(body.getSms_token())) {//短信发送成功
                showToast("已发送验证码到您的手机");
                // needcaptcha must be exactly lowercase "true" to show passwordLayout.
                if (!TextUtils.isEmpty(body.getNeedcaptcha()) && "true".equals(body.getNeedcaptcha())) {
                    // Both branches hide smsCodeLayout. Only a needed captcha shows passwordLayout.
                    needCaptcha = true;
                    captchaLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                }else {
                    needCaptcha = false;
                    captchaLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(body.getSms_token())) {
                    NoPwdLoginActivity.this.smsToken = body.getSms_token();
                }

                //发送成功后才把相应的条件记录下来
                PrefsUtils.put(context, "REGISTER_SENDSMS_TIME", System.currentTimeMillis());
                PrefsUtils.put(context, "REGISTER_SENDSMS_PHONE", phone);
                // Starts the 60-second lock. The time saved just above lets a reopened screen
                // resume the remainder.
                startCountdown(60);
            } else {
                // Only this callback increments failCount. After three failures requestSmsCode
                // switches to the captcha endpoint.
                failCount++;
                showToast(getString(R.string.sms_failure));
                sendCodeButton.setEnabled(true);
                sendCodeButton.setBackgroundResource(R.drawable.app_blue);
                sendCodeButton.setText(getString(R.string.action_common_get_sms_code));
            }
        }


        @Override
        public void onFailure(Call<SmsResultParam> call, Throwable t) {
            super.onFailure(call, t);
            failCount++;

            showToast(getString(R.string.sms_failure));

            sendCodeButton.setEnabled(true);
            sendCodeButton.setBackgroundResource(R.drawable.app_blue);
            sendCodeButton.setText(getString(R.string.action_common_get_sms_code));
        }
    }

    /**
     * Same success test, saved state and countdown as SendSmsCallBack. It only updates
     * needCaptcha, though, leaves the layouts as they are and never changes failCount, so once
     * three failures are reached every later request keeps using this endpoint.
     */
    private class SendSmsWithCaptchaCallBack extends PromptExceptionCallback<SmsResultParam> {

        protected final String phone;

        public SendSmsWithCaptchaCallBack(Context context, String phone) {
            super(context);
            this.phone = phone;
        }

        @Override
        public void onResponse(Call<SmsResultParam> call, Response<SmsResultParam> response) {
            super.onResponse(call, response);

            SmsResultParam body = response.body();
            if (body != null &&
                    !TextUtils.isEmpty(body.getSms_token())) {//短信发送成功
                showToast("已发送验证码到您的手机");
                if (!TextUtils.isEmpty(body.getNeedcaptcha()) && "true".equals(body.getNeedcaptcha()))
                    needCaptcha = true;
                else
                    needCaptcha = false;
                if (!TextUtils.isEmpty(body.getSms_token())) {
                    NoPwdLoginActivity.this.smsToken = body.getSms_token();
                }
                PrefsUtils.put(context, "REGISTER_SENDSMS_TIME", System.currentTimeMillis());
                PrefsUtils.put(context, "REGISTER_SENDSMS_PHONE", phone);
                startCountdown(60);
            } else {
                showToast(getString(R.string.sms_failure));
                sendCodeButton.setEnabled(true);
                sendCodeButton.setBackgroundResource(R.drawable.app_blue);
                sendCodeButton.setText(getString(R.string.action_common_get_sms_code));
            }
        }

        @Override
        public void onFailure(Call<SmsResultParam> call, Throwable t) {
            super.onFailure(call, t);

            showToast(getString(R.string.sms_failure));

            sendCodeButton.setEnabled(true);
            sendCodeButton.setBackgroundResource(R.drawable.app_blue);
            sendCodeButton.setText(getString(R.string.action_common_get_sms_code));
        }

        @Override
        protected void onResponseNotSuccess(Call<SmsResultParam> call, Response<SmsResultParam> response) {
            // Resets the send button the same way as the other failure paths.
            super.onResponseNotSuccess(call, response);
            showToast(getString(R.string.sms_failure));
            sendCodeButton.setEnabled(true);
            sendCodeButton.setBackgroundResource(R.drawable.app_blue);
            sendCodeButton.setText(getString(R.string.action_common_get_sms_code));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick from touching views after destruction. The saved send time still
        // lets a new instance resume the countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    void initData() {

    }

    @Override
    void initListener() {

    }
}
