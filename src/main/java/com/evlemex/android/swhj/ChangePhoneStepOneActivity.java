/*
 * Runs the first step of changing the account's phone number: it asks the server about the carrier
 * account for the phone passed in the intent, reveals SMS-code and image-captcha inputs when the
 * server asks for them, and submits the service password with any codes. Every request starts
 * inside showLoadingDialog, whose callback receives the spinner animation and the dialog so the
 * Retrofit callbacks can dismiss them. The last SMS send time is kept in preferences under
 * SENDSMS_TIME and shared by initViews, requestSmsCode and verifyPhone to drive the 60-second
 * resend lock and the delayed verification. A verification either opens step two, or commits a
 * phoneCert certificate and opens the timeline screen.
 */
package com.evlemex.android.swhj;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.callback.TaskCallback;
import com.evlemex.android.swhj.dto.BasicResponse;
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

public class ChangePhoneStepOneActivity extends UmengActivity implements View.OnClickListener {

    /**
     * phone comes from the intent; captchaUrl is rewritten on each verify response and forwarded
     * to step two; forgetPassUrl holds what the phone-info response last supplied, made absolute
     * there, and stays null until that response arrives.
     */
    String phone,captchaUrl,forgetPassUrl;

    TextView phoneTv,phoneLeftTv;//电话号码
    ExtendClearEditText passwordEdit,smsCodeEdit,captchaEdit;//服务密码,短信验证码,图形验证码
    Button forgetBtn,confirmBtn,getCodeBtn;//忘记密码,确认,获取短信验证码
    LinearLayout captchaLayout;//图形验证码
    LinearLayout codeLayout;//短信验证码
    ImageView captchaImg;
    /**
     * Holds the resend countdown started by startCountDown so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_phone_step_one_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.title);
        // The toolbar's own title is blanked so that only the separate title TextView shows the
        // screen name.
        toolbar.setTitle("");
        titleView.setText("更换手机号");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        phoneLeftTv = (TextView) findViewById(R.id.phoneLeftTv);
        captchaImg = (ImageView) findViewById(R.id.imgCaptcha);
        getCodeBtn = (Button) findViewById(R.id.btnGetCode);
        smsCodeEdit = (ExtendClearEditText) findViewById(R.id.edtCode);
        captchaEdit = (ExtendClearEditText) findViewById(R.id.edtCaptcha);
        phoneTv = (TextView) findViewById(R.id.tvPhone);
        passwordEdit = (ExtendClearEditText) findViewById(R.id.edtPwd);
        forgetBtn = (Button) findViewById(R.id.btnForget);
        confirmBtn = (Button) findViewById(R.id.btnConfirm);
        captchaLayout = (LinearLayout) findViewById(R.id.captChaLayout);
        codeLayout = (LinearLayout) findViewById(R.id.codeLayout);

        getCodeBtn.setOnClickListener(this);
        forgetBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        // Resumes the resend lock when the screen is reopened: with a send 25 seconds ago, elapsed
        // is 25, so the button counts down the remaining 35 seconds; the default of 0 makes
        // elapsed huge, so no countdown starts.
        long sendTime = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0l);
        long currentTime = System.currentTimeMillis();
        if ((currentTime - sendTime) / 1000 < 60) {
            startCountDown(60 - (int) ((currentTime - sendTime) / 1000));
        }
    }

    /**
     * Fetches the carrier account state for phone, then uses the reply to show the SMS and captcha
     * rows, report carrier errors or tips, store forgetPassUrl and label the phone number.
     */
    void requestPhoneInfo() {
        //正在获取数据
        showLoadingDialog(mContext, "数据获取中，请耐心等待", false, new TaskCallback() {
            @Override
            public void onLoadingShown(Object... obj) {
                //请求接口
                ApiService mApiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                // The channel value marks these requests as the change-phone flow; requestSmsCode
                // and verifyPhone add the same value.
                Map<String, String> reqMap = new HashMap<>();
                reqMap.put("phone", phone);
                reqMap.put("channel", "changePhone");
                mApiService.request("/rest/LKB/phone/1", reqMap).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            // obj carries the RotateAnimation and Dialog handed over by
                            // showLoadingDialog; each item is matched by type, so the argument
                            // order does not matter.
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }
                        Map<String, Object> jsonObject = response.body();
                        if (null != jsonObject) {

                            String value = (String) jsonObject.get("value");
                            // A value of "sms" means the carrier wants an SMS code, so the code
                            // row is shown; rows in this class are only ever switched to visible,
                            // never hidden again.
                            if ("sms".equals(value)) {
                                codeLayout.setVisibility(View.VISIBLE);
                            }
                            //判断imgUrl是不是为空
                            String imgUrl = (String) jsonObject.get("imgUrl");
                            // The string "none" is treated like an empty URL; any other non-empty
                            // value reveals the captcha row and starts a download.
                            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals("none")) {
                                captchaLayout.setVisibility(View.VISIBLE);
                                loadCaptcha(imgUrl);
                            }
                            //status为1表示成功，否则判断是运营商消息还是本地消息
                            Double status = (Double) jsonObject.get("status");
                            // A null status shows no dialog at all; status 1 may still carry a
                            // carrier errorMsg or a tip, and only a non-1 status falls back to the
                            // generic busy message when both are empty.
                            if (null != status && status == 1) {
                                if (!TextUtils.isEmpty((String) jsonObject.get("errorMsg"))) {
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) jsonObject.get("errorMsg") + "\",请稍后再试",
                                            "确定", "", 0, 0, false, null, null);
                                } else if (!TextUtils.isEmpty((String) jsonObject.get("tip"))) {
                                    DialogUtils.showTip(mContext, "", (String) jsonObject.get("tip"));
                                }
                            } else if (!(null == status) && status != 1) {
                                if (!TextUtils.isEmpty((String) jsonObject.get("errorMsg"))) {
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) jsonObject.get("errorMsg") + "\",请稍后再试",
                                            "确定", "", 0, 0, false, null, null);
                                } else if (!TextUtils.isEmpty((String) jsonObject.get("tip"))) {
                                    DialogUtils.showTip(mContext, "", (String) jsonObject.get("tip"));
                                } else {
                                    DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                }
                            }


                            String title = (String) jsonObject.get("title");
                            forgetPassUrl = (String) jsonObject.get("forgetPassUrl");
                            // A forgetPassUrl not starting with http is treated as relative and
                            // prefixed with the same formatted base used for API calls; absolute
                            // ones are kept as sent.
                            if (!TextUtils.isEmpty(forgetPassUrl) && !forgetPassUrl.startsWith("http")) {
                                forgetPassUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost) + forgetPassUrl;
                            }
                            // When the server sends a title it is shown in parentheses after the
                            // number, otherwise the bare number is shown.
                            if (!TextUtils.isEmpty(title)) {
                                phoneTv.setText(phone + "(" + title + ")");
                            } else {
                                phoneTv.setText(phone);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        // On network failure only the loading UI is cleared here; any message
                        // comes from the CookieCallBack superclass.
                        super.onFailure(call, t);
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }

                    }
                });
            }
        });

    }


    @Override
    void initData() {
        // Relies on initViews having already bound phoneLeftTv; the phone extra read here is what
        // every later request sends.
        phoneLeftTv.setTextColor(getResources().getColor(R.color.colorPrimary));
        phone = getIntent().getStringExtra("phone");
        //请求运营商账号信息
        requestPhoneInfo();

    }


    @Override
    void initEvents() {

    }


    /**
     * Builds a non-cancelable loading dialog and hands its animation and dialog to
     * callBack.onLoadingShown, where each caller starts its request. When isSecond is false the
     * spinner starts and the callback fires at once, before show(); this works because the
     * requests started there finish asynchronously.
     */
    private void showLoadingDialog(Context context, String reqmsg, boolean isSecond, final TaskCallback callBack) {
        final Dialog loadDialog = new Dialog(context, R.style.EvleMexDialog);
        loadDialog.setContentView(R.layout.dialog_loading);
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.setCancelable(false);
        final TextView tvView = (TextView) loadDialog.findViewById(R.id.tvView);
        TextView describeTv = (TextView) loadDialog.findViewById(R.id.describeTv);
        describeTv.setText(reqmsg);
        if (!isSecond) {
            tvView.setText("");
            tvView.setBackgroundResource(R.drawable.loading);
            RotateAnimation mAnim = new RotateAnimation(0,
                    360, Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            mAnim.setFillAfter(true);
            mAnim.setDuration(1000);
            // Integer.MAX_VALUE repeats keep the one-second spin going until a response callback
            // cancels the animation.
            mAnim.setRepeatCount(Integer.MAX_VALUE);
            tvView.startAnimation(mAnim);
            //回调加载图的动画
            callBack.onLoadingShown(mAnim, loadDialog);

        } else {
            // When isSecond is true the callback is held back until 60 seconds have passed since
            // the last SMS send: with a send 20 seconds ago the timer runs 40000 ms, the view
            // shows the seconds left each tick, and only onFinish starts the spinner and fires the
            // callback.
            long sendTime = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0l);
            long currentTime = System.currentTimeMillis();
            CountDownTimer timer = new CountDownTimer(60000 - (currentTime - sendTime), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tvView.setText((millisUntilFinished / 1000) + "s");
                }

                @Override
                public void onFinish() {
                    tvView.setText("");
                    tvView.setBackgroundResource(R.drawable.loading);
                    RotateAnimation mAnim = new RotateAnimation(0,
                            360, Animation.RELATIVE_TO_SELF, 0.5F,
                            Animation.RELATIVE_TO_SELF, 0.5F);
                    mAnim.setFillAfter(true);
                    mAnim.setDuration(1000);
                    mAnim.setRepeatCount(Integer.MAX_VALUE);
                    tvView.startAnimation(mAnim);
                    //回调加载图的动画
                    callBack.onLoadingShown(mAnim, loadDialog);
                }
            };
            timer.start();
        }
        loadDialog.show();
    }

    /**
     * Downloads the captcha image on a new thread and posts it back through a Handler created on
     * the calling thread, so the ImageView update and the dialog dismissal run on that thread
     * rather than the download thread.
     */
    void loadCaptcha(final String url) {
        showLoadingDialog(mContext, "获取图形验证码", false, new TaskCallback() {
            @Override
            public void onLoadingShown(final Object... obj) {
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        BitmapDrawable bd = (BitmapDrawable) msg.obj;
                        if (bd != null) {
                            captchaImg.setBackground(bd);
                        }
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }
                    }
                };
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = AppUtils.loadBitmap(url, true);
                        Message message = handler.obtainMessage();
                        BitmapDrawable bd = new BitmapDrawable(bitmap);
                        message.obj = bd;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });
    }

    /**
     * Asks the server to send an SMS code to phone, adding the captcha only while its row is
     * shown.
     */
    void requestSmsCode() {
        showLoadingDialog(mContext, "获取短信验证码", false, new TaskCallback() {
            @Override
            public void onLoadingShown(Object... obj) {
                //请求接口
                ApiService mApiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                Map<String, String> reqMap = new HashMap<>();
                reqMap.put("phone", phone);
                if(captchaLayout.getVisibility()==View.VISIBLE){
                    reqMap.put("captcha",captchaEdit.getText().toString().trim());
                }
                reqMap.put("channel", "changePhone");
                mApiService.request("/rest/LKB/phone/4", reqMap).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }
                        Map<String, Object> sendSmsResponse = response.body();
                        // Only an HTTP 200 reply is inspected; status 1 records the send time
                        // under SENDSMS_TIME and locks the button for 60 seconds, which initViews
                        // and verifyPhone later read back, while any other status shows the
                        // carrier error or the generic busy message.
                        if (response.code() == 200) {
                            //status为1表示成功，否则判断是运营商消息还是本地消息
                            Double status = (Double) sendSmsResponse.get("status");
                            if (null != status && status == 1) {
                                PrefsUtils.putLong(mContext, "SENDSMS_TIME", System.currentTimeMillis());
                                startCountDown(60);
                            } else {
                                if (!TextUtils.isEmpty((String) sendSmsResponse.get("errorMsg"))) {
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) sendSmsResponse.get("errorMsg") + "\",请稍后再试",
                                            "确定", "", 0, 0, false, null, null);
                                } else {
                                    DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        super.onFailure(call, t);
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }
                    }
                });
            }
        });

    }


    /**
     * Disables and greys the SMS button for time seconds, ticking once a second; e.g. time 35
     * gives a 35000 ms timer whose label joins the regain string, the seconds left and the second
     * string, and onFinish restores the text and primary colour and enables it.
     */
    private void startCountDown(int time) {
        getCodeBtn.setEnabled(false);
        getCodeBtn.setBackgroundColor(Color.parseColor("#BEBEBE"));
        countDownTimer = new CountDownTimer(1000 * time, 1000) {
            public void onTick(long millisUntilFinished) {
                getCodeBtn.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }

            public void onFinish() {
                getCodeBtn.setEnabled(true);
                getCodeBtn.setText("获取验证码");
                getCodeBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        countDownTimer.start();
    }

    /**
     * Sends password, codes and phone to the verify endpoint. isSecond repeats the check in
     * initViews, so within 60 seconds of an SMS send the request waits in showLoadingDialog until
     * that minute is up.
     */
    void verifyPhone(final Map<String, String> params) {
        params.put("channel", "changePhone");
        long sendTime = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0l);
        long currentTime = System.currentTimeMillis();
        boolean isSecond = (currentTime - sendTime) / 1000 < 60;
        //正在获取数据
        showLoadingDialog(mContext, "数据获取中...", isSecond, new TaskCallback() {
            @Override
            public void onLoadingShown(Object... obj) {
                //请求接口
                ApiService mApiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                mApiService.request("/rest/LKB/phone/2", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }
                        Map<String, Object> jsonObject = response.body();
                        if (null != jsonObject) {
                            // captchaUrl is reset on every response so an image URL from an
                            // earlier reply is not forwarded to step two or reloaded.
                            captchaUrl = "";
                            String imgUrl = (String) jsonObject.get("imgUrl");
                            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals("none")) {
                                captchaUrl = imgUrl;
                            }
                            //status为1表示成功，否则判断是运营商消息还是本地消息
                            Double status = (Double) jsonObject.get("status");
                            // On status 1, result true means the carrier check passed and the
                            // phoneCert certificate is committed; otherwise the user moves to step
                            // two with the captcha URL and the password entered here, and this
                            // screen closes.
                            if (null != status && status == 1) {

                                Boolean result = (Boolean) jsonObject.get("result");

                                if (null != result && result) {
                                    //结果返回true 则通过运营商认证，提交运营商认证结果
                                    submitCert("phoneCert");
                                } else {
                                    Intent intent = new Intent(mContext, ChangePhoneStepTwoActivity.class);
                                    intent.putExtra("imgUrl",captchaUrl);
                                    intent.putExtra("password",passwordEdit.getText().toString().trim());
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                // When status is not 1 but doing is true, the check is still in
                                // progress and the certificate is committed anyway; otherwise the
                                // rows the server asks for are revealed, a fresh captcha is loaded
                                // when a URL came back, and the error is shown.
                                Boolean doing = (Boolean) jsonObject.get("doing");
                                if (null != doing && doing) {
                                    //是正在进行中需要再次提交一次认证
                                    submitCert("phoneCert");
                                } else {

                                    //判断是否有图形验证码并刷新或第一次出现
                                    String value = (String) jsonObject.get("value");
                                    if ("sms".equals(value)) {
                                        codeLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (!TextUtils.isEmpty(captchaUrl)) {
                                        captchaLayout.setVisibility(View.VISIBLE);
                                        loadCaptcha(captchaUrl);
                                    }

                                    if (!TextUtils.isEmpty((String) jsonObject.get("errorMsg"))) {
                                        DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) jsonObject.get("errorMsg") + "\",请稍后再试",
                                                "确定", "", 0, 0, false, null, null);
                                    } else {
                                        DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                    }
                                }
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        super.onFailure(call, t);
                        //消除加在obj中的dialog
                        for (Object o : obj) {
                            if (o instanceof Dialog) {
                                ((Dialog) o).dismiss();
                            } else if (o instanceof RotateAnimation) {
                                ((RotateAnimation) o).cancel();
                            }
                        }
                    }
                });
            }
        });

    }


    /**
     * Commits the given certificate type; only a body whose status equals SUCCESS opens the
     * timeline screen with the phone and closes this one, any other reply leaves the user here
     * with no message from this method.
     */
    void submitCert(String certType) {
        ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        apiService.commitCert(certType).enqueue(new CookieCallBack<BasicResponse>(mContext) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                BasicResponse basicResponse = response.body();
                if (basicResponse != null && "SUCCESS".equals(basicResponse.getStatus())) {
                    //开启时间轴
                    Intent intent = new Intent(mContext, ChangePhoneTimeLineActivity.class);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BasicResponse> call, Throwable t) {
                super.onFailure(call, t);

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each validation failure shows a message and breaks out of the switch, so no request is
        // sent.
        switch (v.getId()) {
            case R.id.btnGetCode:
                // While the captcha row is visible, an SMS code is requested only with a captcha
                // of at least 4 trimmed characters.
                if(captchaLayout.getVisibility()==View.VISIBLE){
                    String captcha = captchaEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(captcha)||captcha.length()<4){
                        showMessage("请输入正确的图形验证码");
                        break;
                    }
                }
                requestSmsCode();
                break;
            case R.id.btnConfirm:
                // Fields are checked in the order password, SMS code, captcha, and the codes are
                // required only when their rows are visible; the first failure stops the rest,
                // e.g. an empty password is reported even if the codes are missing too.
                Map<String, String> paramsMap = new HashMap<>();
                //服务密码必填
                if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                    showMessage("请输入服务密码");
                    break;
                } else {
                    paramsMap.put("password", passwordEdit.getText().toString().trim());
                }
                //显示了短信验证码就必填
                if (codeLayout.getVisibility() == View.VISIBLE) {
                    String smsCode = smsCodeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(smsCode) || smsCode.length() < 4) {
                        showMessage("请输入正确的短信验证码");
                        break;
                    } else {
                        paramsMap.put("smsCode", smsCodeEdit.getText().toString().trim());
                    }
                }
                //显示了图形验证就必填
                if (captchaLayout.getVisibility() == View.VISIBLE) {
                    String captcha = captchaEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
                        showMessage("请输入正确的图形验证码");
                        break;
                    } else {
                        paramsMap.put("captcha", captchaEdit.getText().toString().trim());
                    }
                }
                // phone is added last from the intent value rather than from user input.
                paramsMap.put("phone", phone);
                //请求接口
                verifyPhone(paramsMap);

                break;
            case R.id.btnForget:
                //打开WebView
                Intent intent = new Intent(mContext, WebViewActivity.class);
                Bundle forgetBundle = new Bundle();
                forgetBundle.putString("web_activity_link", forgetPassUrl);
                forgetBundle.putString("web_activity_title", "手机认证");
                intent.putExtras(forgetBundle);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; the event is still passed on to the superclass.
        switch (item.getItemId()) {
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
        // Cancelling the resend timer stops its ticks from updating the button after the screen is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
