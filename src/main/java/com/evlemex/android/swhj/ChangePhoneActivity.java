/*
 * Lets the user switch the account to a new phone number by requesting a verification code for it
 * and then submitting the number with that code. Every edit, touch and button position is appended
 * to uiActions, and the whole list goes out with each code request. If the server asks for a
 * picture captcha, a dialog fetches the image on a worker thread and repeats the request with the
 * typed answer. The send time and returned token are saved in preferences, so a reopened screen
 * resumes the 60-second lockout and can still submit. The submit response opens either a further
 * certification screen or the result screen.
 */
package com.evlemex.android.swhj;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.PhoneInfomation;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import library.util.KeyboardUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Both buttons share this activity as click listener, and onClick picks the branch by view id.
 */
public class ChangePhoneActivity extends UmengActivity implements View.OnClickListener {
    EditText phoneEdit;
    EditText smsCodeEdit;
    Button getCodeButton;
    Button confirmButton;
    private CountDownTimer countDownTimer;

    /**
     * Static, so every instance of this screen shares it. It is reloaded from preferences on each
     * onResume and overwritten when a code request succeeds.
     */
    private static String captchaToken; //短信验证码token

    private final String controllerName = "userChangePhoneCtrl";

    /**
     * Interaction log sent with every code request. It is cleared only after a request that does
     * not demand a picture captcha, so dialog actions pile up on top of the earlier ones until a
     * code is actually sent.
     */
    ArrayList<UIAction> uiActions = new ArrayList<>();
    /**
     * Geometry and touch fields are kept as strings because they are only ever put into the JSON
     * payload. They stay empty until the matching listener first runs.
     */
    private String buttonX = "";
    private String buttonY = "";
    private String buttonWidth = "";
    private String buttonHeight = "";
    /**
     * Raw screen coordinates of the most recent touch event on the get-code button, so at click
     * time they hold the last event before the click.
     */
    private String touchX = "";
    private String touchY = "";
    /**
     * Same as touchX/touchY, but for the OK button of the picture-captcha dialog.
     */
    private String dialogTouchX = "";
    private String dialogTouchY = "";
    private String dialogButtonWidth = "";
    private String dialogButtonHeight = "";
    private String dialogButtonX = "";
    private String dialogButtonY = "";

