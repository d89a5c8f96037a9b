/*
 * Runs the second step of phone verification: the user asks for an SMS code, optionally solves an
 * image captcha, and submits both with the phone number and password to the API. Each network
 * action goes through showLoadingDialog, which shows a non-cancelable spinner dialog and hands it
 * to a task callback; the Retrofit callback dismisses that dialog when the call ends. The captcha
 * row stays hidden until the previous screen passes imgUrl "getImg" or a server reply asks for a
 * captcha. The time of the last successful SMS send is kept in preferences under SENDSMS_TIME, so
 * a 60-second resend lock survives leaving and reopening this screen.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.callback.TaskCallback;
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

public class PhoneAuthStepTwoActivity extends UmengActivity implements View.OnClickListener {
    EditText codeEdit, captchaEdit;
    Button confirmBtn, getCodeBtn;
    ImageView captchaImg;
    TextView phoneTv;
    LinearLayout captchaLayout;
    /**
     * username comes from preferences, password from the launching intent, and imgUrl is the
     * intent flag that decides whether the captcha row starts visible.
     */
    String username, password, imgUrl;
    @Override
    void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_phone_auth);
        // The step-two layout is added into rootView before the lookups below, so findViewById can
        // find the views it contains.
        View view = LayoutInflater.from(mContext).inflate(R.layout.phone_auth_layout_step2, null);
        LinearLayout rootView = (LinearLayout) findViewById(R.id.rootView);
        rootView.addView(view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.title);
        // The toolbar's own title is blanked so only the custom title TextView shows the heading.
        toolbar.setTitle("");
        title.setText("手机认证");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, HotLineActivity.class));
            }
        });

        phoneTv = (TextView) findViewById(R.id.phoneMiddleTv);
        phoneTv.setTextColor(getResources().getColor(R.color.colorPrimary));
        captchaImg = (ImageView) findViewById(R.id.imgCaptcha);
        captchaEdit = (EditText) findViewById(R.id.edtCaptcha);
        captchaLayout = (LinearLayout) findViewById(R.id.captChaLayout);

        codeEdit = (EditText) findViewById(R.id.edtCode);
        getCodeBtn = (Button) findViewById(R.id.btnGetCode);
        confirmBtn = (Button) findViewById(R.id.btnConfirm);

        username = PrefsUtils.getPref(mContext, "username", "");

        // Resumes a resend lock still in force. Example: a code sent 25 s ago gives (now -
        // smsTime) / 1000 = 25, which is under 60, so the countdown restarts at 60 - 25 = 35 s.
        // With the default 0 the elapsed time is huge and no countdown starts.
        long smsTime = PrefsUtils.getPref(mContext, "SENDSMS_TIME", 0L);
        long now = System.currentTimeMillis();
        if ((now-smsTime)/1000 < 60) {
            int seconds = 60 - (int)((now - smsTime)/1000);
            startCountdown(seconds);
        }

        getCodeBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        captchaImg.setOnClickListener(this);
        password = getIntent().getStringExtra("password");
        imgUrl = getIntent().getStringExtra("imgUrl");
        // "getImg" shows the captcha row at once and fetches a fresh captcha image through the
        // /phone/3 request.
        if ("getImg".equals(imgUrl)) {
            captchaLayout.setVisibility(View.VISIBLE);
            loadCaptcha();
        }
    }

    /**
     * Posts the filled-in form to /phone/5 and sends the user to PhoneAuthResultActivty on success
     * or while the server is still collecting data; otherwise it may show or reload the captcha
     * and then reports an error dialog.
     */
    void submitAuth(final Map<String, String> params) {
        showLoadingDialog(mContext, "提交中...", false, new TaskCallback() {
            @Override
            public void onTask(final Object... args) {
                // The base URL is built by filling AppConfig.urlFormat with the API host; every
                // request in this class uses the same base.
                ApiService apiService = AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                apiService.post("/rest/LKB/phone/5", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        // The loop dismisses the loading dialog that showLoadingDialog passed in
                        // through args.
                        for (Object obj : args) {
                            if (obj instanceof Dialog) {
                                ((Dialog) obj).dismiss();
                            } else if (obj instanceof ObjectAnimator) {
                                ((RotateAnimation) obj).cancel();
                            }
                        }
                        // Retrofit yields a null body for unsuccessful responses; in that case
                        // nothing further is shown beyond the dismissal above.
                        Map<String, Object> map = response.body();
                        if (map != null) {
                            // A captcha answer sent back by the server is written straight into
                            // the captcha field.
                            final String imgCode = (String) map.get("imgCode");
                            if (!TextUtils.isEmpty(imgCode)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captchaEdit.setText(imgCode);
                                    }
                                });
                            }

                            // Numbers in the parsed map are read as Double, so status 1 is
                            // compared numerically. With status 1 the result screen opens with
                            // result true only when "result" is true, and this screen closes.
                            Boolean result  = (Boolean) map.get("result");
                            Double status = (Double) map.get("status");
                            if (status != null && status == 1) {
                                Intent intent = new Intent(mContext, PhoneAuthResultActivty.class);
                                if (result != null && result) {
                                    intent.putExtra("result", true);
                                } else {
                                    intent.putExtra("result", false);
                                }
                                startActivity(intent);
                                finish();
                            } else {
                                // "doing" means the data is still being collected; this counts as
                                // success and the result screen shows a waiting tip.
                                Boolean doing = (Boolean) map.get("doing");
                                if (doing != null && doing) {
                                    Intent intent = new Intent(mContext, PhoneAuthResultActivty.class);
                                    intent.putExtra("result", true);
                                    intent.putExtra("tips", "数据获取中,请耐心等待...");
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // An empty imgUrl or "none" is treated as no URL. The captcha
                                    // row appears when value is "img" or a URL is present: with no
                                    // URL a new image is requested, otherwise the given URL is
                                    // downloaded directly.
                                    String imgUrl = (String) map.get("imgUrl");
                                    if (TextUtils.isEmpty(imgUrl) || imgUrl.equals("none")) {
                                        imgUrl = "";
                                    }

                                    if ("img".equals((String)map.get("value")) || !TextUtils.isEmpty(imgUrl)) {
                                        captchaLayout.setVisibility(View.VISIBLE);
                                        // 加载图形验证码
                                        if (TextUtils.isEmpty(imgUrl)) {
                                            loadCaptcha();
                                        } else {
                                            loadCaptchaImage(imgUrl);
                                        }
                                    }

                                    // The error dialog quotes the server's errorMsg as a carrier
                                    // error when one is present, and otherwise shows a generic
                                    // busy message.
                                    if (!TextUtils.isEmpty((String)map.get("errorMsg"))) {
                                        DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String)map.get("errorMsg") + "\"" + ",请稍后再试", "确定", "", 0, 0, false, null, null);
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
                        for (Object obj : args) {
                            if (obj instanceof Dialog) {
                                ((Dialog) obj).dismiss();
                            } else if (obj instanceof ObjectAnimator) {
                                ((RotateAnimation) obj).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Time of the last finished captcha download. It starts at 0, so the first request is never
     * throttled.
     */
    long lastCaptchaTime = 0l;
    void loadCaptcha() {
        long now = System.currentTimeMillis();
        // Throttles captcha requests to one per 3 s. Example: last download finished at 10,000 ms
        // and a tap comes at 11,500 ms; the gap is 1,500 < 3,000, so a toast is shown and nothing
        // is requested.
        if (now - lastCaptchaTime < 3000) {
            showToast("点击太过频繁,请3秒后再试");
            return;
        }

        showLoadingDialog(mContext, "获取图形验证码", false, new TaskCallback() {
            @Override
            public void onTask(final Object... args) {
                ApiService apiService = AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                final Map<String, String> params = new HashMap<>();
                // The captcha is requested for the phone number saved under "username" in
                // preferences.
                params.put("phone", PrefsUtils.getPref(mContext, "username", ""));
                apiService.post("/rest/LKB/phone/3", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext){
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        // A non-200 code or empty body closes the dialog and shows a network error
                        // toast.
                        if (response.code() != 200 || response.body() == null) {
                            for (Object obj : args) {
                                if (obj instanceof Dialog) {
                                    ((Dialog) obj).dismiss();
                                } else if (obj instanceof ObjectAnimator) {
                                    ((RotateAnimation) obj).cancel();
                                }
                            }
                            Toast.makeText(PhoneAuthStepTwoActivity.this, "网络异常.请重试!", Toast.LENGTH_SHORT).show();
                        } else {
                            final Map<String, Object> map = response.body();
                            final String imgCode = (String) map.get("imgCode");
                            if (!TextUtils.isEmpty(imgCode)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captchaEdit.setText(imgCode);
                                    }
                                });
                            }
                            if (map != null) {
                                Double status = (Double) map.get("status");
                                if (status != null && status.doubleValue() == 1) {
                                    // On status 1 the reply carries the image URL. The dialog
                                    // stays open until the Handler below receives the downloaded
                                    // image.
                                    final String url = (String) map.get("imgUrl");

                                    // The Handler belongs to the thread running this callback. It
                                    // sets the downloaded image as the captcha background and only
                                    // then dismisses the loading dialog.
                                    Handler handler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            BitmapDrawable drawable = (BitmapDrawable) msg.obj;
                                            if (drawable != null) {
                                                captchaImg.setBackground(drawable);
                                            }

                                            for (Object obj : args) {
                                                if (obj instanceof Dialog) {
                                                    ((Dialog)obj).dismiss();
                                                } else if (obj instanceof ObjectAnimator) {
                                                    ((RotateAnimation)obj).cancel();
                                                }
                                            }
                                        }
                                    };

                                    // The image is fetched on a separate thread because Android
                                    // does not allow network access on the main thread. The result
                                    // is posted back through the Handler.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap bitmap = AppUtils.loadBitmap(url, true);
                                            BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                            Message msg = handler.obtainMessage();
                                            msg.obj = drawable;
                                            handler.sendMessage(msg);
                                            // The throttle timestamp is set only after a download,
                                            // so the 3-second window counts from the last image
                                            // received.
                                            lastCaptchaTime = System.currentTimeMillis();
                                        }
                                    }).start();
                                } else {
                                    // Any status other than 1 closes the dialog and shows the same
                                    // carrier or busy error as the other requests.
                                    for (Object obj : args) {
                                        if (obj instanceof Dialog) {
                                            ((Dialog) obj).dismiss();
                                        } else if (obj instanceof ObjectAnimator) {
                                            ((RotateAnimation) obj).cancel();
                                        }
                                    }

                                    if (!TextUtils.isEmpty((String)map.get("errorMsg"))) {
                                        DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String)map.get("errorMsg") + "\"" + ",请稍后再试", "确定", "", 0, 0, false, null, null);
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
                        for (Object obj : args) {
                            if (obj instanceof Dialog) {
                                ((Dialog) obj).dismiss();
                            } else if (obj instanceof ObjectAnimator) {
                                ((RotateAnimation) obj).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same throttle and Handler-plus-thread download as loadCaptcha, but it skips the /phone/3
     * request and downloads a URL the server already supplied.
     */
    void loadCaptchaImage(final String url) {
        long now = System.currentTimeMillis();
        if (now - lastCaptchaTime < 3000) {
            showToast("点击太过频繁,请3秒后再试");
            return;
        }

        showLoadingDialog(mContext, "获取图形验证码", false, new TaskCallback() {
            @Override
            public void onTask(final Object... args) {
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        BitmapDrawable drawable = (BitmapDrawable) msg.obj;
                        if (drawable != null) {
                            captchaImg.setBackground(drawable);
                        }

                        for (Object obj : args) {
                            if (obj instanceof Dialog) {
                                ((Dialog)obj).dismiss();
                            } else if (obj instanceof ObjectAnimator) {
                                ((RotateAnimation)obj).cancel();
                            }
                        }
                    }
                };

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = AppUtils.loadBitmap(url, true);
                        BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        Message msg = handler.obtainMessage();
                        msg.obj = drawable;
                        handler.sendMessage(msg);
                        lastCaptchaTime = System.currentTimeMillis();
                    }
                }).start();
            }
        });
    }

    /**
     * Builds and shows the loading dialog, then calls taskCallback.onTask with the rotation
     * animation and the dialog, so the task can dismiss the dialog when it finishes.
     */
    private void showLoadingDialog(Context context, String describe, boolean interval, final TaskCallback taskCallback){
        final Dialog dialog = new Dialog(context, R.style.EvleMexDialog);
        dialog.setContentView(R.layout.dialog_loading);
        // The dialog cannot be closed by the user; only the request callbacks close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final TextView tvView = (TextView) dialog.findViewById(R.id.tvView);
        TextView describeTv = (TextView) dialog.findViewById(R.id.describeTv);
        describeTv.setText(describe);

        // When interval is false the spinner starts and the task runs right away, before
        // dialog.show(). Because the requests are asynchronous, their dismissal comes after the
        // show.
        if (!interval) {
            tvView.setText("");
            tvView.setBackgroundResource(R.drawable.loading);
            // One full turn about the view's centre each second, repeating Integer.MAX_VALUE times
            // so it keeps spinning.
            RotateAnimation mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mAnim.setFillAfter(true);
            mAnim.setDuration(1000);
            mAnim.setRepeatCount(Integer.MAX_VALUE);
            tvView.startAnimation(mAnim);
            taskCallback.onTask(mAnim, dialog);
        } else {
            // When interval is true the dialog first counts down what remains of the 60 s SMS
            // lock. Example: a send 20 s ago gives 60,000 - 20,000 = 40,000 ms, so it shows about
            // "40s" and counts down each second. The spinner and the task start when the count
            // ends.
            long smsTime = PrefsUtils.getPref(mContext, "SENDSMS_TIME", 0L);
            long now = System.currentTimeMillis();
            new CountDownTimer(60*1000 - (now-smsTime), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tvView.setText(millisUntilFinished/1000 + "s");
                }

                @Override
                public void onFinish() {
                    tvView.setText("");
                    tvView.setBackgroundResource(R.drawable.loading);
                    RotateAnimation mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    mAnim.setFillAfter(true);
                    mAnim.setDuration(1000);
                    mAnim.setRepeatCount(Integer.MAX_VALUE);
                    tvView.startAnimation(mAnim);
                    taskCallback.onTask(mAnim, dialog);
                }
            }.start();
        }
        dialog.show();
    }

    /**
     * Requests an SMS code for the saved phone number through /phone/4. On success it records the
     * send time and locks the button for 60 s.
     */
    void sendSmsCode() {
        showLoadingDialog(mContext, "获取短信验证码", false, new TaskCallback() {
            @Override
            public void onTask(final Object... args) {
                ApiService apiService = AppUtils.getApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost));
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", username);
                // The captcha answer is sent only while the captcha row is visible.
                if (captchaLayout.getVisibility() == View.VISIBLE) {
                    params.put("captcha", captchaEdit.getText().toString().trim());
                }
                apiService.post("/rest/LKB/phone/4", params).enqueue(new CookieCallBack<Map<String, Object>>(mContext) {
                    @Override
                    public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                        super.onResponse(call, response);
                        for (Object obj : args) {
                            if (obj instanceof Dialog) {
                                ((Dialog) obj).dismiss();
                            } else if (obj instanceof ObjectAnimator) {
                                ((RotateAnimation) obj).cancel();
                            }
                        }

                        Map<String, Object> map = response.body();
                        if (map != null) {
                            Double status = (Double) map.get("status");
                            // Success requires both HTTP 200 and status 1. The stored SENDSMS_TIME
                            // is what lets init resume the countdown later.
                            if (response.code() == 200 && status != null && status == 1) {
                                PrefsUtils.putPref(mContext, "SENDSMS_TIME", System.currentTimeMillis());
                                showToast("验证码发送成功");
                                startCountdown(60);
                            } else {
                                // errorMsg is checked for null before the cast, then shown as a
                                // carrier error. Otherwise the generic busy message is used.
                                Object errorMsg = map.get("errorMsg");
                                if (errorMsg != null && !TextUtils.isEmpty((String)errorMsg)) {
                                    DialogUtils.showDialog(mContext, "", "运营商错误:\"" + (String)errorMsg + "\"" + ",请稍后再试", "确定", "", 0, 0, false, null, null);
                                } else {
                                    DialogUtils.showDialog(mContext, "", "系统繁忙请稍后再试", "确定", "", 0, 0, false, null, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                        super.onFailure(call, t);
                        for (Object obj : args) {
                            if (obj instanceof Dialog) {
                                ((Dialog) obj).dismiss();
                            } else if (obj instanceof ObjectAnimator) {
                                ((RotateAnimation) obj).cancel();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Kept as a field so onDestroy can cancel the running countdown.
     */
    private CountDownTimer countDownTimer;
    /**
     * Disables and greys the get-code button, shows the remaining seconds on it, and restores it
     * when time runs out.
     */
    private void startCountdown(int seconds) {
        getCodeBtn.setEnabled(false);
        getCodeBtn.setBackgroundColor(Color.parseColor("#BEBEBE"));
        // Example: seconds = 35 gives a 35,000 ms timer ticking every 1,000 ms. The label counts
        // down from about 35 and is reset at zero.
        countDownTimer = new CountDownTimer(seconds*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getCodeBtn.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }
            @Override
            public void onFinish() {
                // The button is enabled again with its original label and the primary colour.
                getCodeBtn.setEnabled(true);
                getCodeBtn.setText("获取验证码");
                getCodeBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        countDownTimer.start();
    }

    @Override
    void onResumeHook() {

    }

    @Override
    void onPauseHook() {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to the previous step.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * One listener serves the confirm button, the get-code button and the captcha image,
     * dispatching on the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                String smsCode = codeEdit.getText().toString().trim();
                // The SMS code must be non-empty and at least 4 characters after trimming. For
                // example, "123" is rejected with a toast.
                if (TextUtils.isEmpty(smsCode) || smsCode.length() < 4) {
                    showToast("请输入正确的短信验证码");
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("smsCode", smsCode);
                // While the captcha row is visible, its answer must also be at least 4 characters
                // and is added to the submission.
                if (captchaLayout.getVisibility() == View.VISIBLE) {
                    String imgCode = captchaEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(imgCode) || imgCode.length() < 4) {
                        showToast("请输入正确的图形验证码");
                        return;
                    }
                    params.put("captcha", imgCode);
                }

                // The phone number is read from preferences again, and the password comes from the
                // launching intent.
                params.put("phone", PrefsUtils.getPref(mContext, "username", ""));
                params.put("password", password);
                submitAuth(params);
                break;
            case R.id.btnGetCode:
                // Getting a code is blocked until a plausible captcha answer is typed; sendSmsCode
                // then reads the field itself.
                if (captchaLayout.getVisibility() == View.VISIBLE) {
                    String imgCode = captchaEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(imgCode) || imgCode.length() < 4) {
                        showToast("请输入正确的图形验证码");
                        return;
                    }
                }
                sendSmsCode();
                break;
            case R.id.imgCaptcha:
                // Tapping the captcha image asks for a new one, subject to the 3-second throttle.
                loadCaptcha();
                break;
        }
    }
}
