/*
 * Shows one web page in a WebView and ties it to native features. Intent extras read in onCreate
 * set the title, the toolbar, the user agent suffix, the link handling mode and the result sent
 * back on exit. A WebViewClient filters navigation and sends some URL prefixes to other apps. A
 * bridge chrome client confirms JavaScript dialogs on its own. MessageEvents from EventBus start
 * location lookups, card scanning, sharing, certification screens or closing, and their answers go
 * back to the page through the shared ApiConfig.jsCallback. onDestroy uploads the UI actions
 * recorded when a SIGNTYPE extra is present, unregisters from EventBus and stops location updates.
 */
package com.evlemex.android.swhj.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SafeWebViewBridge.JsCallback;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.r;
import com.evlemex.android.swhj.MyApp;
import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.common.image.ScreenshotUtil;
import com.evlemex.android.swhj.activity.certification.NecessaryCertActivity;
import com.evlemex.android.swhj.activity.login.LoginActivity;
import com.evlemex.android.swhj.activity.notstudent.StudentsAuthTimeaxisActivity;
import com.evlemex.android.swhj.activity.quotatest.QuotaTestResultActivity;
import com.evlemex.android.swhj.base.BaseActivity;
import com.evlemex.android.swhj.listener.ActionCallback;
import com.evlemex.android.swhj.listener.ConfirmCallback;
import com.evlemex.android.swhj.listener.JsBridgeChromeClient;
import com.evlemex.android.swhj.listener.MessageEventHandler;
import com.evlemex.android.swhj.dto.LocationEntity;
import com.evlemex.android.swhj.dto.LocationResponse;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.AppHelper;
import com.evlemex.android.swhj.utils.ApiConfig;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.JsBridge;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;

import de.greenrobot.event.EventBus;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.wesd.com.wesdtrack.WesdIO;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements MessageEventHandler so the bus can deliver onEvent. onCreate registers the activity
 * and onDestroy unregisters it, so events only arrive while it exists.
 */
public class WebViewActivity extends BaseActivity implements MessageEventHandler {

    /**
     * Intent extra key. When it is true, only the short app suffix is added to the user agent;
     * otherwise the suffix also ends in micromessenger.
     */
    public static final String ISCHANGEUA = "ischangeua";
    private Toolbar toolbar;
    private WebView webView;
    ProgressBar progressBar;

    private TextView titleView;
    /**
     * shareLink, shareDesc and shareImgUrl are filled from the event JSON in shareFromEvent and
     * read by shareWeb; webTitle is also overwritten there.
     */
    private String shareLink;
    String webTitle;
    String signType;
    private String shareDesc;
    private String shareImgUrl;
    private String pendingText;
    ObjectAnimator animator;
    private ProgressDialog progressDialog;

    /**
     * Extra that is sent back to the caller under the same key with RESULT_OK whenever it is
     * non-empty on exit.
     */
    private String pageForm;
    /**
     * When true, back and up first step back through WebView history before leaving the activity.
     */
    boolean caBack = false;
    /**
     * Gets one "init" entry per creation and one "back" entry per back or up press when SIGNTYPE
     * is set; onDestroy uploads it only if it is non-empty.
     */
    ArrayList<UIAction> uiActions = new ArrayList<>();
    /**
     * Switches shouldOverrideUrlLoading into a mode where every URL without an external prefix is
     * loaded in place and no other check runs.
     */
    private boolean isWhitelist;


