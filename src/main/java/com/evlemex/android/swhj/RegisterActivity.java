/*
 * Registers a new account with a phone number, a texted or spoken verification code and a
 * password. initViews builds the toolbar and calls initFormListeners, which wires each input's
 * clear icon and focus styling, the agreement links and both buttons; each button goes through
 * validateAndSubmit. The verify button asks for an SMS code through requestSmsCode, and
 * retryCount, sentPhone and the button's label together decide when a tap asks for a voice code
 * instead. After each sent SMS, startCountDown locks the phone field for a minute. The register
 * button posts the form through register, which stores the returned tokens and the username in
 * preferences and opens MainActivity.
 */
package com.evlemex.android.swhj;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.dto.AppEntity;
import com.evlemex.android.swhj.dto.CommonResponse;
import com.evlemex.android.swhj.dto.RegisterParam;
import com.evlemex.android.swhj.dto.RegisterSuccess;
import com.evlemex.android.swhj.dto.UserEntity;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.DrawableClickableEditText;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends UmengActivity {

    private View formView;
    private View progressView;
    private DrawableClickableEditText phoneInput;
    private DrawableClickableEditText captchaInput;
    private Button sendVerifyButton;
    private CheckBox agreementCheckBox;
    private TextView agreementLinkFirst;
    private TextView agreementLinkSecond;
    /**
     * Last phone text that passed AppUtils.isValidPhone just before an edit; used to tell whether
     * a newly valid number differs from the previous one.
     */
    private String validPhone;
    /**
     * Number that the last successful SMS went to; null until an SMS succeeds, and cleared when
     * the user asks for a code for a different number.
     */
    private String sentPhone;
    /**
     * Null whenever no countdown is running; onFinish and onDestroy both reset it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Count of failed SMS requests for the current number; sendVerifyCode and the button label
     * both read it.
     */
    private int retryCount;
    private DrawableClickableEditText passwordInput;
    private CheckBox eyeToggle;
    private View passwordContainer;
    private Toolbar toolbar;
    private TextView title;


    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);

        toolbar.setTitle("");
        title.setText(getString(R.string.register));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initFormListeners();
    }

    @Override
    void initHeader() {

    }

    @Override
    void initData() {

    }

    private void initFormListeners() {
        phoneInput = (DrawableClickableEditText) findViewById(R.id.phone);
        phoneInput.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View view) {
                // The icon does nothing while the field is disabled, which is the case during the
                // countdown, so the number that got the code cannot be cleared then.
                if (phoneInput.isEnabled()) {
                    phoneInput.setText("");
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shoujihao, 0, 0, 0);
                }
            }
        });
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The delete icon appears only while the field has focus and holds text; losing
                // focus always shows the plain icon.
                if (!hasFocus) {
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shoujihao, 0, 0, 0);
                } else {
                    if(phoneInput.getText().length() == 0) {
                        phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shoujihao, 0, 0, 0);
                    } else {
                        phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shoujihao, 0, R.drawable.icon_delete, 0);
                    }
                }
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs before each edit, so validPhone holds the number as it was before the
                // change, not after it.
                String s = phoneInput.getText().toString();
                if (AppUtils.isValidPhone(s)) {
                    validPhone = s;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (phoneInput.getText().length() == 0) {
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shoujihao, 0, 0, 0);
                } else {
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shoujihao, 0, R.drawable.icon_delete, 0);
                }
                // Example: an 11-digit valid number is edited to a different valid number.
                // validPhone still holds the old one, the texts differ, and the label returns to
                // the plain send text, dropping any voice or countdown label. A valid number that
                // is unchanged keeps its current label.
                if (AppUtils.isValidPhone(phoneInput.getText().toString())) {
                    if (!phoneInput.getText().toString().equals(validPhone)) {
                        sendVerifyButton.setText(R.string.send_verify_msg);
                    }
                    sendVerifyButton.setEnabled(true);
                    sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_on);
                } else {
                    sendVerifyButton.setEnabled(false);
                    sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_off);
                }
            }
        });

        passwordContainer = findViewById(R.id.password_container);

        eyeToggle = (CheckBox) findViewById(R.id.eye);
        passwordInput = (DrawableClickableEditText) findViewById(R.id.password);
        passwordInput.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (passwordInput.isEnabled()) {
                    passwordInput.setText("");
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (passwordInput.getText().length() == 0) {
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                } else {
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, R.drawable.icon_delete, 0);
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus highlights the whole password container and shows the eye toggle; losing
                // focus reverts both and drops the delete icon.
                if (hasFocus) {
                    if (RegisterActivity.this.passwordContainer != null) {
                        RegisterActivity.this.passwordContainer.setBackgroundResource(R.drawable.edit_form_on);
                    }
                    if(passwordInput.getText().length() == 0) {
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                    } else {
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, R.drawable.icon_delete, 0);
                    }
                    RegisterActivity.this.eyeToggle.setVisibility(View.VISIBLE);
                } else {
                    if (RegisterActivity.this.passwordContainer != null) {
                        RegisterActivity.this.passwordContainer.setBackgroundResource(R.drawable.edit_form_off);
                    }
                    passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_mima, 0, 0, 0);
                    RegisterActivity.this.eyeToggle.setVisibility(View.INVISIBLE);
                }
            }
        });
        eyeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (RegisterActivity.this.passwordInput != null) {
                    // The toggle switches between two input types, one for the checked state and
                    // one for the unchecked state. The cursor is then put back at the end of the
                    // text.
                    RegisterActivity.this.passwordInput.setInputType(isChecked ? 145 : 129);
                    RegisterActivity.this.passwordInput.setSelection(RegisterActivity.this.passwordInput.getText().length());
                }
            }
        });

        captchaInput = (DrawableClickableEditText) findViewById(R.id.sms_captcha);
        captchaInput.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (captchaInput.isEnabled()) {
                    captchaInput.setText("");
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                }
            }
        });
        captchaInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                } else {
                    if(captchaInput.getText().length() == 0) {
                        captchaInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                    } else {
                        captchaInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, R.drawable.icon_delete, 0);
                    }
                }
            }
        });
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (captchaInput.getText().length() == 0) {
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, 0, 0);
                } else {
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yanzhengma, 0, R.drawable.icon_delete, 0);
                }
            }
        });

        sendVerifyButton = (Button) findViewById(R.id.sendVerifyMsg);
        sendVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit(R.id.sendVerifyMsg);
            }
        });

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit(R.id.register_button);
            }
        });

        formView = findViewById(R.id.register_form);
        // Tapping empty space in the form hides the soft keyboard.
        formView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(formView.getWindowToken(), 0);
            }
        });
        progressView = findViewById(R.id.register_progress);

        agreementCheckBox = (CheckBox) findViewById(R.id.agreement);
        agreementLinkFirst = (TextView) findViewById(R.id.agreement_text_0);
        // Both agreement texts open the same agreement page on the API host in WebViewActivity;
        // only the second one is drawn underlined.
        agreementLinkFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/static/pages/agreement.html");
                bundle.putString("web_activity_title", getString(R.string.terms_without));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        agreementLinkSecond = (TextView) findViewById(R.id.agreement_text_1);
        agreementLinkSecond.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        agreementLinkSecond.getPaint().setAntiAlias(true);//抗锯齿
        agreementLinkSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/static/pages/agreement.html");
                bundle.putString("web_activity_title", getString(R.string.terms_without));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast. The phone is always
     * checked first. The verify button needs nothing else, so it returns before the code, password
     * and agreement checks, which apply only to registering.
     */
    private void validateAndSubmit(int id) {
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        String verifyCode = captchaInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToast(String.format(getString(R.string.error_field_required),
                    getString(R.string.phone)));
            return;
        }
        if (!AppUtils.isValidPhone(phone)) {
            showToast(getString(R.string.error_invalid_phone_number));
            // Only the invalid-number case recolours the text orange; nothing in this method
            // resets the colour.
            phoneInput.setTextColor(getResources().getColor(R.color.orange));
            return;
        }
        if (id == R.id.sendVerifyMsg) {
            // Once an SMS has succeeded, a tap for the same number only does something when the
            // label reads as the voice option, which startCountDown sets when the minute ends;
            // otherwise the tap is ignored.
            if (!TextUtils.isEmpty(sentPhone)) {
                if (!phoneInput.getText().toString().equals(sentPhone)) {
                    // A new number starts its tries afresh; failed SMS for it still lead to voice.
                    retryCount = 0;
                    sentPhone = null;
                    sendVerifyCode(phone);
                } else if (sendVerifyButton.getText().equals(getString(R.string.send_verify_voice))) {
                    requestVoiceCode(phone, "");
                }
                return;
            }
            // No SMS has succeeded yet, so sendVerifyCode picks SMS or voice from retryCount.
            sendVerifyCode(phone);
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            showToast(String.format(getString(R.string.error_field_required),
                    getString(R.string.captcha)));
            return;
        }
        if (!TextUtils.isEmpty(verifyCode)
                && !AppUtils.isValidCaptcha(verifyCode)) {
            showToast(getString(R.string.error_invalid_message));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast(String.format(getString(R.string.error_field_required),
                    getString(R.string.password)));
            return;
        }
        if (!TextUtils.isEmpty(password)
                && !AppUtils.isValidPassword(password)) {
            showToast(getString(R.string.error_invalid_password));
            return;
        }
        if (!agreementCheckBox.isChecked()) {
            showToast(getString(R.string.agreement));
            return;
        }
        // Progress is shown before the request so the form is hidden while register runs;
        // register's callbacks restore it.
        if (id == R.id.register_button) {
            showProgress(true);
            register(phone, password, verifyCode);
        }
    }

    private void showProgress(final boolean show) {
        // Cross-fades the form and the spinner over the platform's short animation time.
        // Visibility is set at once and again when each animation ends. With show true, the form
        // goes invisible and fades to 0 while the spinner becomes visible and fades to 1.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        formView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        formView.setVisibility(show ? View.INVISIBLE
                                : View.VISIBLE);
                    }
                });
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE
                                : View.GONE);
                    }
                });
    }

    // after two failed SMS attempts, fall back to a voice code
    private void sendVerifyCode(String phone) {
        // With retryCount at 0, 1 or 2 an SMS is requested; at 3 or more a voice code is
        // requested. For example, after three failed SMS requests retryCount is 3, so the next tap
        // asks for a voice code.
        if (retryCount > 0) {
            if (retryCount < 3) {
                requestSmsCode(phone, "");
            } else {
                requestVoiceCode(phone, "");
            }
        } else {
            requestSmsCode(phone, "");
        }
    }

    private void startCountDown() {
        // The phone field and button stay locked for the full minute, so the number cannot change
        // while a code is pending.
        phoneInput.setEnabled(false);
        sendVerifyButton.setEnabled(false);
        // A 60 000 ms timer ticking every 1000 ms.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // Whole seconds left come from integer division, so 59 400 ms left shows 59.
                sendVerifyButton.setText(getString(R.string.regain) + l / 1000 + getString(R.string.second));
            }

            @Override
            public void onFinish() {
                // The null check skips this step if the timer was already cancelled and cleared.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                    // Unlocks the form and relabels the button with the voice option.
                    // validateAndSubmit then routes the next tap for the same number to
                    // requestVoiceCode. retryCount is set to 3, the value at which sendVerifyCode
                    // also picks voice.
                    retryCount = 3;
                    phoneInput.setEnabled(true);
                    sendVerifyButton.setEnabled(true);
                    sendVerifyButton.setText(getString(R.string.send_verify_voice));
                }
            }
        };
        countDownTimer.start();
    }

    private void requestSmsCode(final String phone, String code) {
        ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        Call<CommonResponse> call = service.sendSmsCode(phone, code);

        call.enqueue(new CookieCallBack<CommonResponse>(context){
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                super.onResponse(call, response);
                CommonResponse data = response.body();
                // Success here means a status of exactly "SUCCESS". It records the number and
                // starts the countdown.
                if (data != null && data.getStatus() != null && "SUCCESS".equals(data.getStatus())) {
                    showToast(getString(R.string.message_sent));
                    sentPhone = phone;
                    RegisterActivity.this.startCountDown();
                } else {
                    // Each rejection counts as a failed try. On the third one, retryCount becomes
                    // 3 and the button is relabelled with the voice option.
                    retryCount++;
                    if (retryCount > 2) {
                        sendVerifyButton.setText(getString(R.string.send_verify_voice));
                    }
                    // A null body adds to the count but shows no toast here.
                    if (data != null) {
                        if (!TextUtils.isEmpty(data.getMsg())) {
                            showToast(data.getMsg());
                        } else {
                            showToast(getString(R.string.message_sent_failed));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                // Network failures count the same as rejections before the base callback handles
                // the error.
                retryCount++;
                if (retryCount > 2) {
                    sendVerifyButton.setText(getString(R.string.send_verify_voice));
                }
                super.onFailure(call, t);
            }
        });
    }

    private void requestVoiceCode(String mobile, String captcha) {
        // The button is disabled for the length of the request and re-enabled in both the response
        // and failure paths, so the request cannot be sent twice at once.
        sendVerifyButton.setEnabled(false);
        ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        Call<CommonResponse> call = service.sendVoiceCode(mobile, captcha);
        call.enqueue(new CookieCallBack<CommonResponse>(context) {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                super.onResponse(call, response);
                CommonResponse data = response.body();

                // Unlike the SMS call, success here is a status of "0". It shows a confirmation
                // dialog whose two actions do nothing.
                if (data != null && !TextUtils.isEmpty(data.getStatus()) && "0".equals(data.getStatus())) {
                    if (RegisterActivity.this.context != null) {
                        DialogUtils.showDialog(RegisterActivity.this.context, "", RegisterActivity.this.context.getResources().getString(R.string.voice_sent),
                                RegisterActivity.this.context.getResources().getString(R.string.ok), "", R.color.colorPrimary, 0, false, new ActionCallback() {
                                    @Override
                                    public void onAction() {

                                    }
                                }, new ActionCallback() {
                                    @Override
                                    public void onAction() {

                                    }
                                });
                    }
                } else {
                    // The server's message is preferred; otherwise a generic failure text is
                    // shown.
                    if (data != null && !TextUtils.isEmpty(data.getMsg())) {
                        showToast(data.getMsg());
                    } else {
                        showToast(getString(R.string.voice_sent_failed));
                    }
                }
                sendVerifyButton.setEnabled(true);
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                sendVerifyButton.setEnabled(true);
                super.onFailure(call, t);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void register(final String username, final String password, String captcha) {
        ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        // The request body joins the user's phone and password with device details: the device id
        // and a fixed user-agent string.
        UserEntity user = new UserEntity();
        user.setUsername(username);
        user.setPassword(password);
        AppEntity app = new AppEntity();
        app.setDeviceId(AppUtils.getDeviceId(this));
        app.setUserAgent("com.evlemex.android.swhj.v2.7.8");
        RegisterParam param = new RegisterParam();
        param.setUser(user);
        param.setApp(app);
        Call<RegisterSuccess> call = service.register(param, captcha);
        call.enqueue(new CookieCallBack<RegisterSuccess>(context) {
            @Override
            public void onResponse(Call<RegisterSuccess> call, Response<RegisterSuccess> response) {
                super.onResponse(call, response);
                RegisterSuccess data = response.body();
                // Tokens and the username are stored only when non-empty, so a blank field in the
                // response never overwrites a stored value.
                if (data != null) {
                    if (!TextUtils.isEmpty(data.getCbtk())) {
                        PrefsUtils.putString(RegisterActivity.this.context, "cbtk", data.getCbtk());
                    }
                    if (!TextUtils.isEmpty(data.getCbtk_ali())) {
                        PrefsUtils.putString(RegisterActivity.this.context, "cbtk_ali", data.getCbtk_ali());
                    }
                    if (!TextUtils.isEmpty(username)) {
                        PrefsUtils.putString(RegisterActivity.this.context, "username", username);
                    }
                    // The registration id is synced only if one is already saved under "reg_id".
                    if (!TextUtils.isEmpty(PrefsUtils.getString(RegisterActivity.this.context, "reg_id", ""))) {
                        AppUtils.syncRegistrationId(RegisterActivity.this);
                    }
                    onLoginSuccess(username);

                    // MainActivity is opened with "start_jpush" set to true, and this screen is
                    // finished so Back does not return to it.
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    intent.putExtra("start_jpush", true);
                    startActivity(intent);
                    finish();
                }
                // Runs even when the body is null, so the form comes back if registration did not
                // go through.
                showProgress(false);
            }

            @Override
            public void onFailure(Call<RegisterSuccess> call, Throwable t) {
                showProgress(false);
                super.onFailure(call, t);
            }
        });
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
    protected void onDestroy() {
        // Cancelling here stops onTick and onFinish from touching this screen's views after it is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
