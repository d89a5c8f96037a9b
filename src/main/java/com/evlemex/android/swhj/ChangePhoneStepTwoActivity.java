/*
 * Runs the second step of changing the account phone number: it shows the stored phone number,
 * sends an SMS code (with an image captcha when the server asks for one), and submits that code
 * with the password taken from the launching Intent. initView reads preferences and Intent extras,
 * and resumes any SMS lockout still running. onClick checks the inputs and then calls sendSmsCode
 * or submitPhoneChange, while loadCaptcha and showCaptchaImage fetch the captcha picture. The
 * submit, SMS and captcha work each run inside showLoadingDialog. It hands its spinner and dialog
 * to a callback, which must dismiss and cancel them once the request ends. Two pieces of state are
 * shared: the SENDSMS_TIME preference ties the send button lockout across screens, and
 * lastImageLoadTime throttles image downloads.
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
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The view fields are bound once in initView and then read by the click handler and by network
 * callbacks that run after the requests finish.
 */
public class ChangePhoneStepTwoActivity extends UmengActivity implements View.OnClickListener {

    /**
     * Holds the timer most recently created by startCountDown, so that onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    EditText smsCodeInput, captchaInput;
    Button getCodeButton, confirmButton;
    TextView phoneView, phoneMiddleView;
    LinearLayout captchaLayout;
    ImageView captchaImage;
    /**
     * password and imageUrl come from the launching Intent. phone is the stored "username"
     * preference, shown on screen and sent with the submit request.
     */
    String password, imageUrl, phone;
    /**
     * Written by the image download threads once a fetch completes. loadCaptcha and
     * showCaptchaImage refuse to start another download within 3000 ms of it. Its starting value
     * of 0 lets the first load through.
     */
    long lastImageLoadTime = 0;

    @Override
    void onResume2() {
    }

    @Override
    void onPause2() {
    }

