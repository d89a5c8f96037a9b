/*
 * Runs the password-reset screen for the phone number passed in the launching intent. The user
 * enters a verification code and a new password, and the screen asks the server to send codes and
 * to confirm the reset. On entry it reads the stored time of the last successful code request. It
 * then either sends a code at once or resumes the resend countdown, so reopening within 60 seconds
 * does not send again. sendVerifyCode picks text or voice delivery from the shared sendCount, and
 * each successful send stores the time and calls startCountdown. A confirmed reset opens the login
 * screen, broadcasts the success and closes this one.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.CookieCallBack;
import com.evlemex.android.swhj.dto.MessageInfo;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.utils.TipsUtils;
import com.evlemex.android.swhj.view.DrawableClickableEditText;

import retrofit2.Call;
import retrofit2.Response;

public class ResetPwdActivity extends UmengActivity {

    private Toolbar toolbar;
    private TextView titleView;
    DrawableClickableEditText verifyCodeInput;
    DrawableClickableEditText newPwdInput;
    Button getCodeButton;
    Button submitButton;
    /**
     * Phone number taken from the launching intent's "phone" extra and passed unchanged to every
     * send and to the reset call.
     */
    String phone;
    View contentView;
    CountDownTimer countDownTimer;
    CheckBox showPwdCheckBox;
    /**
     * Counts text-code requests that got any server response, since it is raised before the body
     * is checked. Being static, it keeps its value across instances of this screen within the
     * process. Once it reaches 3, sendVerifyCode switches to voice codes.
     */
    public static int sendCount = 0;

    @Override
    void initActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reset_pwd);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        // The toolbar's own title is blanked so the separate title view is the only title shown.
        toolbar.setTitle("");
        titleView.setText("重置密码");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getCodeButton = (Button)findViewById(R.id.get_code_button);
        submitButton = (Button)findViewById(R.id.reset_button);
        // getStringExtra yields null when the launching intent carries no "phone" extra.
        phone = getIntent().getStringExtra("phone");
        contentView = findViewById(R.id.content_layout);
        showPwdCheckBox = (CheckBox)findViewById(R.id.show_pwd_check);
        // Initial backgrounds: startCountdown switches the code button to the pressed look while
        // locked, and onFinish restores this normal one.
        submitButton.setBackgroundResource(R.drawable.corner_bright_red_but_enable);
        getCodeButton.setBackgroundResource(R.drawable.bright_red_normal);

        newPwdInput = (DrawableClickableEditText)findViewById(R.id.check_pwd_input);
        // Tapping the right-hand drawable clears whichever of the two inputs has focus: the
        // password field if it is focused, otherwise the code field. The same handler is installed
        // on verifyCodeInput below, so either icon behaves alike.
        newPwdInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                ViewGroup v = (ViewGroup) contentView;
                View  pwd = v.findViewById(R.id.check_pwd_input);
                if(pwd.hasFocus()){
                    newPwdInput.setText("");
                }
                else{
                    verifyCodeInput.setText("");
                }

            }
        });

        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        newPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the field holds text, so an empty field never
                // offers a clear action.
                if(s.toString().equals("")){
                    newPwdInput.setDrawableRightVisible(false);
                }
                else{
                    newPwdInput.setDrawableRightVisible(true);
                }
            }
        });

        // Gaining focus shows the icon only if there is text, and losing focus always hides it, so
        // only the focused field can show its icon.
        newPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if(newPwdInput.getText().toString().equals("")){
                        newPwdInput.setDrawableRightVisible(false);
                    }
                    else{
                        newPwdInput.setDrawableRightVisible(true);
                    }
                } else {
                    newPwdInput.setDrawableRightVisible(false);
                }
            }
        });

        showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // The cursor is put after the last character after each switch between the
                    // visible and hidden password types. Example: with "abc123" the selection is
                    // set to 6.
                    newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    newPwdInput.setSelection(newPwdInput.getText().toString().length());
                }
                else{
                    newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPwdInput.setSelection(newPwdInput.getText().toString().length());
                }
            }
        });

        // Assigned after the password field's listeners are created. Those listeners read this
        // field only when they fire, which happens after initActivity has returned.
        verifyCodeInput = (DrawableClickableEditText)findViewById(R.id.sms_code_input);
        verifyCodeInput.setDrawableRightListener(new DrawableClickableEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                ViewGroup v = (ViewGroup) contentView;
                View  pwd = v.findViewById(R.id.check_pwd_input);
                if(pwd.hasFocus()){
                    newPwdInput.setText("");
                }
                else{
                    verifyCodeInput.setText("");
                }
            }
        });

        verifyCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if(verifyCodeInput.getText().toString().equals("")){
                        verifyCodeInput.setDrawableRightVisible(false);
                    }
                    else{
                        verifyCodeInput.setDrawableRightVisible(true);
                    }
                } else {
                    verifyCodeInput.setDrawableRightVisible(false);
                }
            }
        });

        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals("")){
                    verifyCodeInput.setDrawableRightVisible(false);
                }
                else{
                    verifyCodeInput.setDrawableRightVisible(true);
                }
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap goes through sendVerifyCode, which chooses text or voice from
                // sendCount.
                sendVerifyCode(phone);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: empty password, password shorter than 6, empty code,
                // code shorter than 4. The first failure shows a tip and stops the submit.
                String verifyCode = verifyCodeInput.getText().toString();
                String newPwd = newPwdInput.getText().toString();
                if(newPwd.equals("")){
                    TipsUtils.showTopTipsinView(contentView,"登陆密码不能为空！");
                    return;
                }


                // Example: "abc12" has length 5 and shows the length tip, while "abc123" passes on
                // to the code checks.
                if(newPwd.length()<6){
                    TipsUtils.showTopTipsinView(contentView,"请设置长度为6-20位的密码");
                    return;
                }
                // Closes any tip left by an earlier failed password check once the password
                // passes.
                TipsUtils.closeTips(false);

                if(verifyCode.equals("")){
                    TipsUtils.showTopTipsinView(contentView,"请输入验证码");
                    return;
                }
                if(verifyCode.length()<4){
                    TipsUtils.showTopTipsinView(contentView,"验证码格式不正确");
                    return;
                }
                TipsUtils.closeTips(false);

                // The button stays disabled until the call returns, so one tap sends one reset
                // request. Both callbacks enable it again.
                submitButton.setEnabled(false);
                // A service is built for each request from the configured URL format and host.
                ApiService apiService = ApiUtils.createService(String.format(AppConfig.urlFormat,AppConfig.apiHost));
                // CookieCallBack's onResponse stores the response cookies, so each override here
                // calls super first.
                apiService.confirmReset(verifyCode,phone,newPwd).enqueue(new CookieCallBack<MessageInfo>(ResetPwdActivity.this){
                    @Override
                    public void onResponse(Call<MessageInfo> call, Response<MessageInfo> response) {
                        super.onResponse(call, response);
                        submitButton.setEnabled(true);
                        MessageInfo info = response.body();
                        // With no parsed body, as Retrofit gives for a non-2xx reply, the button
                        // is only enabled again and no tip is shown.
                        if(info==null){
                            return;
                        }
                        // A status of 200 in the body means success. The tip shows for 1000 ms,
                        // and after the same 1000 ms the login screen opens.
                        if(info.status==200){
                            TipsUtils.showTopTipsinView(contentView,"密码重置成功！请重新登陆",1000);
                            // The Handler binds to the main thread's looper, which is where
                            // Retrofit delivers these callbacks on Android.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //进入登录页面
                                    Intent intent = new Intent(ResetPwdActivity.this,NoPwdLoginActivity.class);
                                    // After starting the login screen, a "reset_pwd_success"
                                    // broadcast goes out and this screen finishes, in that order.
                                    startActivity(intent);
                                    sendBroadcast(new Intent("reset_pwd_success"));
                                    finish();
                                }
                            }, 1000);
                        }
                        else if(info.status==400){
                            // Status 400 shows the server's own message for 3000 ms. Any other
                            // status shows nothing.
                            TipsUtils.showTopTipsinView(contentView,info.message,3000);
                        }

                    }

                    @Override
                    public void onFailure(Call<MessageInfo> call, Throwable t) {
                        super.onFailure(call, t);
                        submitButton.setEnabled(true);
                    }
                });

            }
        });

        // The code field gets focus first, because a code is sent, or still pending, as soon as
        // the screen opens.
        verifyCodeInput.requestFocus();
        // The stored time of the last successful send defaults to 0 when none was stored, which
        // makes the elapsed seconds very large and forces a send.
        long sendTime = PrefsUtils.getLong(context,"REGISTER_RESETPWD_TIME",0L);
        long nowTime = System.currentTimeMillis();
        long time = (nowTime - sendTime)/1000;
        // Example: a send 25 s ago gives time = 25, so the countdown resumes at 35. At 60 s or
        // more, a new code is requested immediately.
        if (time>=60){
            //对刚进入页面有效期内的判断
            sendVerifyCode(phone);
        }
        else{
            startCountdown(60-(int)time);
        }

    }

    /**
     * Left empty, because initActivity already binds every view and sets every listener.
     */
    @Override
    void initViews() {

    }

    @Override
    void initListeners() {

    }


    /**
     * Chooses delivery from sendCount: zero or below and 1 or 2 send a text code, 3 or more a
     * voice code. Example: with sendCount = 3 the next tap calls sendVoiceCode.
     */
    private void sendVerifyCode(String phone){
        if(sendCount>0){
            if(sendCount<3){
                sendSmsCode(phone);
            }
            else{
                sendVoiceCode(phone);
            }
        }
        else{
            sendSmsCode(phone);
        }
    }

    /**
     * Requests a text code. Unlike sendVoiceCode, it does not disable the button before the call,
     * so the button stays tappable until a successful reply starts the 60 s countdown.
     */
    private void sendSmsCode(String phone){

        ApiService apiService = ApiUtils.createService(String.format(AppConfig.urlFormat,AppConfig.apiHost));

        apiService.sendResetSms(phone).enqueue(new CookieCallBack<MessageInfo>(context){
            @Override
            public void onResponse(Call<MessageInfo> call, Response<MessageInfo> response) {
                super.onResponse(call, response);
                // Raised on any response, even a body with an error status. A network failure goes
                // to onFailure and leaves the count unchanged.
                sendCount++;
                MessageInfo info = response.body();
                if(info==null){
                    return;
                }
                // Success stores the send time, so reopening the screen within 60 s resumes the
                // countdown instead of sending again.
                if(info.status==200){
                    PrefsUtils.putLong(context,"REGISTER_RESETPWD_TIME",System.currentTimeMillis());
                    startCountdown(60);
                }
                else{
                    // A non-200 status shows the server's message. The button was never disabled,
                    // so there is nothing to restore.
                    TipsUtils.showTopTipsinView(contentView,info.message);
                }
            }

            @Override
            public void onFailure(Call<MessageInfo> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }

    /**
     * The toolbar's up arrow closes the screen. The event is still passed to super afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests a voice code. The button is disabled first so a second request cannot start while
     * this one is in flight. On success the countdown runs 120 s, and sendCount is left unchanged,
     * so later taps keep choosing voice.
     */
    private void sendVoiceCode(String phone){

        getCodeButton.setEnabled(false);
        ApiService apiService = ApiUtils.createService(String.format(AppConfig.urlFormat,AppConfig.apiHost));

        apiService.sendVoice(phone).enqueue(new CookieCallBack<MessageInfo>(context){
            @Override
            public void onResponse(Call<MessageInfo> call, Response<MessageInfo> response) {
                super.onResponse(call, response);
                MessageInfo info = response.body();
                // Every path that does not start the countdown enables the button again: a missing
                // body, an error status and a network failure.
                if(info==null){
                    getCodeButton.setEnabled(true);
                    return;
                }
                if(info.status==200){
                    // Uses the same stored key as text codes, so initActivity's 60-second resume
                    // check treats both kinds of send alike.
                    PrefsUtils.putLong(context,"REGISTER_RESETPWD_TIME",System.currentTimeMillis());
                    startCountdown(120);
                }
                else{
                    getCodeButton.setEnabled(true);
                    TipsUtils.showTopTipsinView(contentView,info.message);
                }
            }

            @Override
            public void onFailure(Call<MessageInfo> call, Throwable t) {
                super.onFailure(call, t);
                getCodeButton.setEnabled(true);
            }
        });
    }

    /**
     * Locks the button and shows the seconds left. Example: second = 35 gives a 35000 ms timer
     * ticking every 1000 ms, and the label shows truncated whole seconds. Each call cancels and
     * replaces countDownTimer, so only one timer runs and onDestroy cancels it.
     */
    private void startCountdown(int second){

        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        getCodeButton.setEnabled(false);
        // The pressed background marks the locked state until onFinish.
        getCodeButton.setBackgroundResource(R.drawable.bright_red_pressed);
        countDownTimer = new CountDownTimer(second*1000,1000L){
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(String.format("重新发送(%ds)",millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the default label is restored from resources and the
                // button is unlocked with its normal background.
                getCodeButton.setText(getResources().getString(R.string.get_verify_code));
                getCodeButton.setEnabled(true);
                getCodeButton.setBackgroundResource(R.drawable.bright_red_normal);
            }
        };

        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops later ticks from writing to this activity's button after it is
        // destroyed.
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