    @Override
    void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_phone_layout);
        // The first logged action is an init entry with an empty value.
        uiActions.add(AppUtils.createUIAction(controllerName, "", "init"));

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.title);
        toolBar.setTitle("");
        titleView.setText("更换手机号");
        setSupportActionBar(toolBar);

        // The up arrow is handled in onOptionsItemSelected, which closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phoneEdit = (EditText) findViewById(R.id.edtPhone);
        smsCodeEdit = (EditText) findViewById(R.id.edtSmsCode);

        getCodeButton = (Button) findViewById(R.id.btnGetCode);
        confirmButton = (Button) findViewById(R.id.btnConfirm);

        // Resumes the lockout from the saved send time. For example, a code sent 25 s ago gives
        // 25, so the countdown runs for the remaining 35 s. With no saved time the default 0 makes
        // the difference far above 60, so no countdown starts.
        long sendTime = PrefsUtils.getLong(context, "SENDSMS_TIME", 0L);
        long now = System.currentTimeMillis();
        if ((now - sendTime) / 1000 < 60) {
            startCountdown(60 - (int) ((now - sendTime) / 1000));
        }

        setListeners();
    }

    void setListeners() {
        getCodeButton.setOnClickListener(this);

        // Returns false so the touch is not consumed and the click listener still fires. It only
        // records where the finger was.
        getCodeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchX = String.valueOf(motionEvent.getRawX());
                touchY = String.valueOf(motionEvent.getRawY());
                return false;
            }
        });

        confirmButton.setOnClickListener(this);

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Logs the full current text on every change. It also measures the get-code button
            // here, because the button is laid out by the time the user types; those values go
            // into the click payload.
            @Override
            public void afterTextChanged(Editable editable) {
                uiActions.add(AppUtils.createUIAction(controllerName, phoneEdit.getText().toString(), "填写手机号"));
                int[] point = new int[2];
                getCodeButton.getLocationOnScreen(point);
                buttonWidth = String.valueOf(getCodeButton.getWidth());
                buttonHeight = String.valueOf(getCodeButton.getHeight());
                buttonX = String.valueOf(point[0]);
                buttonY = String.valueOf(point[1]);
            }
        });

        smsCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Logs the full code text after every change.
                uiActions.add(AppUtils.createUIAction(controllerName, smsCodeEdit.getText().toString(), "填写验证码"));
            }
        });
    }

    @Override
    void loadData() {
    }

    @Override
    void releaseResources() {
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so no tick updates the button after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the token saved by requestSmsCode, so a code sent before the activity was
        // recreated can still be submitted. If no code was ever sent, the empty default is used.
        captchaToken = PrefsUtils.getString(context, "SENDSMS_TOKEN", "");
    }

    /* 提交更换手机号 */
    void submitChange() {
        // The loading dialog is dismissed in both onResponse and onFailure.
        DialogUtils.showLoading(context, "提交中...");
        ApiService api = AppUtils.createApi(String.format(AppConfig.urlFormat, AppConfig.apiHost));
        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneEdit.getText().toString().trim());
        params.put("captcha", smsCodeEdit.getText().toString().trim());
        params.put("captchaToken", captchaToken);
        api.changePhone(params).enqueue(new CookieCallBack<Map<String, Object>>(context) {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();

                Map<String, Object> data = response.body();
                // With a null body the loading dialog closes and nothing else happens: no message
                // and no navigation.
                if (data != null) {
                    Boolean isNeedPhoneCert = (Boolean) data.get("isNeedPhoneCert");
                    // A missing flag counts as false and leads to the success screen.
                    if (isNeedPhoneCert != null && isNeedPhoneCert) {
                        // This screen is not finished here, so the user can come back to it from
                        // the certification step.
                        Intent intent = new Intent(context, ChangePhoneStepOneActivity.class);
                        intent.putExtra("phone", (String) data.get("phone"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, ChangePhoneResult.class);
                        intent.putExtra("phone", (String) data.get("phone"));
                        intent.putExtra("result", true);
                        startActivity(intent);
                        // Finishing after the success screen opens removes this form from the back
                        // stack.
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                if (AppUtils.isPhoneValid(phoneEdit.getText().toString().trim())) {
                    String code = smsCodeEdit.getText().toString().trim();
                    // Rejects codes shorter than 4 characters after trimming, so "123" fails and
                    // "1234" passes. No upper length is checked here.
                    if (TextUtils.isEmpty(code) || code.length() < 4) {
                        showToast("请输入正确的验证码");
                    } else {
                        submitChange();
                    }
                } else {
                    showToast("请输入正确的手机号");
                }
                break;

            case R.id.btnGetCode:
                // Compares with the stored username, which holds the current account phone. The
                // same number is refused before the format is even checked.
                if(phoneEdit.getText().toString().trim().equals(PrefsUtils.getString(context, "username", ""))){
                    showToast("不能更换为当前注册手机号");
                    return;
                }

                if(AppUtils.isPhoneValid(phoneEdit.getText().toString().trim())){
                    JSONObject uiActionObj = new JSONObject();
                    JSONObject touchObj = new JSONObject();
                    JSONObject buttonObj = new JSONObject();
                    // If building the JSON throws, the partly filled object is still logged.
                    try {
                        touchObj.put("x", touchX);
                        touchObj.put("y", touchY);

                        buttonObj.put("x", buttonX);
                        buttonObj.put("y", buttonY);
                        buttonObj.put("width", buttonWidth);
                        buttonObj.put("height", buttonHeight);

                        uiActionObj.put("touch", touchObj);
                        uiActionObj.put("button", buttonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    uiActions.add(AppUtils.createUIAction(controllerName, uiActionObj.toString(), "点击发送验证码按钮"));

                    // The first request carries an empty picture captcha. The dialog path calls
                    // this again with the typed answer.
                    requestSmsCode(phoneEdit.getText().toString().trim(), "");
                }else{
                    showToast("请输入正确的手机号");
                }
                break;
        }
    }

    /**
     * Disables and greys the button for the lockout; onFinish restores its colours, label and
     * enabled state.
     */
    private void startCountdown(int maxSecends) {
        getCodeButton.setEnabled(false);
        getCodeButton.setBackgroundColor(Color.parseColor("#F6F6F6"));
        getCodeButton.setTextColor(Color.parseColor("#999999"));

        // Duration in milliseconds with one tick per second. Each tick shows the remaining whole
        // seconds between the regain and second strings, so 42,300 ms left shows 42.
        countDownTimer = new CountDownTimer(maxSecends * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                getCodeButton.setText(getString(R.string.regain) + millisUntilFinished / 1000 + getString(R.string.second));
            }

            public void onFinish() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
                getCodeButton.setTextColor(Color.parseColor("#3aa33a"));
                getCodeButton.setBackgroundColor(Color.parseColor("#ECF8EC"));
            }
        };
        countDownTimer.start();
    }

    private void requestSmsCode(final String phone, String imageCaptcha) {
        DialogUtils.showLoading(this, "获取中...");
        String server = String.format(AppConfig.urlFormat, AppConfig.apiHost);
        ApiService apiService = AppUtils.createApi(server);

        // The map carries mixed value types: the uiActions list itself, a device info object, and
        // plain strings.
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("uiAction", uiActions);
        PhoneInfomation deviceInfo = AppUtils.getPhoneInfo(context);
        // The push registration id is cleared on the device info before it is sent.
        deviceInfo.setPushRegId(null);
        params.put("device", deviceInfo);
        params.put("picCaptcha", imageCaptcha);
        params.put("event", "changePhone");

        apiService.sendCaptcha(params).enqueue(new CookieCallBack<Map<String, Object>>(context) {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                super.onResponse(call, response);
                DialogUtils.dismissLoading();

                Map<String , Object> data = response.body();
                if(data != null){
                    Boolean needImageCaptcha = (Boolean) data.get("needImageCaptcha");
                    // When a picture captcha is demanded, no token is stored, no countdown starts
                    // and uiActions is kept for the retry.
                    if(needImageCaptcha != null && needImageCaptcha){
                        String tip = (String) data.get("msg");
                        showImageCaptchaDialog(context, tip);
                    }else{
                        String captchaType = (String) data.get("captchaType");
                        // The sms type gives a toast and hides the keyboard, and voice gives an
                        // alert. Any other type shows no message, but still stores the token and
                        // starts the countdown below.
                        if (captchaType != null && captchaType.equals("sms")) {
                            showToast("短信验证码发送成功");
                            KeyboardUtils.hideKeyboard(context, phoneEdit);
                        } else if (captchaType != null && captchaType.equals("voice")) {
                            DialogUtils.showAlert(context, "语音验证码发送成功,请注意接听电话", "确定", "", 0, 0, false, null, null);
                        }
                        uiActions.clear();

                        captchaToken = (String) data.get("captchaToken");
                        // The token and send time are persisted for onResume and setupViews. The
                        // phone is saved under a separate key as well.
                        PrefsUtils.putString(context, "SENDSMS_TOKEN", captchaToken);
                        PrefsUtils.putLong(context, "SENDSMS_TIME", System.currentTimeMillis());
                        PrefsUtils.putString(context, "REGISTER_SENDSMS_PHONE", phone);
                        startCountdown(60);
                    }
                }else{
                    // Shown only for an empty body. A network failure just closes the loading
                    // dialog.
                    showToast("验证码发送失败");
                }
            }
            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                super.onFailure(call, t);
                DialogUtils.dismissLoading();
            }
        });
    }

    public void showImageCaptchaDialog(Context ctx, String tip){
        final Dialog dialog = new Dialog(ctx, R.style.EvleMexDialog);
        dialog.setContentView(R.layout.dialog_input_layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        View wrapper = dialog.findViewById(R.id.root);
        ViewGroup.LayoutParams wrapperParams = wrapper.getLayoutParams();
        // The dialog is five sixths of the screen width; for example, 1080 gives 900.
        wrapperParams.width = AppConfig.screenWidth * 5 / 6;
        wrapper.setLayoutParams(wrapperParams);

        final EditText captchaEdit = (EditText) dialog.findViewById(R.id.captcha);
        final ImageView captchaImage = (ImageView) dialog.findViewById(R.id.imageCaptcha);

        // The server message replaces the layout text only when it is non-empty.
        if (!TextUtils.isEmpty(tip)) {
            TextView tipTv = (TextView) dialog.findViewById(R.id.tipTv);
            tipTv.setText(tip);
        }

        final TextView captchaHint = (TextView) dialog.findViewById(R.id.captchaHint);
        // Loads the first image as soon as the dialog is built, using the phone currently in the
        // field.
        loadCaptchaImage(captchaImage, phoneEdit.getText().toString().trim());

        final Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the get-code button, this button is measured at click time, because it
                // only exists while the dialog is shown.
                int[] point = new int[2];
                okButton.getLocationOnScreen(point);
                dialogButtonWidth = String.valueOf(okButton.getWidth());
                dialogButtonHeight = String.valueOf(okButton.getHeight());
                dialogButtonX = String.valueOf(point[0]);
                dialogButtonY = String.valueOf(point[1]);

                String capt = captchaEdit.getText().toString().trim();
                // Needs at least 4 characters after trimming, the same length rule as the SMS
                // code.
                if(!TextUtils.isEmpty(capt) && capt.length() >= 4){
                    JSONObject uiActionObj = new JSONObject();
                    JSONObject touchObj = new JSONObject();
                    JSONObject buttonObj = new JSONObject();
                    try {
                        touchObj.put("x", dialogTouchX);
                        touchObj.put("y", dialogTouchY);

                        buttonObj.put("x", dialogButtonX);
                        buttonObj.put("y", dialogButtonY);
                        buttonObj.put("width", dialogButtonWidth);
                        buttonObj.put("height", dialogButtonHeight);

                        uiActionObj.put("touch", touchObj);
                        uiActionObj.put("button", buttonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    uiActions.add(AppUtils.createUIAction(controllerName, uiActionObj.toString(), "点击图片验证码弹框确定按钮"));

                    // Retries the code request with the answer. If the server demands a picture
                    // captcha again, a new dialog opens.
                    requestSmsCode(phoneEdit.getText().toString().trim(), capt);
                    dialog.dismiss();
                }else {
                    showToast("请填写正确的验证码");
                }
            }
        });
        // Returns false so the OK click still fires after the touch coordinates are recorded.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dialogTouchX = String.valueOf(motionEvent.getRawX());
                dialogTouchY = String.valueOf(motionEvent.getRawY());
                return false;
            }
        });
        // Tapping the hint or the image logs a refresh and downloads a fresh picture.
        captchaHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiActions.add(AppUtils.createUIAction(controllerName, "", "刷新图片验证码"));
                loadCaptchaImage(captchaImage, phoneEdit.getText().toString().trim());
            }
        });
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiActions.add(AppUtils.createUIAction(controllerName, "", "刷新图片验证码"));
                loadCaptchaImage(captchaImage, phoneEdit.getText().toString().trim());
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
                // Logs the full answer after every change.
                uiActions.add(AppUtils.createUIAction(controllerName, captchaEdit.getText().toString(), "填写图片验证码"));
            }
        });
        dialog.show();

    }

    void loadCaptchaImage(final ImageView imageView, final String phone){
        // An invalid phone only shows a toast, and no image is requested.
        if(!AppUtils.isPhoneValid(phone)){
            showToast("请输入正确的手机号");
        }else{
            DialogUtils.showLoading(context, "获取中...");
            // The no-argument Handler binds to the calling thread's Looper, which is the UI thread
            // here, so the bitmap is set on the UI thread while the download runs on the worker
            // thread.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A null bitmap means the download failed. The loading dialog is dismissed in
                    // either case.
                    if (msg.obj != null) {
                        imageView.setImageDrawable(new BitmapDrawable((Bitmap) msg.obj));
                    } else {
                        showToast("图形验证码获取失败");
                    }
                    DialogUtils.dismissLoading();
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage();
                    // The image URL is the API base plus the picture captcha path with the phone
                    // as a query parameter.
                    msg.obj = AppUtils.getBitmap(String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/rest/captcha/picture?phone=" + phone, true);
                    handler.sendMessage(msg);
                }
            }).start();
        }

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
}
