/*
 * Runs the first step of phone-number authentication: it reads the stored phone number, asks the
 * server which extra inputs the carrier needs (SMS code, image captcha), and shows only those
 * rows. The user can request an SMS code, which starts a 60-second resend lock, or confirm, which
 * validates the visible inputs and posts them. The reply sends the user to the result screen or to
 * step two, or shows the needed inputs again with an error. The "SENDSMS_TIME" preference holds
 * the last send time and links the resend lock, its resume when the screen reopens, and a wait
 * before submitting. Each network call runs inside showLoadingDialog, which passes its animation
 * and dialog to the callback so the response handlers can close the dialog.
 */
package com.evlemex.android.swhj;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.callback.TaskCallback;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.ExtendClearEditText;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PhoneAuthStepOneActivity extends UmengActivity implements View.OnClickListener {

    /**
     * Views bound in initView; the visibility of codeLayout and captchaLayout decides whether
     * their inputs are checked and sent, both on confirm and when asking for an SMS code.
     */
    TextView phoneLeftText,phoneText,agreementText,agreementPrivacyText;
    LinearLayout codeLayout,captchaLayout,agreementLayout;
    Button getCodeButton,forgetButton,confirmButton;
    CheckBox agreementCheck;
    ExtendClearEditText codeEdit,captchaEdit,passwordEdit;
    ImageView captchaImage;
    /**
     * phone comes from the "username" preference and goes into every request body; forgetPassUrl
     * is set by the status reply; captchaUrl is reset on each submit reply and passed on to step
     * two.
     */
    String forgetPassUrl,phone,captchaUrl;

    /**
     * Drives the resend lock on the get-code button; started when the screen reopens inside the
     * window or after a successful SMS request, and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * Holds the pre-submit wait timer created by showLoadingDialog, kept only so onDestroy can
     * cancel it before its onFinish fires the request.
     */
    private CountDownTimer smsWaitTimer;

    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_phone_auth);
        // The step-one form is inflated and appended into rootView of the shared
        // activity_phone_auth layout, which also holds the toolbar.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.phone_auth_layout_step1,null);
        ((LinearLayout)findViewById(R.id.rootView)).addView(mView);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        TextView centerTitle = (TextView) findViewById(R.id.title);
        // The toolbar title is blanked so that only the centred title TextView shows the heading.
        toolbar.setTitle("");
        centerTitle.setText("手机认证");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext,HotLineActivity.class));
            }
        });
        phoneLeftText = (TextView)findViewById(R.id.phoneLeftTv);
        captchaImage = (ImageView)findViewById(R.id.imgCaptcha);
        getCodeButton = (Button)findViewById(R.id.btnGetCode);
        codeEdit = (ExtendClearEditText)findViewById(R.id.edtCode);
        captchaEdit = (ExtendClearEditText)findViewById(R.id.edtCaptcha);
        phoneText = (TextView)findViewById(R.id.tvPhone);
        passwordEdit = (ExtendClearEditText)findViewById(R.id.edtPwd);
        forgetButton = (Button)findViewById(R.id.btnForget);
        confirmButton = (Button)findViewById(R.id.btnConfirm);
        agreementCheck = (CheckBox) findViewById(R.id.ckBox);
        agreementText = (TextView)findViewById(R.id.tvAgreement);
        agreementPrivacyText = (TextView)findViewById(R.id.tvAgreementPrivacy);
        agreementLayout = (LinearLayout)findViewById(R.id.ckLayout);
        captchaLayout = (LinearLayout)findViewById(R.id.captChaLayout);
        codeLayout = (LinearLayout)findViewById(R.id.codeLayout);

        // Every clickable view in the form goes to this activity's onClick, which dispatches on
        // the view id.
        getCodeButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        agreementCheck.setOnClickListener(this);
        agreementText.setOnClickListener(this);
        agreementPrivacyText.setOnClickListener(this);
        agreementLayout.setOnClickListener(this);

        // resume the resend countdown if an SMS was sent less than a minute ago
        long last = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0L);
        long now = System.currentTimeMillis();
        // Integer division drops part-seconds. With the default of 0 the elapsed time is huge, so
        // no lock starts. If the SMS went out 15.7 seconds ago, elapsed is 15 and the countdown
        // resumes at 45.
        if ((now - last) / 1000 < 60) {
            startCountDown(60 - (int) ((now - last) / 1000));
        }

    }

    @Override
    void initData() {
        phoneLeftText.setTextColor(getResources().getColor(R.color.colorPrimary));

        // The phone number must be set before requestPhoneStatus runs, because the request body
        // reads this field; a missing preference sends an empty phone.
        phone = PrefsUtils.getString(mContext,"username","");
        requestPhoneStatus();
    }

    /**
     * Asks the server which inputs this phone needs and fills the form from the reply: code row,
     * captcha row and image, prefilled captcha, phone label and forgot-password link.
     */
    void requestPhoneStatus(){
        showLoadingDialog(mContext, "数据获取中，请耐心等待", false, new TaskCallback() {
            @Override
            public void onLoading(final Object... parameters) {
                // The base URL is built from AppConfig's format and host; every request and web
                // link in this class uses the same pattern.
                ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat,AppConfig.apiHost));
                Map<String,String> body = new HashMap<>();
                body.put("phone",phone);
                service.post("/rest/LKB/phone/1",body).enqueue(new CookieCallBack<Map<String,Object>>(mContext){
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);

                        // parameters holds (animation, dialog) in that order, as passed by
                        // showLoadingDialog. The loop runs before the body is read, so a null body
                        // still closes the dialog.
                        for (Object mView : parameters) {
                            if (mView instanceof Dialog) {
                                ((Dialog) mView).dismiss();
                            } else if (mView instanceof ObjectAnimator) {
                                ((RotateAnimation) mView).cancel();
                            }
                        }

                        Map<String,Object> mBody = response.body();
                        if (mBody != null){
                            String codeValue = (String)mBody.get("value");
                            // A "sms" value shows the code row, which makes a code of at least 4
                            // characters required on confirm.
                            if ("sms".equals(codeValue)){
                                codeLayout.setVisibility(View.VISIBLE);
                            }


                            // A non-empty imgCode is written into the captcha field, so the user
                            // does not have to type it.
                            final String imgCode = (String)mBody.get("imgCode");
                            if (!TextUtils.isEmpty(imgCode)){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captchaEdit.setText(imgCode);
                                    }
                                });
                            }

                            String url = (String)mBody.get("imgUrl");
                            // The string "none" counts as no captcha. Any other non-empty URL
                            // shows the captcha row and loads the image, which opens its own
                            // loading dialog.
                            if (!TextUtils.isEmpty(url) && !url.equals("none")){
                                captchaLayout.setVisibility(View.VISIBLE);
                                loadCaptchaImage(url);
                            }

                            // The status is read as a Double. Status 1 shows errorMsg or tip if
                            // present and nothing otherwise. Any other status falls back to a
                            // generic busy dialog when both are empty. A missing status shows
                            // nothing.
                            Double status = (Double)mBody.get("status");
                            if (status != null && status == 1.0) {
                                if (!TextUtils.isEmpty((String)mBody.get("errorMsg"))){
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\""+(String)mBody.get("errorMsg")+"\",请稍后再试","确定","", 0, 0, false, null, null);
                                }else if (!TextUtils.isEmpty((String)mBody.get("tip"))){
                                    DialogUtils.showTip(mContext, "", (String)mBody.get("tip"));
                                }
                            }else if (status != null && status != 1.0){
                                if (!TextUtils.isEmpty((String)mBody.get("errorMsg"))){
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\""+(String)mBody.get("errorMsg")+"\",请稍后再试","确定","", 0, 0, false, null, null);
                                }else if (!TextUtils.isEmpty((String)mBody.get("tip"))){
                                    DialogUtils.showTip(mContext, "", (String)mBody.get("tip"));
                                }else{
                                    DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试","确定","", 0, 0, false, null, null);
                                }
                            }

                            // The title is shown in brackets after the number, so phone and title
                            // become "phone(title)". With an empty title the phone label is left
                            // as it is.
                            String phoneMsg = (String)mBody.get("title");
                            forgetPassUrl = (String)mBody.get("forgetPassUrl");
                            if (!TextUtils.isEmpty(forgetPassUrl)){
                                // A relative path gets the API base prefixed. A value already
                                // starting with "http" is kept as is.
                                if (!forgetPassUrl.startsWith("http")){
                                    forgetPassUrl = String.format(AppConfig.urlFormat,AppConfig.apiHost)+forgetPassUrl;
                                }
                            }

                            if (!TextUtils.isEmpty(phoneMsg)){
                                phoneText.setText(phone+"("+phoneMsg+")");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        // On failure only the loading dialog is closed. No message is shown and
                        // the form rows keep their current visibility.
                        super.onFailure(call, t);
                        for (Object object : parameters) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof ObjectAnimator) {
                                ((ObjectAnimator) object).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    void initOther() {
    }

    // Shows a blocking loading dialog; when sms is true the remaining resend time is counted down first
    private void showLoadingDialog(Context context, String tips, boolean sms, TaskCallback callback) {
        // The dialog cannot be cancelled by touch or back, so only a callback can dismiss it; each
        // network path therefore dismisses it in both onResponse and onFailure.
        final Dialog resultDialog = new Dialog(context, R.style.EvleMexDialog);
        resultDialog.setContentView(R.layout.dialog_loading);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        final TextView tvView = (TextView) resultDialog.findViewById(R.id.tvView);
        TextView describe = (TextView) resultDialog.findViewById(R.id.describeTv);
        describe.setText(tips);

        // Without sms the spinner starts at once, and onLoading gets the animation and the dialog
        // immediately, so the request is sent right away.
        if (!sms) {
            tvView.setText("");
            tvView.setBackgroundResource(R.drawable.loading);
            RotateAnimation animation = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setFillAfter(true);
            animation.setDuration(1000);
            animation.setRepeatCount(Integer.MAX_VALUE);
            tvView.startAnimation(animation);
            callback.onLoading(animation, resultDialog);
        } else {
            long last = PrefsUtils.getLong(mContext,"SENDSMS_TIME",0L);
            long now = System.currentTimeMillis();
            // The timer length is whatever is left of the minute since the last SMS. If it was
            // sent 20 seconds ago, it runs 40000 ms, showing "40s", "39s" and so on. Only in
            // onFinish does the spinner start and onLoading run, so the submit is held until the
            // window closes.
            CountDownTimer timer = new CountDownTimer(60*1000-(now-last), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tvView.setText(String.valueOf(millisUntilFinished / 1000) + "s");
                }

                @Override
                public void onFinish() {
                    tvView.setText("");
                    tvView.setBackgroundResource(R.drawable.loading);
                    RotateAnimation animation = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setFillAfter(true);
                    animation.setDuration(1000);
                    animation.setRepeatCount(Integer.MAX_VALUE);
                    tvView.startAnimation(animation);
                    callback.onLoading(animation, resultDialog);
                }
            };
            timer.start();
            // Kept in a field so onDestroy can cancel it; otherwise onFinish could start the
            // request after the activity is gone.
            smsWaitTimer = timer;
        }

        // Shown after either branch; in the sms branch the user first sees the countdown text,
        // then the spinner.
        resultDialog.show();
    }

    /**
     * Downloads the captcha image on a worker thread and sets it as the background of
     * captchaImage, all under a loading dialog.
     */
    void loadCaptchaImage(final String url){
        showLoadingDialog(mContext, "获取图形验证码", false, new TaskCallback() {
            @Override
            public void onLoading(final Object... parameters) {
                // The no-argument Handler binds to the Looper of the thread that runs onLoading,
                // so handleMessage runs back on that thread and not on the worker thread.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        BitmapDrawable drawable = (BitmapDrawable) msg.obj;
                        if(drawable != null){
                            captchaImage.setBackground(drawable);
                        }
                        // The dialog is dismissed after the image step, even when no drawable
                        // arrived.
                        for (Object object : parameters) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof ObjectAnimator) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                    }
                };

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap fetch runs off the calling thread; the wrapped result is
                        // handed back through the handler in msg.obj.
                        BitmapDrawable drawable = new BitmapDrawable(AppUtils.getBitmap(url,true));

                        Message msg = handler.obtainMessage();
                        msg.obj = drawable;
                        handler.sendMessage(msg);
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Asks the server to send an SMS code to the phone and, on success, records the send time and
     * starts the 60-second resend lock.
     */
    void requestSmsCode(){
        showLoadingDialog(mContext, "获取短信验证码", false, new TaskCallback() {
            @Override
            public void onLoading(final Object... parameters) {
                ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat,AppConfig.apiHost));
                Map<String,String> body = new HashMap<>();
                body.put("phone",phone);
                // The captcha is sent only while its row is visible; onClick has already checked
                // that it holds at least 4 characters.
                if (captchaLayout.getVisibility() == View.VISIBLE){
                    body.put("captcha",captchaEdit.getText().toString().trim());
                }

                service.post("/rest/LKB/phone/4",body).enqueue(new CookieCallBack<Map<String,Object>>(mContext){
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        for (Object mView : parameters) {
                            if (mView instanceof Dialog) {
                                ((Dialog) mView).dismiss();
                            } else if (mView instanceof ObjectAnimator) {
                                ((RotateAnimation) mView).cancel();
                            }
                        }
                        Map<String,Object> mBody = response.body();
                        // Only HTTP 200 is handled. Other codes just close the dialog, with no
                        // message and no lock.
                        if (response.code() == 200){
                            Double status = (Double)mBody.get("status");
                            if (status != null && status == 1.0) {
                                // The timestamp is stored before the countdown starts. Reopening
                                // the screen or submitting within the next 60 seconds reads this
                                // same value and resumes or waits on the same window.
                                PrefsUtils.putLong(mContext, "SENDSMS_TIME", System.currentTimeMillis());
                                startCountDown(60);
                            }else {
                                if (!TextUtils.isEmpty((String)mBody.get("errorMsg"))){
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\""+(String)mBody.get("errorMsg")+"\",请稍后再试","确定","", 0, 0, false, null, null);
                                }else{
                                    DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试","确定","", 0, 0, false, null, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        super.onFailure(call, t);
                        for (Object object : parameters) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof ObjectAnimator) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Locks the get-code button for sec seconds. With sec = 45 the timer runs 45000 ms and ticks
     * once a second, showing the remaining whole seconds between the regain and second strings.
     */
    private void startCountDown(int sec) {
        // Disabling the button and greying it stops a second SMS request while the lock runs.
        getCodeButton.setEnabled(false);
        getCodeButton.setBackgroundColor(Color.parseColor("#BEBEBE"));
        countDownTimer = new CountDownTimer(sec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }

            @Override
            public void onFinish() {
                // When the timer ends, the button is enabled again and its label and primary
                // colour are restored.
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
                getCodeButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        countDownTimer.start();
    }

    /**
     * Posts the auth parameters and routes on the reply; params must already hold password, phone
     * and any visible code or captcha, as built in onClick.
     */
    void submitAuth(final Map<String,String> params){
        long last = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0L);
        long now = System.currentTimeMillis();
        boolean sms = false;
        // Inside 60 seconds of the last SMS, the loading dialog first counts down the rest of the
        // minute and only then sends the request.
        if ((now - last) / 1000 < 60) {
            sms = true;
        }
        showLoadingDialog(mContext, "数据获取中...", sms, new TaskCallback() {
            @Override
            public void onLoading(final Object... parameters) {
                ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat,AppConfig.apiHost));
                service.post("/rest/LKB/phone/2",params).enqueue(new CookieCallBack<Map<String,Object>>(mContext){
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        for (Object mView : parameters) {
                            if (mView instanceof Dialog) {
                                ((Dialog) mView).dismiss();
                            } else if (mView instanceof ObjectAnimator) {
                                ((RotateAnimation) mView).cancel();
                            }
                        }
                        Map<String,Object> mBody = response.body();
                        if (mBody != null){
                            final String imgCode = (String)mBody.get("imgCode");
                            if (!TextUtils.isEmpty(imgCode)){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captchaEdit.setText(imgCode);
                                    }
                                });
                            }

                            // captchaUrl is cleared on each reply, so an image URL from an earlier
                            // reply is never passed on to step two.
                            captchaUrl = "";
                            String url = (String)mBody.get("imgUrl");
                            if (!TextUtils.isEmpty(url) && !url.equals("none")){
                                captchaUrl = url;
                            }

                            Double status = (Double)mBody.get("status");
                            // With status 1, result true goes to the result screen; anything else
                            // goes to step two with the captcha URL and the typed password. In
                            // both cases this screen is closed.
                            if (status != null && status == 1.0) {
                                Boolean result = (Boolean)mBody.get("result");
                                if (result != null && result){
                                    Intent intent = new Intent(mContext, PhoneAuthResultActivty.class);
                                    intent.putExtra("result",true);
                                    startActivity(intent);
                                    finish();
                                }else{
                                    Intent intent = new Intent(mContext, PhoneAuthStepTwoActivity.class);
                                    intent.putExtra("imgUrl",captchaUrl);
                                    intent.putExtra("password",passwordEdit.getText().toString().trim());
                                    startActivity(intent);
                                    finish();
                                }
                            }else {
                                // With a status other than 1, a true doing flag goes to the result
                                // screen with a waiting tip. Otherwise the needed rows are shown
                                // again and an error dialog appears.
                                Boolean doing = (Boolean)mBody.get("doing");
                                if (doing != null && doing){
                                    Intent intent = new Intent(mContext, PhoneAuthResultActivty.class);
                                    intent.putExtra("result",true);
                                    intent.putExtra("tips","数据获取中,请耐心等待...");
                                    startActivity(intent);
                                    finish();
                                }else{
                                    String codeValue = (String)mBody.get("value");
                                    if ("sms".equals(codeValue)){
                                        codeLayout.setVisibility(View.VISIBLE);
                                    }
                                    // The captcha is reloaded with the new URL; loadCaptchaImage
                                    // opens a second loading dialog of its own.
                                    if (!TextUtils.isEmpty(captchaUrl)){
                                        captchaLayout.setVisibility(View.VISIBLE);
                                        loadCaptchaImage(captchaUrl);
                                    }

                                    if (!TextUtils.isEmpty((String)mBody.get("errorMsg"))){
                                        DialogUtils.showDialog(mContext, "", "运营商错误:\""+(String)mBody.get("errorMsg")+"\",请稍后再试","确定","", 0, 0, false, null, null);
                                    }else{
                                        DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试","确定","", 0, 0, false, null, null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        // On failure only the dialog is closed; this screen stays open with its
                        // inputs unchanged.
                        super.onFailure(call, t);
                        for (Object object : parameters) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof ObjectAnimator) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        switch (v.getId()){
            //点击获取验证码
            case R.id.btnGetCode:
                // When the captcha row is visible, a trimmed captcha shorter than 4 characters
                // blocks the SMS request; for example "ab1" shows a toast and returns.
                if (captchaLayout.getVisibility() == View.VISIBLE){
                    String captcha = captchaEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(captcha) || captcha.length()<4){
                        showToast("请输入正确的图形验证码");
                        return;
                    }
                }
                requestSmsCode();
                break;
            //点击忘记密码
            case R.id.btnForget:
                intent = new Intent(mContext,WebViewActivity.class);
                bundle = new Bundle();
                // forgetPassUrl is null until the status reply provides it, so this button opens
                // the web view with whatever value has arrived by then.
                bundle.putString("web_activity_link",forgetPassUrl);
                bundle.putString("web_activity_title","手机认证");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            //点击确认提交
            case R.id.btnConfirm:
                // Checks run in a fixed order: password, agreement, SMS code, captcha. The first
                // failure shows a toast and returns without any request.
                Map<String,String> params = new HashMap<>();
                if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())){
                    showToast("请输入服务密码");
                    return;
                }
                params.put("password",passwordEdit.getText().toString().trim());
                if (!agreementCheck.isChecked()) {
                    showToast("请同意借款服务与隐私协议 、 信息收集及使用规则");
                    return;
                }
                // The SMS code is checked and added only while its row is visible, which the
                // status or submit reply sets when value is "sms".
                if (codeLayout.getVisibility() == View.VISIBLE){
                    String code = codeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(code) || code.length()<4){
                        showToast("请输入正确的短信验证码");
                        return;
                    }
                    params.put("smsCode",codeEdit.getText().toString().trim());
                }

                if (captchaLayout.getVisibility() == View.VISIBLE){
                    String captcha = captchaEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(captcha) || captcha.length()<4){
                        showToast("请输入正确的图形验证码");
                        return;
                    }
                    params.put("captcha",captchaEdit.getText().toString().trim());
                }
                // The phone number is added last from the field read in initData, so it is sent
                // even when none of the optional rows are visible.
                params.put("phone",phone);
                submitAuth(params);

                break;
            //点击借款服务与隐私协议
            case R.id.tvAgreement:
                intent = new Intent(mContext,WebViewActivity.class);
                bundle = new Bundle();
                // Both agreement links are static pages under the same API base used for requests.
                bundle.putString("web_activity_link",String.format(AppConfig.urlFormat,AppConfig.apiHost)+"/static/pages/agreement.html");
                bundle.putString("web_activity_title","借款服务与隐私协议");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            //点击信息收集及使用规则
            case R.id.tvAgreementPrivacy:
                intent = new Intent(mContext,WebViewActivity.class);
                bundle = new Bundle();
                bundle.putString("web_activity_link",String.format(AppConfig.urlFormat,AppConfig.apiHost)+"/static/pages/crawler_protocol.html");
                bundle.putString("web_activity_title","信息收集及使用规则");
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            default:break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home arrow enabled in initView closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled so that neither onTick nor onFinish touches views, or starts a
        // request, after the activity is destroyed.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        if(smsWaitTimer != null){
            smsWaitTimer.cancel();
        }
    }
}
