/*
 * Runs a password-free sign-in screen: the user enters a phone number, asks the server for an SMS
 * or voice code, then signs in with that code. Every field edit and button press is appended to
 * uiActions, which is sent with each code request and cleared only when the server confirms a
 * send. The server can instead reply that it needs an image captcha. That opens a dialog whose OK
 * button repeats the request with the typed characters. A successful send stores the returned
 * token, the send time and the phone in preferences, so reopening the screen within 60 seconds
 * resumes the countdown, and doLogin later sends that token with the code.
 */
package com.evlemex.android.swhj;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.dto.PhoneInfomation;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.DrawableClickableEditText;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import library.util.KeyboardUtil;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;
    private TextView rightTextView;
    Button signInButton;
    private CountDownTimer countDownTimer;
    private DrawableClickableEditText captchaInput;
    /**
     * Tag passed as the first argument of every AppUtils.createUIAction call made by this screen.
     */
    private String controllerName = "userLoginCtrl";
    private DrawableClickableEditText phoneInput;
    Button sendVerifyButton;
    private TextView agreementText0;
    private TextView agreementText1;
    private CheckBox agreementBox;
    /**
     * Screen-coordinate snapshots built by buildTouchInfo on ACTION_DOWN of the image-dialog OK
     * button and of the send-code button. Each press overwrites them, and the matching click
     * handler reads them.
     */
    private JsonObject captchaTouchData;
    private JsonObject sendTouchData;
    private LinearLayout phoneLayout;
    private LinearLayout captchaLayout;
    /**
     * Token from the last successful code send. It is also kept under SENDSMS_TOKEN in preferences
     * and reloaded in onResume, so it outlives recreation of the activity, and it goes with the
     * login request.
     */
    private String captchaToken;
    /**
     * Interaction log sent as the uiAction field of every code request. It grows until a send
     * succeeds, so the image-captcha rounds still carry the earlier entries.
     */
    ArrayList<UIAction> uiActions = new ArrayList<UIAction>();
    /**
     * Blocks overlapping code requests. It is cleared when a request starts and set again in both
     * the success and the failure callback of sendCaptchaRequest.
     */
    boolean canSendSms = true;
    /**
     * Chooses which label the send button gets when a countdown ends.
     */
    boolean voiceCaptcha = false;

    /**
     * Left empty; all setup of this screen happens in onCreateContent.
     */
    @Override
    void initData() {

    }

    @Override
    void initViews() {

    }

    @Override
    void onCreateContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_no_pwd_login);
        uiActions.add(AppUtils.createUIAction(controllerName, "", "init"));
        // CookieSyncManager has to exist before CookieManager is used on older Android releases.
        // Removing session cookies drops any session left in the WebView cookie store before a
        // fresh login.
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        rightTextView = (TextView) findViewById(R.id.rightTv);
        toolbar.setTitle("");
        titleView.setText("示例钱包");
        rightTextView.setText("已换手机号?");
        // The dimension is read in pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.public_textsize_value_14));
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ActionCallback copies the account name shown in the message to the
                // clipboard; the other button gets no callback.
                DialogUtils.showTitleDialog(mContext, "", "尊敬的用户您好，如果之前示例钱包账户手机号停用，请联系示例钱包人工客服。\n示例钱包官方微信号为：\nExampleWalletCN", "复制号码", "知道了", 0, 0, false, new ActionCallback() {
                    @Override
                    public void onAction() {
                        ClipboardManager cmb = (ClipboardManager) LoginActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText("ExampleWalletCN");
                        showToast("已复制到剪切板");
                    }
                }, null);
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sendVerifyButton = (Button) findViewById(R.id.sendVerifyMsg);
        phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);
        phoneInput = (DrawableClickableEditText) findViewById(R.id.phone);
        // Starts disabled; only a valid phone in the phone watcher or the end of a countdown turns
        // it on.
        sendVerifyButton.setEnabled(false);
        sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_off);

        signInButton = (Button) findViewById(R.id.sign_in_button);
        captchaLayout = (LinearLayout) findViewById(R.id.sms_phone_captcha_container);
        captchaInput = (DrawableClickableEditText) findViewById(R.id.sms_phone_captcha);
        //看一下上次发送验证码的时间是否大于60秒
        long lastSendTime = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0L);
        long now = System.currentTimeMillis();

        // Seconds are truncated: a send 25.7 s ago gives 25, so the countdown restarts at 60 - 25
        // = 35; a send 59.9 s ago leaves 1 second.
        if ((now - lastSendTime) / 1000 < 60) {
            String phone = PrefsUtils.getString(mContext, "REGISTER_SENDSMS_PHONE", "");
            //上次发送时间还没足够60秒
            phoneInput.setText(phone);
            startCountdown(60 - (int) ((now - lastSendTime) / 1000));
        }
        agreementBox = (CheckBox) findViewById(R.id.agreement);
        agreementText0 = (TextView) findViewById(R.id.agreement_text_0);
        agreementText0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                Bundle bundle = new Bundle();
                // Both agreement texts open the same page, built from the API host format plus a
                // fixed path.
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/static/pages/agreement.html");
                bundle.putString("web_activity_title", getString(R.string.terms_without));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        agreementText1 = (TextView) findViewById(R.id.agreement_text_1);
        agreementText1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        agreementText1.getPaint().setAntiAlias(true);//抗锯齿
        agreementText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/static/pages/agreement.html");
                bundle.putString("web_activity_title", getString(R.string.terms_without));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Returning false lets the event continue, so the click listener still fires. ACTION_DOWN
        // comes before the click, so sendTouchData is already filled when the click reads it.
        sendVerifyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendTouchData = buildTouchInfo(v, event);
                }
                return false;
            }
        });

        // Listeners are attached last, after the stored phone and countdown have been restored
        // above.
        setupListeners();
    }

    /**
     * The sign-in button is enabled only when the agreement is checked, the code has at least 4
     * characters and the phone passes AppUtils.isPhoneNumber. The same test is repeated in the
     * checkbox, code and phone listeners, so a change to any of the three re-evaluates it.
     */
    void setupListeners() {
        //注册登录按钮
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        sendVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a request is in flight is ignored. sendCaptchaRequest sets
                // the flag again when the call completes, either way.
                if (canSendSms) {
                    canSendSms = false;
                    uiActions.add(AppUtils.createUIAction(controllerName, sendTouchData != null ? sendTouchData.toString() : "", "点击发送验证码按钮"));
                    final String phone = phoneInput.getText().toString().trim();
                    // An empty image-captcha value marks a plain request. The image dialog later
                    // calls requestCaptcha again with the typed characters.
                    requestCaptcha(phone,"");
                }
            }
        });
        // Clears the code only while the field is enabled.
        captchaInput.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {

            @Override
            public void onDrawableRightClick(View view) {
                if (captchaInput.isEnabled()) {
                    captchaInput.setText("");
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞
                }
            }
        });
        agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // For example, with the box checked, code "1234" and a valid phone enable the
                    // button, while code "123" keeps it disabled.
                    if (captchaInput.getText().length() >= 4) {
                        if (AppUtils.isPhoneNumber(phoneInput.getText().toString())) {
                            signInButton.setEnabled(true);
                            signInButton.setBackgroundResource(R.drawable.btn_next_r8_able);
                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                        }
                    } else {
                        signInButton.setEnabled(false);
                        signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                    }
                } else {
                    signInButton.setEnabled(false);
                    signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                }
            }
        });
        captchaInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus the field gets the larger font and the active frame. The delete icon is
                // shown only when there is text to clear.
                if (hasFocus) {
                    AppUtils.showSoftInput(LoginActivity.this, captchaInput);
                    captchaLayout.setBackgroundResource(R.drawable.edit_form_on);
                    captchaInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.larger_text_font));
                    if (captchaLayout != null) {
                        captchaLayout.setBackgroundResource(R.drawable.edit_form_on);
                    }
                    if (captchaInput.getText().length() == 0) {

                        captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_delete, 0);
                    }
                } else {
                    captchaLayout.setBackgroundResource(R.drawable.edit_form_off);

                    captchaInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_font));
                    if (captchaLayout != null) {
                        captchaLayout.setBackgroundResource(R.drawable.edit_form_off);
                    }
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞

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
                // Each change logs the whole current code text, not just the characters typed.
                uiActions.add(AppUtils.createUIAction(controllerName, captchaInput.getText().toString(),"填写验证码"));
                if (captchaInput.getText().length() == 0) {
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞
                } else {
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_delete, 0);
                }
                // Requires a non-empty code and the checked agreement before the length and phone
                // checks.
                if (captchaInput.getText().length() != 0 && agreementBox.isChecked()) {
                    if (captchaInput.getText().length() >= 4) {
                        if (AppUtils.isPhoneNumber(phoneInput.getText().toString())) {
                            signInButton.setEnabled(true);
                            signInButton.setBackgroundResource(R.drawable.btn_next_r8_able);
                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                        }
                    } else {
                        signInButton.setEnabled(false);
                        signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                    }
                } else {
                    signInButton.setEnabled(false);
                    signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                }

            }
        });
        captchaInput.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {

            @Override
            public void onDrawableRightClick(View view) {
                captchaInput.setText("");
                captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞
            }
        });
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.showSoftInput(LoginActivity.this, phoneInput);
                    phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.larger_text_font));
                    if (phoneLayout != null) {
                        phoneLayout.setBackgroundResource(R.drawable.edit_form_on);
                    }
                    if (phoneInput.getText().length() == 0) {

                        phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_delete, 0);
                    }
                } else {
                    phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_text_font));
                    if (phoneLayout != null) {
                        phoneLayout.setBackgroundResource(R.drawable.edit_form_off);
                    }
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞

                }
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change logs the whole current phone text.
                uiActions.add(AppUtils.createUIAction(controllerName, phoneInput.getText().toString(),"填写手机号"));
                // An empty field only hides the delete icon; the send button keeps whatever state
                // it had.
                if (phoneInput.getText().length() > 0) {
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_delete, 0);
                    // The send button follows phone validity on each edit. During a countdown the
                    // field is disabled, so the user cannot edit it.
                    if (AppUtils.isPhoneNumber(phoneInput.getText().toString())) {
                        sendVerifyButton.setEnabled(true);
                        sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_on);
                    } else {
                        sendVerifyButton.setEnabled(false);
                        sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_off);
                    }
                } else {
                    phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞
                }

                if (captchaInput.getText().length() != 0 && agreementBox.isChecked()) {
                    if (captchaInput.getText().length() >= 4) {
                        if (AppUtils.isPhoneNumber(phoneInput.getText().toString())) {
                            signInButton.setEnabled(true);
                            signInButton.setBackgroundResource(R.drawable.btn_next_r8_able);
                        } else {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                        }
                    } else {
                        signInButton.setEnabled(false);
                        signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                    }
                } else {
                    signInButton.setEnabled(false);
                    // This branch also removes the delete icon from the code field.
                    captchaInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞
                    signInButton.setBackgroundResource(R.drawable.btn_next_r8);
                }
            }
        });
        phoneInput.setDrawableRightListener(new DrawableClickableEditText.OnDrawableRightClickListener() {

            @Override
            public void onDrawableRightClick(View view) {
                phoneInput.setText("");
                phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//清空删除按妞
            }
        });
    }

    /**
     * Single entry point for code requests, shared by the send button and the image-captcha
     * dialog's OK button.
     */
    private void requestCaptcha(String phone,String imgCaptcha){
        sendCaptchaRequest(phone,imgCaptcha);
    }

    /**
     * Locks the phone field and the send button for the given number of seconds. onFinish unlocks
     * both and restores the button label.
     */
    private void startCountdown(int seconds) {
        phoneInput.setEnabled(false);
        sendVerifyButton.setEnabled(false);
        sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_off);
        // The total is in milliseconds with a 1 s tick. onTick shows whole seconds left,
        // truncated: 35000 ms shows 35 and 33999 ms shows 33.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendVerifyButton.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }

            @Override
            public void onFinish() {
                phoneInput.setEnabled(true);
                if (voiceCaptcha) {
                    sendVerifyButton.setText(getString(R.string.send_verify_voice));
                } else {
                    sendVerifyButton.setText(getString(R.string.send_verify_msg));
                }
                sendVerifyButton.setEnabled(true);
                sendVerifyButton.setBackgroundResource(R.drawable.sms_captcha_on);
            }
        };
        countDownTimer.start();
    }

    /**
     * Posts the phone, device info, the accumulated uiActions, the image captcha and event "login"
     * to sendCaptcha. A progress dialog is shown until the call ends.
     */
    private void sendCaptchaRequest(final String phone,String picCaptcha) {
        DialogUtils.showProgress(this,"获取中...");
        ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        PhoneInfomation info = AppUtils.getPhoneInfo(mContext);
        // The push registration id is cleared from the device info before it is sent.
        info.setPushRegId(null);
        params.put("device", info);
        params.put("uiAction", uiActions);
        params.put("picCaptcha",picCaptcha);
        params.put("event", "login");
        Call<Map<String, Object>> send = service.sendCaptcha(params);
        send.enqueue(new CookieCallBack<Map<String, Object>>(mContext) {

            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                super.onResponse(call, response);
                DialogUtils.dismissProgress();
                // Taps are allowed again as soon as any response arrives, whatever it contains.
                canSendSms = true;
                Map<String, Object> results = response.body();
                if (results != null) {
                    Boolean needImageCaptcha = (Boolean) results.get("needImageCaptcha");
                    // When the server asks for an image captcha, no token is saved, no countdown
                    // starts and uiActions is kept. The dialog's retry therefore carries the full
                    // history plus the dialog's own entries.
                    if (needImageCaptcha != null && needImageCaptcha) {
                        String msg = (String) results.get("msg");
                        showImageCaptchaDialog(LoginActivity.this.mContext, msg);
                    } else {
                        //验证码发送成功
                        String captchaType = (String) results.get("captchaType");
                        // captchaType only chooses the feedback shown. Any other value still falls
                        // through to saving the token and starting the countdown.
                        if (captchaType != null && captchaType.equals("sms")) {
                            //短信验证码已经发送
                            showToast("短信验证码发送成功");
                            KeyboardUtil.showKeyboard(LoginActivity.this.mContext, captchaInput);
                        } else if (captchaType != null && captchaType.equals("voice")) {
                            DialogUtils.showMessageDialog(LoginActivity.this.mContext,"语音验证码发送成功,请注意接听电话","确定","",0,0,false,null,null);
                        }
                        // Cleared only here, after a confirmed send.
                        uiActions.clear();
                        captchaToken = (String) results.get("captchaToken");
                        // These three values let onCreateContent refill the phone and resume the
                        // countdown, and let onResume reload the token, if the screen reopens
                        // within 60 seconds.
                        PrefsUtils.putString(LoginActivity.this.mContext, "SENDSMS_TOKEN", captchaToken);
                        PrefsUtils.putLong(LoginActivity.this.mContext, "SENDSMS_TIME", System.currentTimeMillis());
                        PrefsUtils.putString(LoginActivity.this.mContext, "REGISTER_SENDSMS_PHONE", phone);
                        startCountdown(60);
                    }
                } else {
                    //验证码发送失败
                    showToast("验证码发送失败,重试就好了");
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable throwable) {
                // Reset before delegating, so the button works again after a network failure. This
                // callback shows no toast of its own.
                canSendSms = true;
                super.onFailure(call, throwable);
                DialogUtils.dismissProgress();
            }
        });
    }


    /**
     * Checks, in order, the network, the phone and a code of at least 4 characters after trimming.
     * It stops with a dialog or toast at the first failure, and only then calls doLogin.
     */
    private void login() {
        //检查网络是否打开
        if (!AppUtils.isNetworkAvailable(mContext)) {
            //network error message
            DialogUtils.showMessageDialog(mContext,"网络不可用","确定","",0,0,false,null,null);
            return;
        }
        //check phoneInput
        final String phoneStr = phoneInput.getText().toString().trim();
        final String verifyCodeStr = captchaInput.getText().toString().trim();

        if (TextUtils.isEmpty(phoneStr) || !AppUtils.isPhoneNumber(phoneStr)) {
            showToast("请输入正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(verifyCodeStr) || verifyCodeStr.length() < 4) {
            showToast("请输入正确的验证码");
            return;
        }

        doLogin();
    }

    private void setLoading(boolean loading) {
        if (loading) {
            //show loading
            DialogUtils.showProgress(this,"登录中...");
        } else {
            DialogUtils.dismissProgress();
        }
    }

    /**
     * Sends username, code, captchaToken, device id and a token from FMAgent.onEvent to
     * loginWithCaptcha. captchaToken is the one from the last successful send, or the one onResume
     * loaded from preferences.
     */
    private void doLogin() {
        setLoading(true);
        ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        Map<String, String> params = new HashMap<>();
        params.put("username", phoneInput.getText().toString().trim());
        params.put("captcha", captchaInput.getText().toString().trim());
        params.put("captchaToken", captchaToken);
        params.put("deviceId", AppUtils.getDeviceId(this));
        // Any exception here only leaves fraudMetrixToken out of the request; login still
        // proceeds.
        try {
        	params.put("fraudMetrixToken", FMAgent.onEvent(mContext));
        } catch (Exception e) {
        }
        Call<Map<String, String>> loginCall = service.loginWithCaptcha(params);
        loginCall.enqueue(new CookieCallBack<Map<String, String>>(mContext) {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                super.onResponse(call, response);
                setLoading(false);
                Map<String, String> body = response.body();


                // A null body leaves the user on this screen, with only the progress dialog
                // dismissed.
                if (body != null) {
                    AppUtils.hideSoftInput(LoginActivity.this.mContext,phoneInput);
                    // cbtk is stored only when the body carries a non-empty value, so an earlier
                    // value is kept otherwise.
                    String cbtk = body.get("cbtk");
                    if (!TextUtils.isEmpty(cbtk)) {
                        PrefsUtils.putString(LoginActivity.this.mContext, "cbtk", cbtk);
                    }

                    String lastLoginMsg = body.get("lastLoginMsg");
                    if (!TextUtils.isEmpty(lastLoginMsg)) {
                        Toast.makeText(LoginActivity.this, lastLoginMsg, Toast.LENGTH_LONG).show();
                    }

                    String user = body.get("user");
                    if (!TextUtils.isEmpty(user)) {
                        PrefsUtils.putString(LoginActivity.this.mContext, "username", user);
                        // Sets a username cookie on the URL built from the API host and that
                        // route, taking the value just saved in preferences.
                        AppUtils.setCookie(LoginActivity.this.mContext, String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                                AppUtils.buildPath("#/cert/tele/none", LoginActivity.this.mContext), "username=" + PrefsUtils.getString(LoginActivity.this.mContext, "username", ""));
                        //同步活体验证失败次数
                        EvleMexDbManager manager = new EvleMexDbManager(LoginActivity.this.mContext);
                        // Copies this user's locally stored face-check failure count and time into
                        // preferences. An empty map leaves the earlier preference values
                        // unchanged.
                        Map<String, Long> maps = manager.queryFailedTime(user);
                        if (maps.size() > 0) {
                            PrefsUtils.putInt(LoginActivity.this.mContext, "face_failed_times", maps.get("times").intValue());
                            PrefsUtils.putLong(LoginActivity.this.mContext, "face_failed_twice_time", maps.get("time").longValue());
                        }
                        // The database is closed right after the single query.
                        manager.closeDB();
                    }
                    AppUtils.refreshLoginState(LoginActivity.this.mContext);

                    // onLogin is called even when the body had no user entry.
                    onLogin(user);
                    Intent main = new Intent(LoginActivity.this.mContext, MainActivity.class);
                    main.putExtra("open_main_first_tab", true); // 登录后进入首页
                    main.putExtra("start_jpush", true);
                    // CLEAR_TOP plus the two extras brings up MainActivity on its first tab, and
                    // finish removes this screen from the back stack.
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable throwable) {
                super.onFailure(call, throwable);
                setLoading(false);
            }
        });
    }

    /**
     * Button position comes from getLocationOnScreen and the touch from getRawX/getRawY, both
     * screen coordinates, so the offset inside the button is their difference. For example, a
     * 300x120 button at (100, 800) touched at (250, 860) gives an offset of (150, 60), its centre.
     * The result has the form {touch:{x,y}, button:{x,y,width,height}}.
     */
    public JsonObject buildTouchInfo(View button, MotionEvent motionEvent) {
        // 获取手指点击位置
        // 获得View相对屏幕的坐标，即以屏幕左上角为原点
        int[] location = new int[2];
        button.getLocationOnScreen(location);
        JsonObject obj = new JsonObject();
        JsonObject touchInfo = new JsonObject();
        JsonObject btnInfo = new JsonObject();
        btnInfo.addProperty("x", location[0]);
        btnInfo.addProperty("y", location[1]);
        btnInfo.addProperty("width", button.getWidth());
        btnInfo.addProperty("height", button.getHeight());
        touchInfo.addProperty("x", motionEvent.getRawX());
        touchInfo.addProperty("y", motionEvent.getRawY());
        obj.add("touch", touchInfo);
        obj.add("button", btnInfo);
        return obj;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreateContent and on every return to the screen. It reloads the token saved
        // by a send, so a code sent before the activity was recreated can still be used.
        captchaToken = PrefsUtils.getString(mContext, "SENDSMS_TOKEN", "");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its callbacks from touching views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating items; the toolbar's up arrow is handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreateContent closes the screen; other items go only to
            // the superclass.
            case android.R.id.home: //返回键
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog with an optional server hint, an image captcha for the current phone and an
     * input field. OK sends a new code request carrying the typed characters. Tapping the image or
     * the hint reloads the picture.
     */
    public void showImageCaptchaDialog(Context context, String msg) {
        final Dialog dialog = new Dialog(context, R.style.EvleMexDialog);
        dialog.setContentView(R.layout.dialog_input_layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        View root = dialog.findViewById(R.id.root);
        ViewGroup.LayoutParams rootParams = root.getLayoutParams();
        // The dialog is five sixths of the screen width in integer math; for example, 1080 px
        // gives 900 px.
        rootParams.width = AppConfig.screenWidth * 5 / 6;
        root.setLayoutParams(rootParams);

        final EditText captchaEdit = (EditText) dialog.findViewById(R.id.captcha);
        final ImageView captchaImage = (ImageView) dialog.findViewById(R.id.imageCaptcha);
        if(!TextUtils.isEmpty(msg)){
            TextView tipTv = (TextView) dialog.findViewById(R.id.tipTv);
            tipTv.setText(msg);
        }
        TextView captchaHint = (TextView) dialog.findViewById(R.id.captchaHint);
        // Loads at once; loadCaptchaImage stops with a toast if the phone is not valid.
        loadCaptchaImage(captchaImage, phoneInput.getText().toString().trim());
        Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String captcha = captchaEdit.getText().toString().trim();
                // Same minimum of 4 characters as the SMS code.
                if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
                    showToast("请填写正确的验证码");
                    return;
                }
                // captchaTouchData is filled on ACTION_DOWN by the touch listener below, which
                // runs before this click; a click without a touch (key, accessibility) leaves it null.
                uiActions.add(AppUtils.createUIAction(controllerName, captchaTouchData != null ? captchaTouchData.toString() : "","点击图片验证码弹框确定按钮"));
                requestCaptcha(phoneInput.getText().toString().trim(), captcha);
                // The dialog closes after the request starts. A new dialog opens if the server
                // asks for an image captcha again.
                dialog.dismiss();
            }
        });
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    captchaTouchData = buildTouchInfo(v, event);
                }
                return false;
            }
        });

        captchaHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each refresh is logged, and the log goes with the next code request.
                uiActions.add(AppUtils.createUIAction(controllerName, "","刷新图片验证码"));
                loadCaptchaImage(captchaImage, phoneInput.getText().toString().trim());
            }
        });
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiActions.add(AppUtils.createUIAction(controllerName, "","刷新图片验证码"));
                loadCaptchaImage(captchaImage, phoneInput.getText().toString().trim());
            }
        });
        captchaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                uiActions.add(AppUtils.createUIAction(controllerName, captchaEdit.getText().toString(),"填写图片验证码"));
            }
        });
        dialog.show();
    }

    /**
     * Checks the phone, shows a progress dialog, then downloads the picture on a new thread and
     * passes the result to a Handler for display.
     */
    void loadCaptchaImage(final ImageView imageView, final String phoneStr) {
        if (!AppUtils.isPhoneNumber(phoneStr)) {
            showToast("请输入正确的手机号");
            return;
        }
        DialogUtils.showProgress(mContext,"获取中...");
        // The Handler is created on the calling thread, the main thread here, so handleMessage
        // updates the ImageView there. A null bitmap means the load failed. Both branches dismiss
        // the progress dialog.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    imageView.setImageDrawable(new BitmapDrawable((Bitmap) msg.obj));
                } else {
                    showToast("图形验证码获取失败");
                }
                DialogUtils.dismissProgress();
            }
        };
        // 在后台线程下载图形验证码，再交给主线程显示
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();

                // The picture URL carries the phone as a query parameter. Whatever loadBitmap
                // returns, null included, is posted back to the Handler.
                msg.obj = AppUtils.loadBitmap(String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/rest/captcha/picture?phone=" + phoneStr, true);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
