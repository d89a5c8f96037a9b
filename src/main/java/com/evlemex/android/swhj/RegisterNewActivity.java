/*
 * Drives the second registration step: the phone number arrives as an Intent extra, and the screen
 * collects an SMS or voice captcha and a password, then posts a registration request. bindViews
 * wires every listener and, using a send time kept in preferences, either requests a code at once
 * or resumes a running cooldown. Both text watchers apply one shared rule for enabling the
 * register button. handleSubmit routes taps on the send button and the register button through a
 * single validation chain. sendFailCount, the send button's label and countDownTimer together
 * decide whether the next code goes out by SMS or by voice.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.AppEntity;
import com.evlemex.android.swhj.dto.CommonResponse;
import com.evlemex.android.swhj.dto.RegisterParam;
import com.evlemex.android.swhj.dto.RegisterSuccess;
import com.evlemex.android.swhj.dto.UserEntity;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.DrawableClickableEditText;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.callback.ActionCallback;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen for entering a code and a password for the phone number passed in the Intent, ending in
 * account creation and a jump to MainActivity.
 */
public class RegisterNewActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;

    // UI references.
    private DrawableClickableEditText captchaEditText;
    private Button sendVerifyButton;
    private DrawableClickableEditText passwordEditText;
    private CheckBox eyeCheckBox;
    private Button registerButton;
    private View registerForm;
    private CheckBox agreementCheckBox;
    private TextView agreementText0;
    private TextView agreementText1;

    private View passwordContainer;

    /**
     * Non-null only between startCountdown and the timer finishing or the activity being
     * destroyed; onFinish uses that to act only once.
     */
    private CountDownTimer countDownTimer;

    /**
     * Read once in bindViews from the "phone" extra and never edited here, so every request uses
     * the same number.
     */
    private String phone;

    /**
     * Counts failed SMS requests; from 3 upward sendSmsCode switches to voice. onFinish also
     * forces it to 3.
     */
    private int sendFailCount;

    @Override
    void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_new);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        titleView = (TextView) findViewById(R.id.title);
        // The toolbar's own title is cleared so only the custom titleView text shows; home-as-up
        // enables the back arrow that onOptionsItemSelected handles.
        toolbar.setTitle("");
        titleView.setText(getString(R.string.register));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        bindViews();
    }

    @Override
    void initData() {
    }

    @Override
    void initEvent() {
    }

    /**
     * Caches views and attaches listeners, then decides whether a code is sent right away.
     * Listener registration must come before the send check, because a successful send calls
     * startCountdown, which uses sendVerifyButton.
     */
    private void bindViews() {

        // May be null if the extra is missing; handleSubmit reports that as a required-field
        // error, but the send at the end of this method still runs.
        phone = getIntent().getStringExtra("phone");

        passwordContainer = findViewById(R.id.password_container);

        eyeCheckBox = (CheckBox) findViewById(R.id.eye);
        passwordEditText = (DrawableClickableEditText) findViewById(R.id.password);
        // Tapping the right-hand drawable clears the password, only while the field is enabled;
        // the watcher below then disables the register button.
        passwordEditText.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (passwordEditText.isEnabled()) {
                    passwordEditText.setText("");
                    passwordEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                }
            }
        });

        // This listener reads captchaEditText and registerButton, which are assigned further down
        // in this method. That works only because no text change fires before bindViews returns.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Register is enabled only with a non-empty captcha and a password of at least 6
                // characters. Example: captcha "1234" with password "abc12" leaves it disabled;
                // typing one more character enables it. The captcha watcher applies the same rule,
                // so the state matches whichever field changed last.
                if (passwordEditText.getText().length() == 0) {
                    passwordEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                    registerButton.setBackgroundResource(R.drawable.btn_next_r8);
                    registerButton.setEnabled(false);
                } else {
                    if (captchaEditText.getText().length() == 0) {
                        registerButton.setBackgroundResource(R.drawable.btn_next_r8);
                        registerButton.setEnabled(false);
                    } else {
                        if (passwordEditText.getText().length() >= 6) {
                            registerButton.setBackgroundResource(R.drawable.btn_next_r8_able);
                            registerButton.setEnabled(true);
                        } else {
                            registerButton.setBackgroundResource(R.drawable.btn_next_r8);
                            registerButton.setEnabled(false);
                        }

                    }
                    // The delete icon is shown whenever the text is non-empty, whether or not the
                    // field has focus.
                    passwordEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, R.drawable.icon_delete, 0);
                }
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus swaps the text size and container background and shows the eye toggle only
                // while the field is focused. The delete icon appears on focus only if there is
                // text to clear.
                if (hasFocus) {
                    passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.larger_text_font));
                    if (passwordContainer != null) passwordContainer.setBackgroundResource(R.drawable.edit_form_on);
                    if (passwordEditText.getText().length() == 0) {
                        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                    } else {
                        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, R.drawable.icon_delete, 0);
                    }

                    eyeCheckBox.setVisibility(View.VISIBLE);
                    AppUtils.showSoftInput(activityContext, passwordEditText);
                } else {
                    passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_font));
                    if (passwordContainer != null) passwordContainer.setBackgroundResource(R.drawable.edit_form_off);
                    passwordEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);

                    eyeCheckBox.setVisibility(View.INVISIBLE);
                }
            }
        });
        eyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (passwordEditText != null) {
                    // Switches between visible and masked password input; setSelection afterwards
                    // puts the cursor back at the end of the text.
                    passwordEditText.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    passwordEditText.setSelection(passwordEditText.getText().length());
                }
            }
        });

        captchaEditText = (DrawableClickableEditText) findViewById(R.id.sms_captcha);
        captchaEditText.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View view) {
                // Same clear-on-tap behaviour as the password field, with the captcha icon.
                if (captchaEditText.isEnabled()) {
                    captchaEditText.setText("");
                    captchaEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                }
            }
        });
        captchaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Mirrors the password focus handling, without the container background or the eye
                // toggle.
                if (!hasFocus) {
                    captchaEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_font));
                    captchaEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                } else {
                    captchaEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.larger_text_font));
                    if (captchaEditText.getText().length() == 0) {
                        captchaEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                    } else {
                        captchaEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, R.drawable.icon_delete, 0);
                    }
                    AppUtils.showSoftInput(activityContext, captchaEditText);
                }
            }
        });

        captchaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same enabling rule as the password watcher, checked from the captcha side: an
                // empty captcha or a password under 6 characters keeps register disabled.
                if (captchaEditText.getText().length() == 0) {
                    captchaEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                    registerButton.setBackgroundResource(R.drawable.btn_next_r8);
                    registerButton.setEnabled(false);
                } else {
                    if (passwordEditText.getText().length() == 0) {
                        registerButton.setBackgroundResource(R.drawable.btn_next_r8);
                        registerButton.setEnabled(false);
                    } else if (passwordEditText.getText().length() < 6) {
                        registerButton.setBackgroundResource(R.drawable.btn_next_r8);
                        registerButton.setEnabled(false);
                    } else {
                        registerButton.setBackgroundResource(R.drawable.btn_next_r8_able);
                        registerButton.setEnabled(true);
                    }
                    captchaEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, R.drawable.icon_delete, 0);
                }
            }
        });

        sendVerifyButton = (Button) findViewById(R.id.sendVerifyMsg);
        sendVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the full validation chain in handleSubmit, but only the phone
                // checks come before the send branch.
                handleSubmit(R.id.sendVerifyMsg);
            }
        });

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSubmit(R.id.register_button);
            }
        });
        // Starts disabled; only the text watchers turn it on.
        registerButton.setBackgroundResource(R.drawable.btn_next_r8);
        registerButton.setEnabled(false);

        registerForm = findViewById(R.id.register_form);
        registerForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the blank form area hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(registerForm.getWindowToken(), 0);
            }
        });


        agreementCheckBox = (CheckBox) findViewById(R.id.agreement);

        agreementText0 = (TextView) findViewById(R.id.agreement_text_0);
        agreementText0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both agreement labels open the same agreement page in WebViewActivity, passing
                // its URL and title as extras.
                Intent intent = new Intent(activityContext, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                        + "/static/pages/agreement.html");
                bundle.putString("web_activity_title", getString(R.string.terms_without));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        agreementText1 = (TextView) findViewById(R.id.agreement_text_1);
        // Only the second label is drawn underlined.
        agreementText1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreementText1.getPaint().setAntiAlias(true);
        agreementText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost)
                        + "/static/pages/agreement.html");
                bundle.putString("web_activity_title", getString(R.string.terms_without));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        // Resumes the 60-second cooldown across activity restarts. With no stored time the default
        // 0 gives a huge gap and a code is sent at once. Example: the last send was 25 s ago, so
        // the integer division gives 25 and the countdown runs for the remaining 35 s.
        long lastSendTime = PrefsUtils.get(activityContext, "SENDSMS_TIME", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - lastSendTime) / 1000 >= 60) {
            sendSmsCode(phone);
        } else {
            startCountdown(60 - (int) ((currentTimeMillis - lastSendTime) / 1000));
            sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_off);
        }

        // Focuses the captcha field, so its focus listener enlarges the text and opens the
        // keyboard.
        captchaEditText.requestFocus();
    }

    /**
     * Checks input in a fixed order and stops at the first failure. A bad or missing phone blocks
     * both buttons. The send button leaves after the phone checks. The register button also needs
     * a valid captcha, a valid password and the agreement box ticked.
     */
    private void handleSubmit(int id) {

        String password = passwordEditText.getText().toString();
        String captcha = captchaEditText.getText().toString();

        if (TextUtils.isEmpty(phone)) {
            showMessage(String.format(getString(R.string.error_field_required), getString(R.string.phone)));
        } else if (!AppUtils.isValidPhone(phone)) {
            showMessage(getString(R.string.error_invalid_phone_number));
        } else if (id == R.id.sendVerifyMsg) {
            // The channel depends on the button label. Once the label has been set to the voice
            // text (after three failures or at the end of any countdown), a tap asks for a voice
            // code. Otherwise it goes through sendSmsCode's count check.
            if (sendVerifyButton.getText().equals(getString(R.string.send_verify_voice))) {
                requestVoiceCode(phone, "");
            } else {
                sendSmsCode(phone);
            }
        } else if (TextUtils.isEmpty(captcha)) {
            showMessage(String.format(getString(R.string.error_field_required), getString(R.string.captcha)));
        } else if (!TextUtils.isEmpty(captcha) && !AppUtils.isValidCaptcha(captcha)) {
            showMessage(getString(R.string.error_invalid_message));
        } else if (TextUtils.isEmpty(password)) {
            showMessage(String.format(getString(R.string.error_field_required), getString(R.string.password)));
        } else if (!TextUtils.isEmpty(password) && !AppUtils.isValidPassword(password)) {
            showMessage(getString(R.string.error_invalid_password));
        } else if (!agreementCheckBox.isChecked()) {
            showMessage(getString(R.string.agreement));
        } else if (id == R.id.register_button) {
            register(phone, password, captcha);
        }
    }

    /**
     * Shows or dismisses the shared progress dialog; each show must be paired with a dismiss on
     * every response path.
     */
    private void showLoading(boolean show) {
        if (show) {
            DialogUtils.showProgress(this, "加载中...");
        } else {
            DialogUtils.dismissProgress();
        }
    }

    /**
     * Picks the channel by failure count: 0, 1 or 2 failures send an SMS, and 3 or more send a
     * voice code. The two SMS branches behave the same.
     */
    private void sendSmsCode(String phone) {
        if (sendFailCount > 0) {
            // 连续失败3次以后使用语音发送验证码
            if (sendFailCount < 3) requestSmsCode(phone, "");
            else requestVoiceCode(phone, "");
        } else requestSmsCode(phone, "");
    }

    /**
     * Disables the send button and shows the remaining seconds each second. Example: 60 seconds
     * gives a 60000 ms timer ticking every 1000 ms, so the label counts down from about 60.
     */
    private void startCountdown(int seconds) {
        sendVerifyButton.setEnabled(false);
        sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_off);
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                sendVerifyButton.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }

            @Override
            public void onFinish() {
                // Guarded by the field so it runs only for a timer that has not already been
                // cancelled and cleared.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                    // Forcing the count to 3 means that after any cooldown the button offers
                    // voice, and sendSmsCode would also pick voice.
                    sendFailCount = 3;
                    sendVerifyButton.setEnabled(true);
                    sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_on);
                    sendVerifyButton.setText(getString(R.string.send_verify_voice));
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * 请求短信验证码
     */
    private void requestSmsCode(final String phone, String captcha) {
        // A fresh service is built per request from the configured host format.
        String uri = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        ApiService apiService = AppUtils.createApiService(uri);

        Call<CommonResponse> call = null;

        call = apiService.sendSms(phone, captcha);

        call.enqueue(new CookieCallBack<CommonResponse>(activityContext) {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                super.onResponse(call, response);

                CommonResponse commonResponse = response.body();
                // Success needs a non-null body whose status is exactly "SUCCESS". A non-2xx reply
                // has a null body and so falls into this branch.
                if (commonResponse == null
                        || (commonResponse.getStatus() == null || !"SUCCESS".equals(commonResponse.getStatus()))) {
                    commonResponse = null;

                    // The server message is read from the error body instead. If that body is
                    // absent or cannot be parsed, the exception is swallowed and commonResponse
                    // stays null. In that case the generic failure message is shown and the
                    // failure count advances.
                    try {
                        Gson gson = new Gson();
                        commonResponse = gson.fromJson(AppUtils.readStream(response.errorBody().byteStream()), CommonResponse.class);
                    } catch (Exception e) {
                    }

                    // Each failure bumps the counter. At the third failure (count 3) the label
                    // changes, so the next tap on the send button asks for a voice code.
                    sendFailCount++;
                    if (sendFailCount > 2) {
                        sendVerifyButton.setText(getString(R.string.send_verify_voice));
                    }

                    // Prefers the server's own message and falls back to the generic failure text
                    // when it is missing or empty.
                    if (commonResponse != null) {
                        if (!TextUtils.isEmpty(commonResponse.getMsg())) {
                            showMessage(commonResponse.getMsg());
                        } else {
                            showMessage(getString(R.string.message_sent_failed));
                        }
                    } else {
                        showMessage(getString(R.string.message_sent_failed));
                    }
                } else {
                    showMessage(getString(R.string.message_sent));
                    // Stores the send time that bindViews reads to resume the cooldown on the next
                    // launch.
                    PrefsUtils.put(activityContext, "SENDSMS_TIME", System.currentTimeMillis());
                    Log.d("", response.code() + "");
                    startCountdown(60);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // Transport failures count toward the voice switch the same way server rejections
                // do.
                sendFailCount++;
                if (sendFailCount > 2) {
                    sendVerifyButton.setText(getString(R.string.send_verify_voice));
                }
                // The base callback's failure handling runs after the label update.
                super.onFailure(call, t);
            }
        });
    }

    /**
     * Disables the send button before the request so repeated taps cannot queue more calls. Each
     * failure path turns it back on; on success the countdown keeps it off.
     */
    private void requestVoiceCode(String phone, String captcha) {
        sendVerifyButton.setEnabled(false);

        String uri = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        ApiService apiService = AppUtils.createApiService(uri);

        Call<CommonResponse> call = null;

        call = apiService.sendVoice(phone, captcha);

        call.enqueue(new CookieCallBack<CommonResponse>(activityContext) {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                super.onResponse(call, response);

                CommonResponse commonResponse = response.body();
                // Success here means status "0", unlike the "SUCCESS" status checked for SMS. Any
                // other status, or a missing body, re-enables the button after showing the server
                // message or the generic voice failure text.
                if (commonResponse == null || TextUtils.isEmpty(commonResponse.getStatus()) || !"0".equals(commonResponse.getStatus())) {
                    if (commonResponse != null && !TextUtils.isEmpty(commonResponse.getMsg())) {
                        showMessage(commonResponse.getMsg());
                    } else {
                        showMessage(getString(R.string.voice_sent_failed));
                    }
                    sendVerifyButton.setEnabled(true);
                } else {
                    // Starts the same 60-second cooldown and records the send time under the key
                    // shared with the SMS path.
                    startCountdown(60);
                    PrefsUtils.put(activityContext, "SENDSMS_TIME", System.currentTimeMillis());
                    if (activityContext != null) {
                        // Shows a confirmation dialog with one OK button; both actions do nothing
                        // and only close it.
                        DialogUtils.showDialog(activityContext, "",
                                activityContext.getResources().getString(R.string.voice_sent),
                                activityContext.getResources().getString(R.string.ok), "", R.color.colorPrimary, 0, false, new ActionCallback() {
                                    @Override
                                    public void onAction() {
                                    }
                                }, new ActionCallback() {
                                    @Override
                                    public void onAction() {
                                    }
                                });
                    }
                    // Writes a timestamp under the "user" key.
                    PrefsUtils.put(activityContext, "user", System.currentTimeMillis());
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                sendVerifyButton.setEnabled(true);
                super.onFailure(call, t);
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Repeats the empty checks from handleSubmit, then needs a live network before it shows the
     * loading dialog and posts the request.
     */
    private void register(final String username, String password, String captcha) {
        if (TextUtils.isEmpty(password)) {
            showMessage("请输入密码");
        } else if (TextUtils.isEmpty(captcha)) {
            showMessage("请输入验证码");
        } else if (!AppUtils.isNetworkAvailable(activityContext)) {
            // With no network a plain alert is shown and no request is made, so the loading dialog
            // is never opened.
            DialogUtils.showAlertDialog(activityContext, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            showLoading(true);

            String uri = String.format(AppConfig.urlFormat, AppConfig.apiHost);
            ApiService apiService = AppUtils.createApiService(uri);


            // The request body nests the user's phone and password with the device id and a fixed
            // client user-agent string; the captcha travels as a separate argument.
            UserEntity user = new UserEntity();
            user.setUsername(username);
            user.setPassword(password);

            AppEntity app = new AppEntity();
            app.setDeviceId(AppUtils.getDeviceId(this));
            app.setUserAgent("com.evlemex.android.swhj.v2.7.8");

            RegisterParam param = new RegisterParam();
            param.setUser(user);
            param.setApp(app);

            Call<RegisterSuccess> call = apiService.register(param, captcha);
            call.enqueue(new CookieCallBack<RegisterSuccess>(activityContext) {
                @Override
                public void onResponse(Call<RegisterSuccess> call, Response<RegisterSuccess> response) {
                    super.onResponse(call, response);
                    RegisterSuccess registerSuccess = response.body();
                    // A null body (for example a non-2xx reply) skips all the steps below; only
                    // the loading dialog is dismissed and the user stays on this screen.
                    if (registerSuccess != null) {
                        // Each token is stored only when present, so an empty value does not
                        // overwrite an earlier one.
                        if (!TextUtils.isEmpty(registerSuccess.getCbtk())) {
                            PrefsUtils.put(activityContext, "cbtk", registerSuccess.getCbtk());
                        }

                        if (!TextUtils.isEmpty(registerSuccess.getCbtk_ali())) {
                            PrefsUtils.put(activityContext, "cbtk_ali", registerSuccess.getCbtk_ali());
                        }

                        if (!TextUtils.isEmpty(username)) {
                            PrefsUtils.put(activityContext, "username", username);
                        }

                        // 注册成功之后再做用户数据绑定
                        if (!TextUtils.isEmpty(PrefsUtils.get(activityContext, "reg_id", ""))) {
                            AppUtils.bindRegId(RegisterNewActivity.this);

                        }

                        onLogin(username);

                        // Sets a username cookie for the web page URL built from the host and the
                        // app's extra URL parameters.
                        AppUtils.setCookie(activityContext, String.format(AppConfig.urlFormat, AppConfig.apiHost)
                                + AppUtils.appendUrlParams("#/cert/tele/" + "none", activityContext), "username=" + username);

                        Intent intent = new Intent(RegisterNewActivity.this, MainActivity.class);
                        intent.putExtra("start_jpush", true);
                        // CLEAR_TOP together with finish() takes this screen off the back stack,
                        // so Back from MainActivity does not return to registration.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    // Runs on every response, success or not, so the dialog opened in register is
                    // always closed.
                    showLoading(false);
                }

                @Override
                public void onFailure(Call<RegisterSuccess> call, Throwable t) {
                    // Closes the dialog before the base callback's failure handling runs.
                    showLoading(false);
                    super.onFailure(call, t);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen; the event is still passed on to the
            // superclass afterwards.
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
