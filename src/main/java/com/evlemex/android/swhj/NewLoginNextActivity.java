/*
 * Second login step: takes the phone from the "phone" extra, collects a password and, when the
 * server asks for it, an image captcha, then posts the login through Retrofit. submitLogin
 * validates the input and shows a progress dialog. login then picks the request with or without a
 * captcha by whether passwordLayout is visible, and the callbacks hand off to onLoginSuccess or
 * onLoginError. A 401 whose body flags a needed captcha makes passwordLayout visible, and
 * fetchCaptcha loads the captcha image on a worker thread through handler. onLoginSuccess stores
 * the session data in preferences and opens MainActivity.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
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
import com.evlemex.android.swhj.dto.CommonResponse;
import com.evlemex.android.swhj.dto.Login401Response;
import com.evlemex.android.swhj.dto.LoginParam;
import com.evlemex.android.swhj.dto.LoginSuccess;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.DrawableClickableEditText;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class NewLoginNextActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;
    DrawableClickableEditText passwordInput;
    DrawableClickableEditText captchaInput;
    CheckBox agreeCheckBox;
    LinearLayout captchaLayout;
    LinearLayout passwordLayout;
    Button loginButton;
    private TextView forgotPasswordText;
    private TextView captchaHintText;
    ImageView captchaImage;
    View divider;

    /**
     * Read once from the intent. It is null if the previous screen passed no "phone" extra, and it
     * is forwarded as is to the login request and to the reset-password screen.
     */
    String phone;

    /**
     * Set in onDestroy and checked by handler, so a captcha URL that arrives after destruction is
     * not loaded into captchaImage.
     */
    private boolean destroyed;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_new_login_next);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbarTitle);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.app_name));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phone = getIntent().getStringExtra("phone");


        divider = findViewById(R.id.divider);
        agreeCheckBox = (CheckBox) findViewById(R.id.agreeCheckBox);
        passwordInput = (DrawableClickableEditText) findViewById(R.id.passwordInput);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only editor action id 6 hides the keyboard and, if the agreement box is checked,
                // submits. Returning false leaves the event unconsumed so the default editor
                // handling still runs.
                switch (actionId){
                    case 6:
                        ApiUtils.hideKeyboard(NewLoginNextActivity.this, passwordInput);
                        if (agreeCheckBox.isChecked()){
                            submitLogin();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    passwordInput.setClearIcon();
                else
                    passwordInput.setClearIconInvisible();
            }
        });
        passwordInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                passwordInput.setText("");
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

            }
        });
        // loginButton is looked up further down and this listener reads the field only when it
        // fires, so that lookup must stay in initView. Checking the box enables login, and
        // unchecking it disables login, whatever the other fields hold.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    loginButton.setBackgroundResource(R.drawable.loandetail_application_bg);
                    loginButton.setEnabled(true);
                }else {
                    loginButton.setBackgroundResource(R.drawable.loandetail_disabled_bg);
                    loginButton.setEnabled(false);
                }
            }
        });
        captchaLayout = (LinearLayout) findViewById(R.id.captchaLayout);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitLogin();
                    }
                }
        );
        forgotPasswordText = (TextView) findViewById(R.id.forgotPasswordText);
        // setFlags replaces every flag already on the paint, including anti-aliasing, which is why
        // anti-aliasing is switched back on right after the underline is set.
        TextPaint tp = forgotPasswordText.getPaint();
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tp.setAntiAlias(true);
        forgotPasswordText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the same phone on under the same "phone" key.
                        startActivity(new Intent(NewLoginNextActivity.this, ResetPwdActivity.class).putExtra("phone",phone));
                    }
                }
        );
        passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);
        captchaImage = (ImageView) findViewById(R.id.captchaImage);
        captchaImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // on captcha image clicked, refresh captcha
                        fetchCaptcha();
                    }
                }
        );
        captchaInput = (DrawableClickableEditText) findViewById(R.id.captchaInput);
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A typed captcha turns login back on once the agreement is checked.
                boolean ready = agreeCheckBox.isChecked() && editable.length() > 0;
                loginButton.setBackgroundResource(ready ? R.drawable.loandetail_application_bg : R.drawable.loandetail_disabled_bg);
                loginButton.setEnabled(ready);
            }
        });
        captchaHintText = (TextView) findViewById(R.id.captchaHintText);
        captchaHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Revealing the captcha row disables login until a captcha is typed with the
                // agreement checked, or agreeCheckBox is checked again.
                loginButton.setBackgroundResource(R.drawable.loandetail_disabled_bg);
                loginButton.setEnabled(false);
                captchaLayout.setVisibility(View.VISIBLE);
                captchaHintText.setVisibility(View.GONE);
            }

        });

    }

    @Override
    void initData() {

    }

    @Override
    void initListener() {

    }

    /**
     * Created as a field while the activity is constructed on the main thread, so messages from
     * the fetchCaptcha worker are handled there and Glide loads into captchaImage from the UI
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && !destroyed) {
                // A what 2 message (empty server reply) and a what 1 message without a URL are
                // both ignored. The null test comes first because null + "" would yield the
                // non-empty string "null".
                if (msg.obj != null && !TextUtils.isEmpty(msg.obj + "")) {
                    Glide.with(NewLoginNextActivity.this).load(msg.obj + "").centerCrop().crossFade().into(captchaImage);
                }
            }
        }
    };

    /**
     * Fetches a new captcha URL on a new thread each call. The result reaches the UI only through
     * handler, and any exception is printed without notifying the user.
     */
    final void fetchCaptcha() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // httpPost returns the reply synchronously, so this call must stay on the
                    // worker thread.
                    String result = ApiUtils.httpPost(ApiUtils.getBaseUrl() + ApiUtils.getPath("#/user/captcha/create", NewLoginNextActivity.this), "");
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jo = new JSONObject(result);
                        Message m = new Message();
                        m.what = 1;
                        // getString throws JSONException when captcha_url is missing. That
                        // exception is caught below, so no message is sent and the old image
                        // stays.
                        if (jo != null && !TextUtils.isEmpty(jo.getString("captcha_url")))
                            m.obj = jo.getString("captcha_url");
                        handler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = 2;
                        m.obj = "";
                        handler.sendMessage(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        thread.start();
    }

    //预备登录
    final void submitLogin() {
        // Validation order: password first, then the captcha only when passwordLayout is showing.
        // Each failure toasts and returns before the loading dialog appears.
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }

        // passwordLayout becomes visible in onLoginError after a 401 that requires a captcha. From
        // then on a non-empty captcha that passes ApiUtils.isValidCaptcha is required.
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

        // Shown before the asynchronous call. Both onLoginSuccess and onLoginError end by
        // dismissing it.
        showLoading(true);

        login(phone, password);
    }

    /**
     * Shows or dismisses the shared progress dialog through DialogUtils with a fixed message.
     */
    private void showLoading(boolean isLoading) {

        if (isLoading) {
            DialogUtils.showProgressDialog(this, "登录中...");
        } else {
            DialogUtils.dismissProgressDialog();
        }
    }

    // new login request
    private void login(String username, String password) {
        // A new service is built on each attempt from AppConfig's URL format and host.
        ApiService apiService = ApiUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost));

        LoginParam loginParam = new LoginParam();
        loginParam.setUsername(username);
        loginParam.setPassword(password);
        loginParam.setDeviceId(ApiUtils.getDeviceId(this));
        loginParam.setUserAgent("com.evlemex.android.swhj.v2.2.1");

        // Any exception from the token call is swallowed, so the login goes ahead with the token
        // simply not set.
        try {
            loginParam.setFraudMetrixToken(cn.fraudmetrix.android.a_2.a());
        } catch (Exception e){
            // do nothing
        }
        Call<LoginSuccess> call;

        // Uses the same visibility test as submitLogin, so the request with the captcha header
        // argument is sent exactly when the captcha was validated.
        if (passwordLayout != null && passwordLayout.getVisibility() == View.VISIBLE) {
            call = apiService.login(loginParam, TextUtils.isEmpty(captchaInput.getText().toString()) ? "" : captchaInput.getText().toString());
            call.enqueue(new LoginCallback(context));
        } else {
            call = apiService.login(loginParam);
            call.enqueue(new EmptyLoginCallback(context));
        }
    }


    /**
     * Handles the captcha-free request. A 2xx goes to onLoginSuccess with the body, a non-2xx goes
     * to onLoginError with the response so its error body can be read, and a transport failure
     * goes to onLoginError with null.
     */
    class EmptyLoginCallback extends PromptExceptionCallback<LoginSuccess> {

        EmptyLoginCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponse(Call<LoginSuccess> call, Response<LoginSuccess> response) {
            if (response.isSuccessful()) {
                onLoginSuccess(response.body());
            } else {
                onLoginError(response);
            }
        }

        @Override
        public void onFailure(Call<LoginSuccess> call, Throwable throwable) {
            onLoginError(null);
        }
    }

    /**
     * Routes responses the same way as EmptyLoginCallback, for requests that carry a captcha.
     */
    class LoginCallback extends PromptExceptionCallback<LoginSuccess> {

        LoginCallback(Context context) {
            super(context);
        }

        @Override
        public void onResponse(Call<LoginSuccess> call, Response<LoginSuccess> response) {
            if (response.isSuccessful()) {
                onLoginSuccess(response.body());
            } else {
                onLoginError(response);
            }
        }

        @Override
        public void onFailure(Call<LoginSuccess> call, Throwable throwable) {
            onLoginError(null);
        }
    }

    /**
     * A null body only shows login_error. Otherwise it saves tokens and user fields, syncs the
     * push id, records the username through saveUsername and opens MainActivity. The dialog is
     * dismissed on both paths at the end.
     */
    private void onLoginSuccess(LoginSuccess loginSuccess) {
        if (loginSuccess != null) {
            ApiUtils.hideKeyboard(this, passwordInput);
            // Each value is stored only when non-empty, so an empty field in the reply leaves any
            // earlier preference value in place.
            if (!TextUtils.isEmpty(loginSuccess.getCbtk())) {
                Log.d("", "getcbtk ====> received");
                PrefsUtils.put(context, "cbtk", loginSuccess.getCbtk());
            }

            if (!TextUtils.isEmpty(loginSuccess.getCbtk_ali())) {
                PrefsUtils.put(context, "cbtk_ali", loginSuccess.getCbtk_ali());
            }

            if (!TextUtils.isEmpty(loginSuccess.getUser().getUsername())) {
                PrefsUtils.put(context, "username", loginSuccess.getUser().getUsername());
                // Posts the username read back from preferences, which was written on the line
                // just above.
                ApiUtils.postRequest(context, String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.getPath("#/user/teleCredit/none", context), "username=" + PrefsUtils.get(context, "username", ""));

                EvleMexDbManager evleMexDbManager = new EvleMexDbManager(this);
                // When the map has entries, "times" is stored as an int and "time" as a long under
                // the face_failed_ keys. An empty map leaves those preferences untouched.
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
            // The push id is uploaded only when a reg_id preference is already non-empty.
            if(!TextUtils.isEmpty(PrefsUtils.get(context,"reg_id",""))){
                ApiUtils.uploadPushId(NewLoginNextActivity.this);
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

        showLoading(false);
    }

    /**
     * response is null only for transport failures from onFailure. In that case the whole block is
     * skipped and only the final dismiss runs, with no toast.
     */
    private void onLoginError(Response<LoginSuccess> response) {
        if (response != null) {
            showLoading(false);

            String msg = "";

            // A visible passwordLayout means this failed attempt carried a captcha, so a new image
            // is fetched for the retry.
            if (passwordLayout.getVisibility() == View.VISIBLE && captchaImage != null) {
                fetchCaptcha();
            }

            // 401: the error body is parsed as Login401Response to learn whether a captcha is now
            // needed and which message to show.
            if (response != null && response.code() == 401) {
                try {
                    Gson gson = new Gson();
                    String s = ApiUtils.readStream(response.errorBody().byteStream());
                    Login401Response login401Response = gson.fromJson(s, Login401Response.class);
                    // needCaptcha is compared case-insensitively, so "true", "TRUE" and "True" all
                    // match. This fetch runs only when the layout was still hidden, so together
                    // with the fetch above, each 401 that requires a captcha triggers exactly one
                    // fetch.
                    if (!TextUtils.isEmpty(login401Response.getNeedCaptcha()) && "TRUE".equals(login401Response.getNeedCaptcha().toUpperCase())) {
                        if (passwordLayout.getVisibility() != View.VISIBLE) {
                            fetchCaptcha();
                        }

                        captchaHintText.setVisibility(View.VISIBLE);

                        passwordLayout.setVisibility(View.VISIBLE);
                        // Only the background is switched here. loginButton's enabled state is
                        // left as it was.
                        loginButton.setBackgroundResource(R.drawable.loandetail_disabled_bg);
                    }
                    if (!TextUtils.isEmpty(login401Response.getMsg())) {
                        msg = login401Response.getMsg();
                    }
                } catch (Exception e) {
                    // A missing or non-JSON error body ends here. msg stays empty, so the generic
                    // login_error toast is shown.
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(msg)) {
                    showToast(msg);
                } else {
                    showToast(getString(R.string.login_error));
                }
            } else if (response != null) {
                // Other error codes: the body's msg is shown when present, otherwise login_error.
                // No captcha state changes on this path.
                try {
                    Gson gson = new Gson();
                    String s = ApiUtils.readStream(response.errorBody().byteStream());
                    CommonResponse commonResponse = gson.fromJson(s, CommonResponse.class);
                    if (commonResponse != null && !TextUtils.isEmpty(commonResponse.getMsg())) {
                        msg = commonResponse.getMsg();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(msg)) {
                    showToast(msg);
                } else {
                    showToast(getString(R.string.login_error));
                }
            } else {
                showToast(getString(R.string.login_error));
            }
        }
        showLoading(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added. Returning true still lets the empty menu be displayed.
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

    @Override
    protected void onDestroy() {
        // The flag is set before the queue is cleared. Removal drops only the messages queued now,
        // and the flag covers a message the worker thread posts afterwards.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