    /**
     * Binds the views, fills in the phone number, restores the send button lockout, and shows the
     * captcha at once when the caller asked for it.
     */
    @Override
    void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_phone_step_two);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.title);
        // The toolbar title is blanked because the screen title is shown in the separate title
        // TextView.
        toolbar.setTitle("");
        titleText.setText("手机认证");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneMiddleView = (TextView) findViewById(R.id.phoneMiddleTv);
        phoneMiddleView.setTextColor(getResources().getColor(R.color.colorPrimary));

        captchaImage = (ImageView) findViewById(R.id.imgCaptcha);
        captchaInput = (EditText) findViewById(R.id.edtCaptcha);
        captchaLayout = (LinearLayout) findViewById(R.id.captChaLayout);

        smsCodeInput = (EditText) findViewById(R.id.edtCode);
        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        confirmButton = (Button) findViewById(R.id.btnConfirm);

        phoneView = (TextView) findViewById(R.id.tvPhone);
        // Falls back to an empty string when no username is stored. That empty value is then both
        // displayed and sent.
        phone = PrefsUtils.getString(mContext, "username", "");
        phoneView.setText(phone);

        // Resumes the 60-second lockout from the last successful send. For example, if the send
        // was 45,300 ms ago, integer division gives 45 elapsed seconds, so the button stays locked
        // for 15 more. With no stored time the default is 0, the difference is huge, and no
        // countdown starts.
        long myTime = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0L);
        long currentTime = System.currentTimeMillis();
        //距上次发送短信不足60秒时继续倒计时
        if ((currentTime - myTime) / 1000 < 60) {
            int secondUTilStop = 60 - (int) ((currentTime - myTime) / 1000);
            startCountDown(secondUTilStop);
        }

        getCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        // imageUrl works only as a flag here. Only the exact value "getImg" shows the captcha row
        // and fetches a fresh image; any other value, or null, leaves the row as the layout
        // defines it.
        password = getIntent().getStringExtra("password");
        imageUrl = getIntent().getStringExtra("imgUrl");
        if ("getImg".equals(imageUrl)) {
            captchaLayout.setVisibility(View.VISIBLE);
            loadCaptcha();
        }
    }

    /**
     * 开始提交更改手机的申请
     */
    void submitPhoneChange(final Map<String, String> params) {
        // Adds to the caller's own map, so the params built in onClick gain the channel key.
        params.put("channel", "changePhone");
        this.showLoadingDialog(mContext, "提交中...", false, new TaskCallback() {
            @Override
            public void execute(Object... objects) {
                AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost)).request("/rest/LKB/phone/5", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        // objects are the RotateAnimation and Dialog that showLoadingDialog passed
                        // in. The dialog cannot be cancelled by the user, so this loop is the only
                        // thing that closes it after a response.
                        for (Object object : objects) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof RotateAnimation) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                        Map<String, Object> dataMap = response.body();
                        if (dataMap != null) {
                            Boolean przResult = (Boolean) dataMap.get("result");
                            // The casts expect the parsed body to hold booleans as Boolean and
                            // numbers as Double. A numeric status of 1 therefore passes only as
                            // 1.0.
                            Double status = (Double) dataMap.get("status");
                            if (status != null && status == 1.0) {
                                //提交成功，根据przResult分别跳转到不同的界面
                                if (przResult != null && przResult == true) {
                                    verifyPhoneCert("phoneCert");
                                } else {
                                    // finish() removes this step, so Back from the result screen
                                    // does not return to the code form.
                                    Intent intent = new Intent(mContext, ChangePhoneResult.class);
                                    intent.putExtra("result", false);
                                    intent.putExtra("phone", phone);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                // A doing flag of true is handled like a success: the app checks
                                // certification status instead of showing an error.
                                Boolean doing = (Boolean) dataMap.get("doing");
                                if (doing != null && doing == true) {
                                    verifyPhoneCert("phoneCert");
                                } else {
                                    // A missing, empty or literal "none" imgUrl is treated as no
                                    // URL at all.
                                    String imgUrl = "";
                                    String tempString = (String) dataMap.get("imgUrl");
                                    if (!TextUtils.isEmpty(tempString) && !tempString.equals("none")) {
                                        imgUrl = tempString;
                                    }
                                    // The captcha row appears when value is "img" or a usable URL
                                    // came back. Without a URL a fresh image is requested through
                                    // loadCaptcha; otherwise the given URL is downloaded directly.
                                    // Either path is subject to the 3-second throttle.
                                    if ("img".equals((String) dataMap.get("value")) || !TextUtils.isEmpty(imgUrl)) {
                                        //需要图形验证码时显示并加载
                                        captchaLayout.setVisibility(View.VISIBLE);
                                        if (TextUtils.isEmpty(imgUrl)) {
                                            loadCaptcha();
                                        } else {
                                            showCaptchaImage(imgUrl);
                                        }
                                    }
                                    // Shows the server's errorMsg wrapped in a carrier-error
                                    // message when present, otherwise a generic busy message.
                                    if (!TextUtils.isEmpty((String) dataMap.get("errorMsg"))) {
                                        DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) dataMap.get("errorMsg") + "\",请稍后再试", "确定", "", 0, 0, false, null, null);
                                    } else {
                                        DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable throwable) {
                        super.onFailure(call, throwable);
                        for (Object object : objects) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof RotateAnimation) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    //向后端查询是否已通过认证
    void verifyPhoneCert(String type) {
        AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost)).queryCertStatus(type).enqueue(new CookieCallBack<BasicResponse>(mContext) {
            @Override
            public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                super.onResponse(call, response);
                BasicResponse body = response.body();
                if (body != null && "SUCCESS".equals(body.getStatus())) {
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

    //获取图形验证码
    void loadCaptcha() {
        // Example: if the last download finished at 10,000 ms and now is 12,500 ms, the gap is
        // 2,500, below 3,000, so only the toast shows. The gap is measured from when the previous
        // download completed, not from when it started.
        if (System.currentTimeMillis() - lastImageLoadTime < 3000) {
            showToast("点击太过频繁,请3秒后再试");
        } else {
            this.showLoadingDialog(mContext, "获取图形验证码", false, new TaskCallback() {
                @Override
                public void execute(Object... objects) {
                    ApiService service = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", PrefsUtils.getString(mContext, "username", ""));
                    params.put("channel", "changePhone");
                    service.request("/rest/LKB/phone/3", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                        @Override
                        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                            super.onResponse(call, response);
                            Map<String, Object> resultMap = response.body();
                            if (resultMap != null) {
                                Double status = (Double) resultMap.get("status");
                                if (status != null && status == 1.0) {
                                    // A Handler built with no Looper argument binds to the current
                                    // thread. That is the thread delivering this Retrofit
                                    // callback, which on Android is the main thread, so
                                    // handleMessage may update the image view and close the
                                    // dialog.
                                    final Handler handler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            BitmapDrawable drawable = (BitmapDrawable) msg.obj;
                                            if (drawable != null)
                                                captchaImage.setBackground(drawable);
                                            for (Object object : objects) {
                                                if (object instanceof Dialog) {
                                                    ((Dialog) object).dismiss();
                                                } else if (object instanceof RotateAnimation) {
                                                    ((RotateAnimation) object).cancel();
                                                }
                                            }
                                        }
                                    };
                                    // The download runs on a new thread because Android forbids
                                    // network I/O on the main thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BitmapDrawable drawable = new BitmapDrawable(AppUtils.downloadImage((String) resultMap.get("imgUrl"), true));
                                            Message message = handler.obtainMessage();
                                            message.obj = drawable;
                                            handler.sendMessage(message);
                                            // The throttle clock is set on the worker thread after
                                            // the message is posted, so the 3-second window begins
                                            // at the end of the download.
                                            lastImageLoadTime = System.currentTimeMillis();
                                        }
                                    }).start();
                                } else {
                                    // A status other than 1.0 closes the spinner before the error
                                    // dialog, so the two dialogs do not stack.
                                    for (Object object : objects) {
                                        if (object instanceof Dialog) {
                                            ((Dialog) object).dismiss();
                                        } else if (object instanceof RotateAnimation) {
                                            ((RotateAnimation) object).cancel();
                                        }
                                    }
                                    if (!TextUtils.isEmpty((String) resultMap.get("errorMsg"))) {
                                        DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) resultMap.get("errorMsg") + "\",请稍后再试", "确定", "", 0, 0, false, null, null);
                                    } else {
                                        DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                            super.onFailure(call, t);
                            for (Object object : objects) {
                                if (object instanceof Dialog) {
                                    ((Dialog) object).dismiss();
                                } else if (object instanceof RotateAnimation) {
                                    ((RotateAnimation) object).cancel();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Does the same download-and-display as loadCaptcha, under the same 3-second throttle, but
     * skips the captcha request and uses a URL already returned by the submit response.
     */
    void showCaptchaImage(final String url) {
        if (System.currentTimeMillis() - lastImageLoadTime < 3000) {
            showToast("点击太过频繁,请3秒后再试");
        } else {
            this.showLoadingDialog(mContext, "获取图形验证码", false, new TaskCallback() {
                @Override
                public void execute(Object... objects) {
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            BitmapDrawable drawable = (BitmapDrawable) msg.obj;
                            if (drawable != null)
                                captchaImage.setBackground(drawable);
                            for (Object object : objects) {
                                if (object instanceof Dialog) {
                                    ((Dialog) object).dismiss();
                                } else if (object instanceof RotateAnimation) {
                                    ((RotateAnimation) object).cancel();
                                }
                            }
                        }
                    };
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDrawable drawable = new BitmapDrawable(AppUtils.downloadImage(url, true));
                            Message message = handler.obtainMessage();
                            message.obj = drawable;
                            handler.sendMessage(message);
                            lastImageLoadTime = System.currentTimeMillis();
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Builds a loading dialog and hands its spinner animation and the dialog to taskCallback,
     * which starts the real work. When countDown is false, the callback runs right away, before
     * the dialog is shown. When it is true, the callback waits until whatever remains of the 60
     * seconds since SENDSMS_TIME has passed. Every caller here passes false.
     */
    private void showLoadingDialog(Context context, String describe, boolean countDown, final TaskCallback taskCallback) {
        final Dialog loadDialog = new Dialog(context, R.style.EvleMexDialog);
        loadDialog.setContentView(R.layout.dialog_loading);
        loadDialog.setCanceledOnTouchOutside(false);
        // Neither outside touches nor Back can close the dialog, so each callback must dismiss it
        // on every outcome.
        loadDialog.setCancelable(false);
        final TextView loadingView = (TextView) loadDialog.findViewById(R.id.tvView);
        TextView describeTv = (TextView) loadDialog.findViewById(R.id.describeTv);
        describeTv.setText(describe);
        if (!countDown) {
            loadingView.setText("");
            loadingView.setBackgroundResource(R.drawable.loading);
            // Spins the indicator around its own centre once per second, repeating until a
            // callback cancels it.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
            loadingView.startAnimation(rotateAnimation);
            // The animation is passed first and the dialog second. The receivers test each
            // object's type, so the order does not matter to them.
            taskCallback.execute(rotateAnimation, loadDialog);
        } else {
            long mytime = PrefsUtils.getLong(mContext, "SENDSMS_TIME", 0L);
            long currentTime = System.currentTimeMillis();
            // Example: a send made 20,000 ms ago gives a 40,000 ms timer. Each tick shows the
            // whole seconds left, such as "39s", before the spinner starts and the callback runs.
            new CountDownTimer(60000 - (currentTime - mytime), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    loadingView.setText(millisUntilFinished / 1000 + "s");
                }

                @Override
                public void onFinish() {
                    loadingView.setText("");
                    loadingView.setBackgroundResource(R.drawable.loading);
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
                    loadingView.startAnimation(rotateAnimation);
                    taskCallback.execute(rotateAnimation, loadDialog);
                }
            }.start();
        }
        // Shown after the callback has already run. Its requests are asynchronous, so their
        // responses arrive after the dialog is on screen.
        loadDialog.show();
    }

    /**
     * Sends the SMS code request to /rest/LKB/phone/4, adding the captcha when that row is
     * visible. A success records the send time in SENDSMS_TIME, which initView and
     * showLoadingDialog use to enforce the 60-second wait, and locks the button.
     */
    void sendSmsCode() {
        this.showLoadingDialog(mContext, "获取短信验证码", false, new TaskCallback() {
            @Override
            public void execute(Object... objects) {
                ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", phone);
                params.put("channel", "changePhone");
                if (captchaLayout.getVisibility() == View.VISIBLE) {
                    // onClick has already required at least 4 characters in this field before
                    // calling here.
                    params.put("captcha", captchaInput.getText().toString().trim());
                }
                apiService.request("/rest/LKB/phone/4", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        for (Object object : objects) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof RotateAnimation) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                        Map<String, Object> dataMap = response.body();
                        if (dataMap != null) {
                            Double status = (Double) dataMap.get("status");
                            // Success needs both HTTP 200 and a body status of 1.0. Any other
                            // combination shows the server's errorMsg or the generic message.
                            if (response.code() == 200 && status != null && status == 1.0) {
                                PrefsUtils.putLong(mContext, "SENDSMS_TIME", System.currentTimeMillis());
                                showToast("验证码发送成功");
                                startCountDown(60);
                            } else {
                                Object errorObject = dataMap.get("errorMsg");
                                if (errorObject != null && !TextUtils.isEmpty((String) errorObject)) {
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String) errorObject + "\",请稍后再试", "确定", "", 0, 0, false, null, null);
                                } else {
                                    DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        super.onFailure(call, t);
                        for (Object object : objects) {
                            if (object instanceof Dialog) {
                                ((Dialog) object).dismiss();
                            } else if (object instanceof RotateAnimation) {
                                ((RotateAnimation) object).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Locks the get-code button, greys it, and counts down in whole seconds before restoring the
     * button's text, colour and enabled state. For example, seconds = 60 gives a 60,000 ms timer
     * ticking once per second.
     */
    private void startCountDown(int seconds) {
        getCodeButton.setEnabled(false);
        getCodeButton.setBackgroundColor(Color.parseColor("#BEBEBE"));
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Builds the label from the regain and second string resources around the
                // remaining seconds. For example, 59,980 ms left shows 59.
                getCodeButton.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }

            @Override
            public void onFinish() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
                getCodeButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        countDownTimer.start();
    }

    /**
     * The toolbar up arrow closes this screen; the result of the superclass call is still
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the lockout timer so its callbacks stop updating the button after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Checks the inputs before each action. Confirm needs an SMS code of at least 4 trimmed
     * characters and, when the captcha row is visible, a captcha of at least 4 characters; only
     * then does it submit. Get-code applies the same captcha check before sending. Tapping the
     * image asks for a new captcha, subject to the throttle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnConfirm:
                String code = smsCodeInput.getText().toString().trim();
                if (!TextUtils.isEmpty(code) && code.length() >= 4) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("smsCode", code);
                    if (captchaLayout.getVisibility() == View.VISIBLE) {
                        String captcha = captchaInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(captcha) && captcha.length() >= 4) {
                            params.put("captcha", captcha);
                        } else {
                            showToast("请输入正确的图形验证码");
                            // Leaving the switch here skips the submission entirely, after the
                            // toast.
                            break;
                        }
                    }
                    // The phone number is read again from preferences, and the password is
                    // whatever the launching Intent supplied, which may be null.
                    params.put("phone", PrefsUtils.getString(mContext, "username", ""));
                    params.put("password", password);
                    submitPhoneChange(params);
                } else {
                    showToast("请输入正确的短信验证码");
                }
                break;
            case R.id.btnGetCode:
                if (captchaLayout.getVisibility() == View.VISIBLE) {
                    String captcha = captchaInput.getText().toString().trim();
                    if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
                        showToast("请输入正确的图形验证码");
                        break;
                    }
                }
                sendSmsCode();
                break;
            case R.id.imgCaptcha:
                loadCaptcha();
                break;
        }
    }
}
