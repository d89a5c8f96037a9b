/*
 * Screen for signing in to a XueXin account. It checks the account, password, optional image
 * captcha and agreement checkbox, then sends one of two login requests. The reply leads to a
 * success or pending result, an error dialog, or a captcha prompt. The layout decides whether the
 * captcha row starts shown; once a failed reply carries an image URL the row is made visible, and
 * that makes the captcha field required on the next attempt. Captcha images are downloaded on a
 * background thread and handed to a Handler that sets them on the image view. Other taps open
 * agreement, register, hotline or older web pages.
 */
package library.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlemex.android.swhj.HotLineActivity;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import library.api.ApiCallback;
import library.api.ApiClient;
import library.cert.CertConfig;
import library.model.CertType;
import library.model.request.XuexinLoginReq;
import library.util.CertTypeHelper;
import library.util.DialogUtils;
import library.util.ImageUtils;
import library.util.ValidateUtils;
import library.widget.ClearEditText;

import retrofit2.Call;

/**
 * The activity is its own click listener and text watcher, but the watcher callbacks are empty, so
 * typing runs no checks until confirm is tapped.
 */
public class XueXinActivity extends BaseActivity  implements TextWatcher,View.OnClickListener {

    TextView titleText;
    Toolbar toolbar;
    ClearEditText userIdInput;
    ClearEditText passwordInput;
    ClearEditText picCodeInput;
    CheckBox agreeCheckBox;
    TextView agreementText;
    TextView privacyAgreementText;
    Button confirmButton;
    ImageView picCodeImage;
    TextView registerText;
    TextView backOldText;//返回旧版
    /**
     * Its visibility decides whether login demands a captcha, and the failure branch of login is
     * what reveals it.
     */
    LinearLayout picCodeLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_xuexin;
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.tvTitle);
        agreementText = (TextView) findViewById(R.id.tvAgreement);
        privacyAgreementText = (TextView) findViewById(R.id.tvAgreementPrivacy);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        userIdInput = (ClearEditText) findViewById(R.id.cetUserId);
        passwordInput = (ClearEditText) findViewById(R.id.cetPwd);
        picCodeInput = (ClearEditText) findViewById(R.id.cetPicCode);
        agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
        confirmButton = (Button) findViewById(R.id.btnConfirm);
        picCodeImage = (ImageView) findViewById(R.id.ivPicCode);
        registerText = (TextView) findViewById(R.id.register);
        backOldText = (TextView) findViewById(R.id.tvBackOld);
        picCodeLayout = (LinearLayout) findViewById(R.id.llPicCode);
    }

    @Override
    protected void initListeners() {
        agreementText.setOnClickListener(this);
        privacyAgreementText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        picCodeImage.setOnClickListener(this);
        registerText.setOnClickListener(this);
        backOldText.setOnClickListener(this);
        passwordInput.addTextChangedListener(this);
        userIdInput.addTextChangedListener(this);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        // A view keeps only one click listener, so this replaces the one set to this above; the
        // two agreement texts open their pages here and never reach onClick.
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,WebViewActivity.class);
                // The page URL is CertConfig.baseUrl with a static path appended, passed to the
                // in-package WebViewActivity under the "url" extra.
                intent.putExtra("url",CertConfig.baseUrl+"/static/modules/cert/xuexin/xuexinLicense.html");
                startActivity(intent);
            }
        });
        privacyAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,WebViewActivity.class);
                intent.putExtra("url",CertConfig.baseUrl+"/static/pages/crawler_protocol.html");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        setupToolbar(toolbar);
        titleText.setText("学信认证");
        TextView rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText(getResources().getString(R.string.hotline));
        // The right-hand toolbar text opens the hotline screen.
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XueXinActivity.this.startActivity(new Intent(XueXinActivity.this.context, HotLineActivity.class));
            }
        });
        // Records XUEXIN as the current certification type through CertTypeHelper each time the
        // screen's data is set up.
        new CertTypeHelper().saveCertType(context, CertType.XUEXIN);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm, captcha image, register and back-old ids arrive here.
        switch (v.getId()){
            case R.id.btnConfirm:
                login();
                break;
            case R.id.ivPicCode:
                loadPicCode();
                break;
            case R.id.register:
                Intent registerIntent = new Intent(context,WebViewActivity.class);
                // AppConfig.apiHost is formatted into AppConfig.urlFormat and a fragment route is
                // appended, so the sign-up itself happens in the web page.
                String registUrl  = String.format(AppConfig.urlFormat,
                        AppConfig.apiHost);
                registUrl += "/#/cert/signupXuexin";
                registerIntent.putExtra("url",registUrl);
                startActivity(registerIntent);
                break;
            case R.id.tvBackOld:
                Bundle bundle = new Bundle();
                String xuexinUrl = String.format(AppConfig.urlFormat, AppConfig.apiHost);
                // AppUtils.buildWebPath builds the route part from the fragment and the context.
                xuexinUrl +=  AppUtils. buildWebPath("#/cert/xuexin", context);
                bundle.putString("web_activity_link",xuexinUrl);
                bundle.putString("web_activity_title", getString(R.string.xuexin_cert));
                bundle.putBoolean("showRight", true);

                // This is the WebViewActivity from the app package, not the one in this package,
                // and it reads the link, title and showRight extras; finish() then drops this
                // screen so back does not return to it.
                Intent intent = new Intent(context, com.evlemex.android.swhj.WebViewActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 加载图形验证码
     */
    void loadPicCode(){
        // The captcha request is keyed by loginName, so an empty account shows a toast and sends
        // nothing.
        String mobilePhone = userIdInput.getText().toString().trim();
        if(TextUtils.isEmpty(mobilePhone)){
            showToast("请输入正确的学信账号");
            return;
        }
        DialogUtils.showLoading(context,"数据获取中...");
        Map<String,String> params = new HashMap<>();
        params.put("loginName",mobilePhone);
        ApiClient.getService().getXuexinCaptcha(params).enqueue(new ApiCallback<Map<String, Object>>() {
            @Override
            public void onResult(Map<String,Object> response) {
                // Each early exit dismisses the loading dialog itself, since otherwise only the
                // Handler below does.
                if(response ==null){
                    DialogUtils.dismissLoading();
                    return;
                }
                // status arrives as a Double in the untyped map; a missing key or any value but 1
                // ends the load with no image.
                Double status = (Double) response.get("status");
                if(status==null || status!=1){
                    DialogUtils.dismissLoading();
                    return;
                }
                // The Handler binds to the thread running onResult; the download runs on a new
                // thread and posts the drawable back, so the image view is changed on the
                // Handler's thread.
                final Handler handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        DialogUtils.dismissLoading();
                        BitmapDrawable drawable = (BitmapDrawable)msg.obj;
                        if(drawable!=null)
                            picCodeImage.setBackground(drawable);
                    }
                };
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable drawable = new BitmapDrawable(ImageUtils.loadImage((String) response.get("imgUrl"),true));
                        Message msg = handler.obtainMessage();
                        msg.obj = drawable;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        });
    }

    /**
     * 用户登录
     */
    void login(){
        // Checks stop at the first failure with a toast: account non-empty and accepted by
        // ValidateUtils.isValidAccount, password at least six characters after trimming ("12345"
        // fails), captcha filled if its row is visible, agreement checked.
        String password = passwordInput.getText().toString().trim();
        String userId = userIdInput.getText().toString().trim();
        if(TextUtils.isEmpty(userId) || !ValidateUtils.isValidAccount(userId)){
            showToast("请输入正确的学信账号");
            return;
        }
        if(TextUtils.isEmpty(password) || password.length()<6){
            showToast("请输入正确密码");
            return;
        }
        String picCode = picCodeInput.getText().toString().trim();
        if(picCodeLayout.getVisibility()==View.VISIBLE && TextUtils.isEmpty(picCode)){
            showToast("请输入图形验证码");
            return;
        }
        if(!agreeCheckBox.isChecked()) {
            showToast("请同意《借款服务与隐私协议》、《信息收集及使用规则》");
            return;
        }
        DialogUtils.showLoading(context,"数据获取中...");
        XuexinLoginReq xuexinLoginReq = new XuexinLoginReq();
        xuexinLoginReq.setLoginName(userId);
        xuexinLoginReq.setPassword(password);
        // A non-empty captcha is set on the request and selects the captcha endpoint, even when
        // the row is hidden; otherwise the plain login call is used.
        Call<Map<String, Object>> callFandC;
        if(TextUtils.isEmpty(picCode))
            callFandC = ApiClient.getService().xuexinLogin(xuexinLoginReq);
        else{
            xuexinLoginReq.setCaptcha(picCode);
            callFandC = ApiClient.getService().xuexinLoginWithCaptcha(xuexinLoginReq);
        }
        callFandC.enqueue(new ApiCallback<Map<String, Object>>() {
            @Override
            public void onResult(Map<String, Object> response) {
                // Loading is dismissed before any branch, so none of the outcomes below leave it
                // showing.
                DialogUtils.dismissLoading();
                if(response ==null)
                    return;
                String imgUrl = (String) response.get("imgUrl");
                // An empty or "none" imgUrl is treated as no captcha.
                if(TextUtils.isEmpty(imgUrl) || imgUrl.equals("none"))
                    imgUrl = "";
                Double status = (Double) response.get("status");
                // With status 1, result true shows the success dialog and closes the screen; any
                // other result returns without a message.
                if(status!=null && status==1){
                    Boolean result = (Boolean)response.get("result");
                    if(result!=null && result){
                        showCertResult(true,"恭喜您，成功认证学信号！","学信认证");
                        finish();
                    }
                    return;
                }
                // doing true means the data is still being fetched, so a waiting notice is shown
                // and the screen closed.
                Boolean doing = (Boolean)response.get("doing");
                if(doing!=null && doing){
                    showCertResult(true,"数据获取中,请耐心等待...","学信认证");
                    finish();
                    return;
                }
                // A reply with an image URL reveals the captcha row, which makes the captcha
                // mandatory on the next login through the visibility check above.
                if(!TextUtils.isEmpty(imgUrl)){
                    picCodeLayout.setVisibility(View.VISIBLE);
                    loadCaptchaImage(imgUrl);
                }
                // The text "null" is stripped from the error, e.g. "bad passwordnull" becomes "bad
                // password"; with no message a generic busy text is shown.
                if(!TextUtils.isEmpty((String)response.get("errorMsg"))){
                    DialogUtils.showMessage(context, ((String)response.get("errorMsg")).replace("null",""), null);
                }else{
                    DialogUtils.showMessage(context, "系统繁忙请稍后再试", null);
                }
            }
        });
    }

    /**
     * 加载图形验证码
     */
    void loadCaptchaImage(final String url){
        // Unlike loadPicCode, this Handler dismisses loading in every case and shows a toast when
        // the drawable holds no bitmap.
        DialogUtils.showLoading(context,"获取图形验证码");
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                BitmapDrawable drawable = (BitmapDrawable)msg.obj;
                if(drawable!=null && drawable.getBitmap()!=null)
                    picCodeImage.setBackground(drawable);
                else
                    showToast("图形验证码获取失败");
                DialogUtils.dismissLoading();
            }
        };
        // The download runs off the calling thread; url is final so the Runnable can capture it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drawable = new BitmapDrawable(ImageUtils.loadImage(url,true));
                Message msg = handler.obtainMessage();
                msg.obj = drawable;
                handler.sendMessage(msg);
            }
        }).start();
    }

}