    @Override
    public void onBackPressed() {
        // With caBack and history, back only steps the page back. With no history it sets the
        // pageForm result and finishes, and execution still goes on to the steps below.
        if (caBack) {
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            } else {
                if (!TextUtils.isEmpty(pageForm)) {
                    setResult(RESULT_OK, new Intent().putExtra("pageForm", pageForm));
                }
                finish();
            }
        }
        // Each back press with SIGNTYPE rewrites the shared ApiConfig.contractCtrlName and records
        // one "back" action. SWHJ maps to loanContractCtrl, FQ to loanContractCtrlFQ and any other
        // value to loanContractCtrlBC.
        if (getIntent().hasExtra("SIGNTYPE")) {
            signType = getIntent().getStringExtra("SIGNTYPE");
            if (signType.equals("SWHJ")) {
                ApiConfig.contractCtrlName = "loanContractCtrl";
                uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "back"));

            } else if (signType.equals("FQ")) {
                ApiConfig.contractCtrlName = "loanContractCtrlFQ";
                uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "back"));
            } else {
                ApiConfig.contractCtrlName = "loanContractCtrlBC";
                uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "back"));
            }
        }
        // The result is set before finish so the caller gets pageForm in its onActivityResult.
        if (!TextUtils.isEmpty(pageForm)) {
            setResult(RESULT_OK, new Intent().putExtra("pageForm", pageForm));
            finish();
        }
        super.onBackPressed();
    }

    // URL prefixes that are handed to other apps instead of the WebView
    String[] blockedSchemes = new String[]{
            "taobao://",   //淘宝
            "alipayqr://",
            "alipays://",
            "wechat://",
            "weixin://",
            "mqq://",
            "mqqwpa://",
            "sms:",
            "tel:",
            "https://ds.alipay.com"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);


        // Shown and closed by shareListener while a share is running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        pageForm = getIntent().getStringExtra("pageForm");
        caBack = getIntent().getBooleanExtra("caBack", false);
        isWhitelist = getIntent().getBooleanExtra("is_whitelist",false);
        idCardEmpty = getIntent().getBooleanExtra("idcardEmpty", true);


        // The guard is needed because EventBus throws if a subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The same SIGNTYPE mapping as the back handlers, but it records "init" once at creation.
        if (getIntent().hasExtra("SIGNTYPE")) {
            signType = getIntent().getStringExtra("SIGNTYPE");
            if (signType.equals("SWHJ")) {
                ApiConfig.contractCtrlName = "loanContractCtrl";
                uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "init"));

            } else if (signType.equals("FQ")) {
                ApiConfig.contractCtrlName = "loanContractCtrlFQ";
                uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "init"));
            } else {
                ApiConfig.contractCtrlName = "loanContractCtrlBC";
                uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "init"));
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);

        // The toolbar title is left empty because the separate titleView shows the page title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        if (getIntent() == null) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("is_hide_toolbar", false)) {
            getSupportActionBar().hide();
            // setStatusBarColor only exists from Lollipop onward, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ffa83a48));
            }
        }
        final String link = getIntent().getStringExtra("web_activity_link");
        // A missing title extra makes webTitle null, so replace throws. The catch then shows the
        // app name as the title.
        try {
            webTitle = getIntent().getStringExtra("web_activity_title");
            showRight = getIntent().getBooleanExtra("showRight", false);
            // The hotline button appears for the FAQ title or when showRight is set.
            // onCreateOptionsMenu uses the same condition to drop the refresh menu.
            if (getResources().getString(R.string.faq).equals(webTitle) || showRight) {
                TextView forRight = (TextView) findViewById(R.id.right);
                forRight.setText(getResources().getString(R.string.hotline));
                forRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WesdIO.track(webTitle+"-联系客服");
                        goToContactCustomerService();

                    }
                });
            }
            // Removes the entity text, so "&lt;Help&gt;" shows as "Help".
            titleView.setText(webTitle.replace("&lt;", "").replace("&gt;", ""));
        } catch (Exception e) {
            titleView.setText(getString(R.string.app_name));
        }
        webView = (WebView) findViewById(R.id.web_view);
        // Consuming the long press turns off the WebView's default long-press handling, such as
        // text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // Read before initWebSettings, so the suffix is added to the agent the WebView had when it
        // was created.
        String oldUA = webView.getSettings().getUserAgentString();
        AppHelper.initWebSettings(webView);


        if (getIntent().getBooleanExtra(ISCHANGEUA, false)) {
            webView.getSettings().setUserAgentString(oldUA + ";com.evlemex.android.swhj.v3.5.0");
        } else {
            webView.getSettings().setUserAgentString(oldUA + ";com.evlemex.android.swhj.v3.5.0.micromessenger");
        }
        Log.e("OkHttp", "webView.settings.userAgentString---->" + webView.getSettings().getUserAgentString());
        // setWebContentsDebuggingEnabled exists from KitKat onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // Downloads are not saved in-app; the URL is handed to whatever app handles ACTION_VIEW.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                openUrl(url);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                Log.e("OkHttp", "shouldOverrideUrlLoading---->" + url);
                // Any URL containing save_img is handled as a command: the current screen is
                // captured and saved. If the expected file is missing afterwards, a dialog offers
                // to open this app's settings page so album permission can be granted.
                if (url.contains("save_img")) {
                        Bitmap bitmap = ScreenshotUtil.takeScreenshot(WebViewActivity.this);
                        AppHelper.saveImageToAlbum(context, bitmap, "alipayGongXingBaoIMG", "evlemex_barcode_GongXingBao");
                        File fileF = new File(MyApp.getInstance().getExternalFilesDir("album"), "evlemex_barcode_GongXingBao");
                        if (!fileF.exists()) {
                            DialogUtils.showGoSettingDialog(context, "去授权", "没有相册权限", new ActionCallback() {
                                @Override
                                public void onAction(Object... args) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                    context.startActivity(intent);
                                }
                            });
                        }
                        return true;
                }
                // In whitelist mode, URLs with a listed prefix go to openIntentUrl and all others
                // load in the same view. For example, "tel:123" leaves the app while an https page
                // stays inside it.
                if (isWhitelist) {
                    for (String dimes : blockedSchemes) {
                        if (url.startsWith(dimes)) {
                            openIntentUrl(url);
                            return true;
                        }
                    }
                    view.loadUrl(url);
                    return true;
                }
                // A profile URL with no back_url parameter closes the activity instead of loading.
                if (url.contains("/user/profile") && !url.contains("back_url")) {
                    finish();
                    return true;
                } else if (url.startsWith("alipay") || url.startsWith("wechat") || url.startsWith("weixin") || url.startsWith("jinyouzi")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DialogUtils.showDialog(context, "未检测到淘宝,请先安装淘宝", "确定", "", 0, 0, false, new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                webView.loadUrl(getIntent().getStringExtra("web_activity_link"));
                            }
                        }, null);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                if ((url.contains("/user/login") || url.contains("/user/flow/login")) && url.contains(ApiConfig.host)) {
                    AppHelper.clearUserData(WebViewActivity.this);
                    Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                // The progress bar is shown again at the start of every page load, including
                // redirects.
                super.onPageStarted(webview, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        // The chrome client is built with a bridge name and the JsBridge class. The overrides
        // below add progress display and dialog handling on top of it.
        JsBridgeChromeClient jbcc = new JsBridgeChromeClient("WeixinJSBridge", JsBridge.class) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100, matching the ProgressBar range the bar is fed
                // with.
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert is confirmed at once, so the page never waits on a visible dialog.
                result.confirm();
                return super.onJsConfirm(view, url, message, result);
            }


            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Every confirm resolves as OK without asking the user; returning true marks it
                // handled.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The prompt is confirmed first and then passed to the superclass prompt handling.
                result.confirm();
                return super.onJsPrompt(view, url, message, message, result);
            }
        };


        webView.setWebChromeClient(jbcc);
        Log.e("OkHttp", "loadUrl---->" + link);
        webView.loadUrl(link);
    }


    /**
     * Uri.parse does not check the string. If no app handles the ACTION_VIEW intent,
     * ActivityNotFoundException is caught and nothing else happens.
     */
    private void openUrl(String url) {
        Uri uri;
        Intent intent;
        try {
            uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.getMessage();
        }
    }

    /**
     * URI_INTENT_SCHEME parses "intent:" URIs as well as plain scheme URIs. The BROWSABLE category
     * limits the target to activities that accept links from a browser.
     */
    private void openIntentUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            // a web page must not pick the component that gets launched
            intent.setComponent(null);
            // The selector is cleared as well, since a selector intent would otherwise decide the
            // target.
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            DialogUtils.showDialog(context, "请先安装相应APP", "确定", "", 0, 0, false, new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    webView.loadUrl(getIntent().getStringExtra("web_activity_link"));
                }
            }, null);
            e.printStackTrace();
        }
    }

    /**
     * Set from the showRight extra in onCreate; it also decides whether the options menu is
     * inflated.
     */
    boolean showRight = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh menu is inflated only when the hotline button is not shown. Returning true
        // still lets an empty menu be created.
        if (getResources().getString(R.string.faq).equals(webTitle)||showRight) {
        }else{
            getMenuInflater().inflate(R.menu.webview, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            case android.R.id.home:
                // With caBack and history, up only steps the page back and skips all the exit
                // logic below.
                if (caBack && webView.canGoBack()) {
                    webView.goBack();
                    return super.onOptionsItemSelected(item);
                }
                if (getIntent().hasExtra("SIGNTYPE")) {
                    signType = getIntent().getStringExtra("SIGNTYPE");
                    if (signType.equals("SWHJ")) {
                        ApiConfig.contractCtrlName = "loanContractCtrl";
                        uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "back"));

                    } else if (signType.equals("FQ")) {
                        ApiConfig.contractCtrlName = "loanContractCtrlFQ";
                        uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "back"));
                    } else {
                        ApiConfig.contractCtrlName = "loanContractCtrlBC";
                        uiActions.add(AppHelper.createUiAction(ApiConfig.contractCtrlName, "", "back"));
                    }
                }
                // Exit order: a pending relogin goes to LoginActivity first, then a non-empty
                // pageForm is sent back, otherwise the activity just finishes.
                if (ApiConfig.needRelogin) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                } else if (!TextUtils.isEmpty(pageForm)) {
                    setResult(RESULT_OK, new Intent().putExtra("pageForm", pageForm));
                    finish();
                } else {
                    finish();
                }

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEvent(MessageEvent event) {
        super.onEvent(event);
        if (event != null && !TextUtils.isEmpty(event.getType())) {
            if ("closeWindow".equals(event.getType())) {
                // The relogin flag is cleared before LoginActivity starts, so it is used only
                // once. closeWindow finishes the activity in every branch.
                if (ApiConfig.needRelogin) {
                    ApiConfig.needRelogin = false;
                    startActivity(new Intent(this, LoginActivity.class));
                } else if (getIntent().getBooleanExtra("is_quota_test", false)) {
                    startActivity(new Intent(context, QuotaTestResultActivity.class));
                }
                finish();
            } else if ("mercuryCertSuccess".equals(event.getType())) {
                if (ApiConfig.needRelogin) {
                    ApiConfig.needRelogin = false;
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }else if (!TextUtils.equals("手机认证",webTitle)&&!TextUtils.equals("淘宝认证", webTitle)) {
                    finish();
                }

            } else if ("geoLocation".equals(event.getType())) {
                // Requests the location permission group. Once it is granted, sendLocation answers
                // the page through ApiConfig.jsCallback; if it is denied, a dialog explains the
                // missing permission.
                PermissionUtils.permission(Manifest.permission_group.LOCATION).rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        ToastUtils.setGravity(Gravity.CENTER, 0, 0);
                        ToastUtils.b("请给予橙子金融全部权限");
                        PermissionUtils.b();
                    }
                }).callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        sendLocation(ApiConfig.jsCallback);
                    }

                    @Override
                    public void onDenied() {
                        new PermissionHelper(context).showPermissionDeniedDialog("定位");
                    }
                }).request();
            } else if ("debitCard".equals(event.getType())) {
                // The scan result comes back in onActivityResult under request code 99.
                startCardScan();
            } else if ("unregister".equals(event.getType())) {
                AppHelper.clearUserData(this);
            } else if ("reloadFirstTab".equalsIgnoreCase(event.getType())) {
                finish();
            } else if ("openBlackCard".equalsIgnoreCase(event.getType())) {
                jumpToTab(3);
            }else if ("nonStudentVerify".equalsIgnoreCase(event.getType())) {
                if("yes".equals(getIntent().getStringExtra("studentsAuth"))){
                    // A negative request code asks for no result, which
                    // FLAG_ACTIVITY_FORWARD_RESULT needs. The new activity's result then goes to
                    // this activity's caller, and this activity finishes.
                    Intent mIntent = new Intent(context, StudentsAuthTimeaxisActivity.class);
                    mIntent.putExtra("unStudentApply","yes");
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivityForResult(mIntent,-1);
                    finish();
                }
            }else if ("relogin".equals(event.getType())) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if ("redPacketSharing".equals(event.getType())) {
                shareRedPacket();
            } else if ("payForAnotherSharing".equals(event.getType())) {
                shareFromEvent(event);
            } else if ("launchWechat".equals(event.getType())) {
                // The storage permission is needed before the screenshot is written by
                // saveQrAndOpenWechat.
                PermissionUtils.permission(Manifest.permission_group.STORAGE).callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        saveQrAndOpenWechat();
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.b("请先打开所有权限");
                        PermissionUtils.b();
                    }
                }).request();
            } else if ("hddMallNecessaryAuthGCFQ".equals(event.getType())) {
                // The three mall events differ only in the loan_type passed to
                // NecessaryCertActivity: GCFQ, RCFQ or BCFQ.
                openNecessaryCert("GCFQ");
            } else if ("hddMallNecessaryAuthRCFQ".equals(event.getType())) {
                openNecessaryCert("RCFQ");
            } else if ("hddMallNecessaryAuthBCFQ".equals(event.getType())) {
                openNecessaryCert("BCFQ");
            } else if ("jumpLoan".equals(event.getType())){
                jumpToTab(0);
            } else if ("teleCertSuccess".equals(event.getType())) {
                // Like closeWindow, but without the relogin check; it always finishes.
                if (getIntent().getBooleanExtra("is_quota_test", false)) {
                    startActivity(new Intent(context, QuotaTestResultActivity.class));
                }
                finish();
            }
        }
    }

    /**
     * Takes a screenshot and passes it through r.a with PNG format before putting it in the extra.
     * The type string tags which share ShareActivity should show.
     */
    private void shareRedPacket() {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.setType("share_redPacketSharing");
        intent.putExtra("share_bg_bitmap",
                r.a(ScreenUtils.screenShot(this, true), Bitmap.CompressFormat.PNG));
        startActivity(intent);
    }

    /**
     * Opens MainActivity on the given tab index (3 for openBlackCard, 0 for jumpLoan) and closes
     * this screen.
     */
    private void jumpToTab(int tabIndex) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("tab_number", tabIndex);
        startActivity(intent);
        finish();
    }

    private void openNecessaryCert(String type) {
        Intent intent = new Intent(this, NecessaryCertActivity.class);
        intent.putExtra("loan_type", type);
        startActivity(intent);
    }

    /**
     * Saves a screenshot and, if that works, opens the messaging app by its package. If the app is
     * not installed, getLaunchIntentForPackage returns null, so putExtra throws and the catch
     * shows the install toast.
     */
    private void saveQrAndOpenWechat() {
        Bitmap bitmap = ScreenshotUtil.takeScreenshot(this);
        boolean hasSave = AppHelper.saveImage(context, bitmap, "qrcode");

        if (hasSave) {
            ToastUtils.b("二维码保存成功");
            Intent intent;
            try {
                intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.b("无法跳转到微信，请检查您是否安装了微信!");
            }
        } else {
            ToastUtils.b("请手动截屏并前往微信扫一扫进行图片扫描");
        }
    }

    /**
     * Expects the event extra to be a JSON string with title, desc, imgUrl and link. A null extra
     * does nothing, and an unparseable object or an empty link shows a failure toast.
     */
    private void shareFromEvent(MessageEvent event) {
        Object o = event.getExtra();
        if (o != null) {
            JSONObject jsonObject = JSONObject.parseObject((String) o);
            if (jsonObject == null) {
                ToastUtils.b("分享数据获取失败");
            } else {
                webTitle = jsonObject.getString("title");
                shareDesc = jsonObject.getString("desc");
                shareImgUrl = jsonObject.getString("imgUrl");
                shareLink = jsonObject.getString("link");
                if (TextUtils.isEmpty(shareLink)) {
                    ToastUtils.b("分享数据获取失败");
                } else {
                    // Shares to WEIXIN with "wechatsession" added straight onto the link; no
                    // separator is inserted.
                    shareWeb(SHARE_MEDIA.WEIXIN, "wechatsession");
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // The UI actions are uploaded before super.onDestroy while context is still usable.
        if (uiActions.size() > 0) {
            AppHelper.uploadUiActions(context, uiActions);
        }
        super.onDestroy();
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Removing updates stops the listener from being called back after the activity is gone.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * With a cached fix, sends JSON such as {"status":"success","data":{...}} with each quote
     * escaped, as in {\"status\":\"success\"}, so it can sit inside a JavaScript string literal.
     * Without a fix it starts a request, and any exception from that sends a cancel result
     * instead.
     */
    private void sendLocation(JsCallback callback) {
        if (location != null && callback != null) {
            LocationResponse response = new LocationResponse();
            LocationEntity entity = new LocationEntity();
            entity.setLongitude(location.getLongitude());
            entity.setLatitude(location.getLatitude());
            entity.setSpeed(location.getSpeed());
            entity.setAccuracy(location.getAccuracy());
            response.setStatus("SUCCESS".toLowerCase());
            response.setData(entity);
            try {
                callback.apply(new Gson().toJson(response).replace("\"", "\\\""));
            } catch (JsCallback.JsCallbackException e) {
                e.printStackTrace();
            }
        } else {
            try {
                requestLocation(this, callback);
            } catch (Exception e) {
                sendCancelledLocation(callback);
            }
        }
    }

    /**
     * Sends an empty LocationEntity with status "cancel", escaped the same way as a success
     * result.
     */
    private void sendCancelledLocation(JsCallback callback) {
        LocationResponse response = new LocationResponse();
        response.setData(new LocationEntity());
        response.setStatus("CANCEL".toLowerCase());
        try {
            callback.apply(new Gson().toJson(response).replace("\"", "\\\""));
        } catch (JsCallback.JsCallbackException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * With neither fine nor coarse permission, the page gets a cancel result. Otherwise the
     * listener gets updates every 2000 ms or 10 m and answers the page when the first fix arrives.
     */
    private void requestLocation(Context context, JsCallback callback) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendCancelledLocation(callback);
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(chooseLocationProvider(locationManager), 2000L, 10.0F, locationListener);
            } else {
                ToastUtils.b("请先开启GPS定位");
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), OPEN_GPS);
            }
        } else {
            sendCancelledLocation(callback);
        }
    }

    /**
     * Asks for coarse accuracy, medium power and no altitude or bearing, with cost allowed.
     * enabledOnly true limits the choice to providers that are currently on.
     */
    private String chooseLocationProvider(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        return locationManager.getBestProvider(criteria, true);
    }

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Only the first fix is stored and sent. Later updates are ignored while a location is
            // cached, although the updates keep running until onDestroy.
            if (WebViewActivity.this.location == null) {
                WebViewActivity.this.location = location;
                sendLocation(ApiConfig.jsCallback);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Clears the cached fix and calls sendLocation, which then runs requestLocation again
            // and may send a cancel result or open settings.
            location = null;
            sendLocation(ApiConfig.jsCallback);
        }
    };

    private void startCardScan() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        // The scanner is set to read only the card number: expiry, CVV and postal code are off,
        // and manual entry and confirmation are suppressed.
        scanIntent.putExtra("io.card.payment.requireExpiry", false);
        scanIntent.putExtra("io.card.payment.scanExpiry", false);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.keepApplicationTheme", false);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.suppressManual", true);
        scanIntent.putExtra("io.card.payment.suppressConfirmation", true);


        // Request code 99 is matched in onActivityResult, which passes the card number to the
        // page.
        startActivityForResult(scanIntent, 99);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99:
                if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard result = (CreditCard) data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    if (result != null) {
                        try {
                            // Hands the scanned card number to the page through the shared
                            // callback set by the bridge.
                            ApiConfig.jsCallback.apply(result.cardNumber);
                        } catch (JsCallback.JsCallbackException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case OPEN_GPS:
                // Reloads after returning from location settings, so the page can ask for a
                // location again.
                webView.reload();
                break;
            default:

                break;
        }
        // Every result, whatever its request code, is also forwarded to the share SDK so its share
        // flows can finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the location settings screen; onActivityResult matches it to reload the
     * page.
     */
    public static final int OPEN_GPS = 888;
    /**
     * Cached first fix; null means no fix yet or that the provider was disabled.
     */
    private Location location;
    boolean idCardEmpty;

    /**
     * The progress dialog is shown when a share starts and closed on result, error or cancel.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            SocializeUtils.safeShowDialog(progressDialog);
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastUtils.b("分享成功");
            SocializeUtils.safeCloseDialog(progressDialog);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            SocializeUtils.safeCloseDialog(progressDialog);
            ToastUtils.b("失败" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            SocializeUtils.safeCloseDialog(progressDialog);
        }
    };

    private void shareWeb(SHARE_MEDIA platform, String path) {
        UMImage image;
        // With no image URL, the launcher icon is used as the share thumbnail.
        if (TextUtils.isEmpty(shareImgUrl)) {
            image = new UMImage(context, R.mipmap.ic_launcher);
        } else {
            image = new UMImage(context, shareImgUrl);
        }
        UMWeb web = new UMWeb(shareLink + path);
        web.setTitle(webTitle);
        web.setThumb(image);
        web.setDescription(shareDesc);
        new ShareAction(this).withMedia(web).setPlatform(platform).setCallback(shareListener).share();
    }

}
