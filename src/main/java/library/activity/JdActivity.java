package library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.HotLineActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.AppConfig;
import com.squareup.picasso.Picasso;

import library.cert.CertConfig;
import library.model.CertType;
import library.model.request.JdLoginReq;
import library.model.respose.LoginNoCodeRes;
import library.net.ApiCallback;
import library.net.ApiClient;
import library.util.CertAgreementUploader;
import library.util.DialogUtil;
import library.util.KeyboardUtil;
import library.util.ToastUtil;
import library.util.prefs.PrefsUtil;
import library.widget.ClearEditText;

import retrofit2.Call;

public class JdActivity extends BaseActivity implements View.OnClickListener {
    TextView titleView;
    Toolbar toolbar;
    ClearEditText userIdEdit;
    ClearEditText pwdEdit;
    ClearEditText picCodeEdit;
    ClearEditText msgCodeEdit;
    CheckBox agreeCheckBox;
    Button confirmButton;
    Button msgCodeButton;
    ImageView picCodeView;
    TextView agreementView;
    TextView agreementPrivacyView;
    TextView forgotPwdView;
    TextView backOldView;
    LinearLayout picCodeLayout;
    LinearLayout msgCodeLayout;
    private String userId = "";
    private String password = "";
    private String imgUrl = "";
    CountDownTimer countDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jd;
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        agreementView = (TextView) findViewById(R.id.tvAgreement);
        agreementPrivacyView = (TextView) findViewById(R.id.tvAgreementPrivacy);
        forgotPwdView = (TextView) findViewById(R.id.tvForgotPwd);
        backOldView = (TextView) findViewById(R.id.tvBackOld);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        userIdEdit = (ClearEditText) findViewById(R.id.cetUserId);
        pwdEdit = (ClearEditText) findViewById(R.id.cetPwd);
        picCodeEdit = (ClearEditText) findViewById(R.id.cetPicCode);
        msgCodeEdit = (ClearEditText) findViewById(R.id.cetMsgCode);
        agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        msgCodeButton = (Button) findViewById(R.id.btnMsgCode);
        picCodeView = (ImageView) findViewById(R.id.ivPicCode);
        picCodeLayout = (LinearLayout) findViewById(R.id.llPicCode);
        msgCodeLayout = (LinearLayout) findViewById(R.id.llMsgCode);
    }

    @Override
    protected void setListeners() {
        agreementPrivacyView.setOnClickListener(this);
        agreementView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        forgotPwdView.setOnClickListener(this);
        picCodeView.setOnClickListener(this);
        msgCodeButton.setOnClickListener(this);
        backOldView.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        initToolbar(toolbar);
        titleView.setText("京东认证");

        TextView tvRight = (TextView) findViewById(R.id.rightTv);
        tvRight.setText(getResources().getString(R.string.hotline));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, HotLineActivity.class));
            }
        });

        restoreCountdown();
        new CertAgreementUploader().upload(context, CertType.JD);
    }

    @Override
    public void onClick(View v) {
        KeyboardUtil.hideKeyboard(context);
        switch (v.getId()) {
            case R.id.tvAgreement:
                Intent intent = new Intent(this, WebViewActivity.class);
                String licenseUrl = CertConfig.baseUrl + "/static/modules/cert/jd/jdLicense.html";
                intent.putExtra("url", licenseUrl);
                startActivity(intent);
                break;
            case R.id.tvAgreementPrivacy:
                intent = new Intent(this, WebViewActivity.class);
                String pageUrl = CertConfig.baseUrl + "/static/pages/crawler_protocol.html";
                intent.putExtra("url", pageUrl);
                startActivity(intent);
                break;
            case R.id.btnConfirm:
                userId = userIdEdit.getText().toString().trim();
                password = pwdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(userId)) {
                    showMessage("请输入正确的京东账号");
                } else if (!agreeCheckBox.isChecked()) {
                    showMessage("请同意《借款服务与隐私协议》、《信息收集及使用规则》");
                } else if (TextUtils.isEmpty(password) || password.length() < 6) {
                    showMessage("请输入正确的密码");
                } else {
                    if (msgCodeLayout.getVisibility() == View.VISIBLE) {
                        String code = msgCodeEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            ToastUtil.getInstance().show("请输入短信验证码");
                            return;
                        }
                        JdLoginReq jdLoginReq = new JdLoginReq(userId, password);
                        jdLoginReq.setSmsCode(code);
                        handleLoginCall(ApiClient.getApi().loginJdWithSmsCode(jdLoginReq));
                    }
                    if (picCodeLayout.getVisibility() == View.VISIBLE) {
                        String code = picCodeEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            ToastUtil.getInstance().show("请输入图片验证码");
                            return;
                        }
                        JdLoginReq jdLoginReq = new JdLoginReq(userId, password, code);
                        handleLoginCall(ApiClient.getApi().loginJdWithPicCode(jdLoginReq));
                    }
                    if (msgCodeLayout.getVisibility() == View.GONE && picCodeLayout.getVisibility() == View.GONE) {
                        handleLoginCall(ApiClient.getApi().loginJd(new JdLoginReq(userId, password)));
                    }
                }
                break;
            case R.id.tvForgotPwd:
                intent = new Intent(this, WebViewActivity.class);
                pageUrl = "https://passport.m.jd.com/findloginpassword/fillAccountName.action";
                intent.putExtra("url", pageUrl);
                startActivity(intent);
                break;
            case R.id.ivPicCode:
                fetchPicCode();
                break;
            case R.id.btnMsgCode:
                requestSmsCode(new JdLoginReq(userId, password));
                break;
            case R.id.tvBackOld:
                Bundle bundle = new Bundle();
                String link = String.format(AppConfig.urlFormat, AppConfig.apiHost);
                link = link + AppUtils.appendCommonParams("#/cert/jd", context);

                bundle.putString("web_activity_link", link);
                bundle.putString("web_activity_title", getString(R.string.jd_cert));
                bundle.putBoolean("showRight", true);
                intent = new Intent(context, com.evlemex.android.swhj.WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }


    private void handleLoginCall(Call<LoginNoCodeRes> call) {
        DialogUtil.showLoading(context, "数据获取中...");
        call.enqueue(new ApiCallback<LoginNoCodeRes>() {
            @Override
            public void onSuccess(LoginNoCodeRes o) {
                DialogUtil.dismissLoading();
                imgUrl = o.getImgUrl();
                if (o.getStatus() == 1 && o.isResult() && TextUtils.isEmpty(imgUrl)) {
                    showCertResult(true, "恭喜您，成功认证京东号!", "京东认证");
                    finish();
                } else if (TextUtils.isEmpty(imgUrl)) {
                    if (o.getStatus() == 1 && !o.isResult()) {
                        switchCodeLayout(false);

                    } else if (!TextUtils.isEmpty(o.getErrorMsg())) {
                        DialogUtil.showAlert(context, o.getErrorMsg().replace("null", ""), null);
                    }
                } else {
                    switchCodeLayout(true);
                    Picasso.with(context)
                            .load(imgUrl)
                            .resize(100, 46)
                            .centerCrop()
                            .into(picCodeView);
                }
            }
        });
    }


    private void switchCodeLayout(boolean showPicCodeLayout) {
        msgCodeLayout.setVisibility(showPicCodeLayout ? View.GONE : View.VISIBLE);
        picCodeLayout.setVisibility(showPicCodeLayout ? View.VISIBLE : View.GONE);
    }

    private void fetchPicCode() {
        ApiClient.getApi().getJdPicCode(new JdLoginReq(userId)).enqueue(new ApiCallback<LoginNoCodeRes>() {
            @Override
            public void onSuccess(LoginNoCodeRes object) {
                imgUrl = object.getImgUrl();
                if (!TextUtils.isEmpty(imgUrl)) {
                    Picasso.with(context)
                            .load(imgUrl)
                            .resize(100, 46)
                            .centerCrop()
                            .into(picCodeView);
                }
            }
        });
    }

    private void requestSmsCode(JdLoginReq req) {
        msgCodeButton.setEnabled(false);
        DialogUtil.showLoading(context, "获取短信中...");
        ApiClient.getApi().sendJdSmsCode(req).enqueue(new ApiCallback<LoginNoCodeRes>() {
            @Override
            public void onSuccess(LoginNoCodeRes object) {
                DialogUtil.dismiss();
                msgCodeButton.setEnabled(true);
                String message = object.getErrorMsg();
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.getInstance().show(message.replace("null", ""));
                } else {
                    ToastUtil.getInstance().show("稍后请查收短信");
                }
                if (object.isSuccess() && object.getStatus() == 1) {
                    saveSmsSendTime(userId);
                }
            }

            @Override
            public void onFailure(Call<LoginNoCodeRes> call, Throwable t) {
                super.onFailure(call, t);
                msgCodeButton.setEnabled(true);
            }
        });
    }

    private void startCountdown(int seconds) {
        msgCodeButton.setEnabled(false);
        userIdEdit.setEnabled(false);
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                msgCodeButton.setText("重新获取" + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                userIdEdit.setEnabled(true);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                    msgCodeButton.setEnabled(true);
                    msgCodeButton.setText("获取验证码");
                }
            }
        };
        countDownTimer.start();
    }

    private void restoreCountdown() {
        if (msgCodeLayout.getVisibility() == View.VISIBLE) {
            long start = PrefsUtil.getLong("startTime", 0L);
            long end = PrefsUtil.getLong("endTime", 0L);
            int durationSeconds = (int) ((end - start) / 1000);
            int noCountdownSeconds = (int) ((System.currentTimeMillis() - end) / 1000);
            int countdownSeconds = 60 - durationSeconds - noCountdownSeconds;
            if (countdownSeconds > 0) {
                userIdEdit.setText(PrefsUtil.getString("phoneNo", ""));
                startCountdown(countdownSeconds);
            }
        }
    }

    private void saveSmsSendTime(String phoneNo) {
        PrefsUtil.putLong("startTime", System.currentTimeMillis());
        PrefsUtil.putString("phoneNo", phoneNo);
        startCountdown(60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


}
