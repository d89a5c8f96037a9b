/*
 * Hosts a web page whose address and title come from intent extras, in a toolbar screen. Native
 * features answer requests that arrive as EventBus message events: location, bank card scanning,
 * sharing, closing and re-login. initViews reads the extras, sets up the WebView and its clients,
 * and loads the page. Navigation callbacks can end the screen or send the user to login. Results
 * go back to the page through the shared AppConfig.jsCallback. Static AppConfig fields (ctrlName,
 * jsCallback, needRelogin) are shared with other screens, and UI actions gathered in
 * pendingActions are uploaded once the activity is destroyed.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SafeWebViewBridge.JsCallback;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.callback.BridgeChromeClient;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.LocationEntity;
import com.evlemex.android.swhj.dto.LocationResponse;
import com.evlemex.android.swhj.dto.UIAction;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.JsBridge;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.SharePopupWindow;
import com.google.gson.Gson;
import com.qiushui.blurredview.BlurredView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import de.greenrobot.event.EventBus;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * onCreate adds nothing to the base class, so the view setup in initViews, initWeChat and initData
 * runs only if the base invokes these hooks.
 */
public class WebViewActivity extends UmengActivity {

    private WebView webView;

    private IWXAPI wxApi;

    /**
     * Shown when a page starts and hidden when it finishes; the chrome client feeds it load
     * progress from 0 to 100.
     */
    ProgressBar progressBar;
    /**
     * 判断CA授权完成
     */
    boolean caBack = false;
    /**
     * 判断合同完成
     */
    boolean contractBack = false;
    /**
     * 判断证件照为空
     */
    boolean idcardEmpty;

    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Collects UI actions labelled "init" or "back" under the controller name picked from
     * SIGNTYPE; onDestroy uploads it only when it is non-empty, and nothing here clears it.
     */
    ArrayList<UIAction> pendingActions = new ArrayList<>();
    /**
     * When non-empty, leaving via back or home returns RESULT_OK to the caller with this value as
     * the "pageForm" extra.
     */
    private String pageForm;
    /**
     * pageTitle starts as the intent title but is overwritten by the title from the share info,
     * and is then used as the share title.
     */
    String pageTitle, signType;
    /**
     * Filled by fetchShareInfoAndShare; shareLink ends in "&type=" so each share target appends
     * its own type, e.g. "...&type=sina" or "...&type=qq".
     */
    private String shareLink, shareDescription, shareName, shareLogoUrl;
    public BlurredView blurView;
    private View rootView;
    /**
     * Created once on first share and reused; its dismiss listener is set again on every showing.
     */
    SharePopupWindow sharePopup;
    BitmapDrawable blurBitmap;
    /**
     * One animator drives the blur in both directions; show and dismiss each cancel a running one
     * before replacing it, so two animations never fight over the blur level.
     */
    ValueAnimator blurAnimator;
    private PermissionHelper permissionHelper;
    /**
     * Request code that onRequestPermissionsResult matches to resume sharing after the storage
     * permission dialog.
     */
    private final int writePermissionRequest = 13;
    ObjectAnimator animator;
    /**
     * Null until the first fix arrives, and reset to null when the provider is disabled;
     * sendLocationToJs replies only while it holds a fix.
     */
    private Location lastLocation;
    /**
     * Registered by requestLocationUpdates and removed in onDestroy, so it can report to the page
     * only while the activity lives.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Only the first fix answers the page; later updates are ignored while a fix is
            // cached, so the callback fires once instead of every 2 seconds.
            if (lastLocation == null) {
                lastLocation = location;
                sendLocationToJs(AppConfig.jsCallback);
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
            // Clearing the fix makes sendLocationToJs take its no-fix path, which asks for updates
            // again; if that request throws, the page gets a "cancel" status.
            lastLocation = null;
            sendLocationToJs(AppConfig.jsCallback);

        }
    };

    /**
     * When true, the toolbar shows the hotline link instead of inflating the options menu.
     */
    boolean showRight = false;

    /**
     * WebView history comes first when caBack is set (and thirdCertPhone is false) or when
     * contractBack is set; only when neither applies does back record the exit and leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (caBack && !EvleMexApplication.thirdCertPhone && webView.canGoBack()) {
            webView.goBack();
        } else if (contractBack && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Screens opened for signing record a "back" action: SIGNTYPE "SWHJ" uses
            // loanContractCtrl, and any other value uses loanContractCtrlFQ.
            if (getIntent().hasExtra("SIGNTYPE")) {
                signType = getIntent().getStringExtra("SIGNTYPE");
                if (signType.equals("SWHJ")) {
                    AppConfig.ctrlName = "loanContractCtrl";
                    pendingActions.add(AppUtils.createUIAction(AppConfig.ctrlName, "", "back"));
                } else {
                    AppConfig.ctrlName = "loanContractCtrlFQ";
                    pendingActions.add(AppUtils.createUIAction(AppConfig.ctrlName, "", "back"));
                }
            }
            // The result is set before finishing so the caller receives pageForm when this screen
            // closes.
            if (!TextUtils.isEmpty(pageForm)) {
                setResult(RESULT_OK, new Intent().putExtra("pageForm", pageForm));
                finish();
            }
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Creates the WeChat API handle and registers the app id with it, for use by share calls.
     */
    @Override
    void initWeChat() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh menu appears only when the title is not the FAQ string and showRight is
        // false; in those two cases the hotline text takes that slot.
        if (!getResources().getString(R.string.faq).equals(pageTitle) && !showRight) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.webview, menu);
        }
        return true;
    }

    /**
     * Home follows the same order as back: first WebView history, then the sign-type action, then
     * the exit. The difference is that a pending re-login sends the user to LoginActivity first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (caBack && !EvleMexApplication.thirdCertPhone && webView.canGoBack()) {
                    webView.goBack();
                    return super.onOptionsItemSelected(item);
                }
                if (contractBack && webView.canGoBack()) {
                    webView.goBack();
                    return super.onOptionsItemSelected(item);
                }
                if (getIntent().hasExtra("SIGNTYPE")) {
                    signType = getIntent().getStringExtra("SIGNTYPE");
                    if (signType.equals("SWHJ")) {
                        AppConfig.ctrlName = "loanContractCtrl";
                        pendingActions.add(AppUtils.createUIAction(AppConfig.ctrlName, "", "back"));
                    } else {
                        AppConfig.ctrlName = "loanContractCtrlFQ";
                        pendingActions.add(AppUtils.createUIAction(AppConfig.ctrlName, "", "back"));
                    }
                }
                // needRelogin wins over pageForm, and it stays set here; only the closeWindow
                // event resets it.
                if (AppConfig.needRelogin) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                } else if (!TextUtils.isEmpty(pageForm)) {
                    setResult(RESULT_OK, new Intent().putExtra("pageForm", pageForm));
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.refresh:
                // A reload happens only when a "cbtk" token is stored; without one, refresh does
                // nothing.
                if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", "")) && webView != null) {
                    webView.loadUrl(webView.getUrl());
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * The order matters: layout first, then the extras, event registration, the sign-type "init"
     * action, the toolbar, the title and WebView setup, and finally loading the URL.
     */
    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_view);
        pageForm = getIntent().getStringExtra("pageForm");
        caBack = getIntent().getBooleanExtra("caBack", false);
        // The default is true, so a caller that omits the extra is treated as having no ID card
        // photo.
        idcardEmpty = getIntent().getBooleanExtra("idcardEmpty", true);
        // The check is needed because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (getIntent().hasExtra("SIGNTYPE")) {
            signType = getIntent().getStringExtra("SIGNTYPE");
            if (signType.equals("SWHJ")) {
                AppConfig.ctrlName = "loanContractCtrl";
                pendingActions.add(AppUtils.createUIAction(AppConfig.ctrlName, "", "init"));
            } else {
                AppConfig.ctrlName = "loanContractCtrlFQ";
                pendingActions.add(AppUtils.createUIAction(AppConfig.ctrlName, "", "init"));
            }
        }
        if (getIntent().hasExtra("contractBack")) {
            contractBack = getIntent().getBooleanExtra("contractBack", false);
        }
        rootView = findViewById(R.id.root);
        blurView = (BlurredView) findViewById(R.id.mask);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (getIntent() != null) {
            final String url = getIntent().getStringExtra("web_activity_link");
            // A missing title extra leaves pageTitle null, so the replace call throws; the catch
            // then shows the app name instead.
            try {
                pageTitle = getIntent().getStringExtra("web_activity_title");
                showRight = getIntent().getBooleanExtra("showRight", false);
                // The FAQ title and the showRight flag lead to the same result: the right text
                // becomes the hotline and opens HotLineActivity.
                if (getResources().getString(R.string.faq).equals(pageTitle)) {
                    TextView rightTv = (TextView) findViewById(R.id.rightTv);
                    rightTv.setText(getResources().getString(R.string.hotline));
                    rightTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(context, HotLineActivity.class));
                        }
                    });
                } else if (showRight) {
                    TextView rightTv = (TextView) findViewById(R.id.rightTv);
                    rightTv.setText(getResources().getString(R.string.hotline));
                    rightTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(context, HotLineActivity.class));
                        }
                    });
                }
                // Removes literal "&lt;" and "&gt;" text from the title, e.g. "&lt;Help&gt;"
                // becomes "Help".
                titleView.setText(pageTitle.replace("&lt;", "").replace("&gt;", ""));
            } catch (Exception e) {
                titleView.setText(getString(R.string.app_name));
            }
            webView = (WebView) findViewById(R.id.webView);
            // Returning true consumes long presses, which suppresses the WebView's default
            // long-press handling.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            AppUtils.setupWebView(webView);
            // The user agent depends on the title shown: the alipay_cert page gets the plain
            // string, and every other page, including the app-name fallback, gets the
            // ".micromessenger" suffix.
            if (titleView.getText().toString().equals(getString(R.string.alipay_cert))) {
                webView.getSettings().setUserAgentString("com.evlemex.android.swhj.v2.7.8");
            } else {
                webView.getSettings().setUserAgentString("com.evlemex.android.swhj.v2.7.8.micromessenger");
            }
            if (Build.VERSION.SDK_INT >= 19) {
                // setWebContentsDebuggingEnabled exists only from API 19, hence the version guard.
                WebView.setWebContentsDebuggingEnabled(false);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    Log.d("", "onLoadResource url =========>" + url);
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    Log.d("", "shouldOverrideUrlLoading url =========>" + url);
                    // A profile URL without back_url closes the screen, and app-scheme URLs go to
                    // the system; returning false lets the WebView load everything else itself.
                    if (url.contains("/user/profile") && !url.contains("back_url")) {
                        finish();
                        return true;
                    } else if (url.startsWith("alipay") || url.startsWith("wechat") || url.startsWith("weixin")) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                            DialogUtils.showDialog(context, "未检测到支付宝,请先安装支付宝", "确定", "", 0, 0, false, new ActionCallback() {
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
                    Log.d("", "onPageFinished url =========>" + url);
                    progressBar.setVisibility(View.GONE);
                    // A page that finishes on a login path means the session has ended: local
                    // login state is cleared, login opens, the main tabs are told to select and
                    // reload the first tab, and this screen closes.
                    if (url.contains("/user/login") || url.contains("/user/flow/login")) {
                        AppUtils.logout(WebViewActivity.this);
                        Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                        startActivity(intent);
                        EventBus.getDefault().post(new MessageEvent.Builder("set_first_tab").build());
                        EventBus.getDefault().post(new MessageEvent.Builder("reload_first_tab").build());
                        finish();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.d("", "onPageStarted url =========>" + url);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            // The bridge client is set up with the name "WeixinJSBridge" and the JsBridge class;
            // the override only forwards load progress to the progress bar.
            webView.setWebChromeClient(new BridgeChromeClient("WeixinJSBridge", JsBridge.class) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                }
            });
            Log.d("", "url ====>" + url);
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    void initData() {

    }

    /**
     * Dispatches on the event type string; every match is case-sensitive except reloadFirstTab.
     * Events are received only between registration in initViews and unregistration in onDestroy.
     */
    @Override
    public void onEvent(MessageEvent event) {
        if (event != null && !TextUtils.isEmpty(event.getType())) {
            if ("closeWindow".equals(event.getType())) {
                // The flag is reset before routing to login so that later close requests finish
                // normally; a page titled "手机认证" stays open on closeWindow.
                if (AppConfig.needRelogin) {
                    AppConfig.needRelogin = false;
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                } else if (!TextUtils.equals("手机认证", pageTitle)) {
                    finish();
                }
            } else if ("selfie".equals(event.getType())) {
                startActivity(new Intent(this, SelfPhotoActivity.class));
            } else if ("h5InvitationShare".equals(event.getType())) {
                // The invitation share and the WeChat share use the same fetch-then-popup flow.
                fetchShareInfoAndShare();
            } else if ("share2weixin".equals(event.getType())) {
                fetchShareInfoAndShare();
            } else if ("geoLocation".equals(event.getType())) {
                // Replies at once if a fix is cached; otherwise it starts location updates, and
                // the listener replies later.
                sendLocationToJs(AppConfig.jsCallback);
            } else if ("debitCard".equals(event.getType())) {
                openCardScanner();
            } else if ("unregister".equals(event.getType())) {
                AppUtils.logout(this);
            } else if ("reloadFirstTab".equalsIgnoreCase(event.getType())) {
                finish();
            } else if ("goCert".equals(event.getType())) {
                startActivity(new Intent(this, AuthNecessaryActivity.class));
                finish();
            } else if ("relogin".equals(event.getType())) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }
    }

    /**
     * Pending actions are uploaded before teardown; then event delivery and location updates are
     * stopped so no callback reaches the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingActions.size() > 0) {
            AppUtils.uploadUIActions(context, pendingActions);
        }
        super.onDestroy();
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    /**
     * With a cached fix and a callback, the page gets status "success" with longitude, latitude,
     * speed and accuracy. Without a fix, updates are requested instead; if that request throws,
     * the reply is status "cancel" with empty data.
     */
    private void sendLocationToJs(JsCallback jsCallback) {
        if (lastLocation != null && jsCallback != null) {
            final LocationResponse response = new LocationResponse();
            final LocationEntity locationEntity = new LocationEntity();
            locationEntity.setLongitude(lastLocation.getLongitude());
            locationEntity.setLatitude(lastLocation.getLatitude());
            locationEntity.setSpeed(lastLocation.getSpeed());
            locationEntity.setAccuracy(lastLocation.getAccuracy());
            response.setStatus("SUCCESS".toLowerCase());
            response.setData(locationEntity);
            try {
                // Escapes every double quote, e.g. {"status":"success"} becomes
                // {\"status\":\"success\"}, so the JSON can sit inside a quoted script string.
                jsCallback.apply(new Gson().toJson(response).replace("\"", "\\\""));
            } catch (JsCallback.JsCallbackException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // SecurityException covers a missing location permission, and
                // IllegalArgumentException covers a null provider name when no enabled provider
                // matches.
                requestLocationUpdates(this);
            } catch (SecurityException | IllegalArgumentException e) {
                final LocationResponse response = new LocationResponse();
                final LocationEntity locationEntity = new LocationEntity();
                response.setData(locationEntity);
                response.setStatus("CANCEL".toLowerCase());
                try {
                    jsCallback.apply(new Gson().toJson(response).replace("\"", "\\\""));
                } catch (JsCallback.JsCallbackException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Asks for updates at most every 2000 ms or every 10 m of movement from the provider that best
     * fits the criteria; the caller handles the exceptions.
     */
    private void requestLocationUpdates(Context context) throws SecurityException {
        final LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        locationManager.requestLocationUpdates(getBestLocationProvider(locationManager), 2000, 10, locationListener);

    }


    /**
     * Prefers fine accuracy at low power and allows paid providers; passing true limits the choice
     * to enabled providers, so the result can be null when none is on.
     */
    private String getBestLocationProvider(LocationManager locationManager) {
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Configures the scanner to capture only the card number: no expiry, CVV or postal code, no
     * manual entry and no confirmation screen. Request code 99 is matched in onActivityResult.
     */
    private void openCardScanner() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        startActivityForResult(scanIntent, 99);
    }

    /**
     * For request 99 the scanned number goes straight to the page's callback; every result,
     * whatever its code, is then also passed to the share SDK so it can finish its own flows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99: {
                if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    if (scanResult != null) {
                        String resultStr = "Card Number: " + scanResult.cardNumber + "\n";
                        try {
                            // The broad catch also covers a null jsCallback, so a scan with no
                            // waiting page does not crash the screen.
                            AppConfig.jsCallback.apply(scanResult.cardNumber);
                        } catch (JsCallback.JsCallbackException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;
            }


        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A grant retries showSharePopup, which now passes its permission check; a denial or
            // an empty result shows the denied tip.
            case writePermissionRequest: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSharePopup();
                } else {
                    permissionHelper.showDeniedTip("文件读写");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A cached shareLink skips the network request. Otherwise the share info is fetched once, and
     * the link is built from the returned url, code and name before the popup opens.
     */
    void fetchShareInfoAndShare() {
        if (!TextUtils.isEmpty(shareLink)) {
            showSharePopup();
        } else {
            if (AppUtils.isNetworkAvailable(context)) {
                final Call<BasicResponse> call = AppUtils.createService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(context, "cbtk", "")).getShareInfo();
                call.enqueue(new CookieCallBack<BasicResponse>(context) {
                    @Override
                    public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                        super.onResponse(call, response);
                        final BasicResponse basicResponse = response.body();
                        if (basicResponse != null) {
                            if ("SUCCESS".equals(basicResponse.getStatus())) {
                                final Map result = (Map) basicResponse.getObject();
                                final String url = (String) result.get("url");
                                final String code = (String) result.get("code");
                                pageTitle = (String) result.get("title");
                                shareDescription = (String) result.get("description");
                                shareName = (String) result.get("name");
                                // With an empty name no link is built, no popup is shown and no
                                // message appears, so the share request ends silently.
                                if (!TextUtils.isEmpty(shareName)) {
                                    shareLogoUrl = (String) result.get("shareLogoUrl");
                                    try {
                                        //如果地址以http开头
                                        if (url.startsWith("http")) {
                                            shareLink = url + "?" + "code=" + code + "&" + "name=" + URLEncoder.encode(shareName, "utf-8") + "&type=";
                                        } else {
                                            shareLink = String.format(AppConfig.urlFormat, AppConfig.apiHost) + url + "?" + "code=" + code + "&" + "name=" + URLEncoder.encode(shareName, "utf-8") + "&type=";
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The popup opens even if building the link threw, in which
                                    // case shareLink is still unset.
                                    showSharePopup();
                                }
                            } else {
                                showMessage("获取分享内容失败");
                            }
                        } else {
                            showMessage("获取分享内容失败");
                        }
                    }

                    @Override
                    public void onFailure(Call<BasicResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        showMessage("获取分享内容失败");
                    }
                });
            } else {
                DialogUtils.showTitleDialog(context, "", "网络不可用", "确定", "", 0, 0, false, null, null);
            }
        }
    }

    /**
     * Used to dim the screen below KitKat: 0.5 while the popup is open, and back to 1.0 when it is
     * dismissed.
     */
    public void setWindowAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * Write storage permission is a precondition; when it is missing, the request result comes
     * back through onRequestPermissionsResult, which calls this method again.
     */
    void showSharePopup() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper(context);
        }
        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, writePermissionRequest, "文件读写");
        } else {
            if (sharePopup == null) {
                // Each button shares the same link with its own type suffix. Weibo uses the remote
                // logo URL as its image, the others use a bundled drawable, and SMS sends
                // description plus link. Any click, matched or not, dismisses the popup.
                sharePopup = new SharePopupWindow(context, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.microblog:
                                ShareContent shareContent = new ShareContent();
                                shareContent.mTargetUrl = shareLink + "sina";
                                shareContent.mText = shareDescription;
                                shareContent.mTitle = pageTitle;
                                shareContent.mMedia = new UMImage(context, shareLogoUrl);
                                new ShareAction(WebViewActivity.this).setPlatform(SHARE_MEDIA.SINA)
                                        .setShareContent(shareContent)
                                        .setCallback(shareListener).share();
                                break;
                            case R.id.fp_linear_sharetoWeixin:
                                new ShareAction(WebViewActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withText(shareDescription)
                                        .withTitle(pageTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareLink + "wechatsession")
                                        .setCallback(shareListener).share();
                                break;
                            case R.id.fp_linear_sharetoquan:
                                new ShareAction(WebViewActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withText(shareDescription)
                                        .withTitle(pageTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareLink + "wechattimeline")
                                        .setCallback(shareListener).share();
                                break;
                            case R.id.fp_linear_sharetoQzone: {
                                new ShareAction(WebViewActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                                        .withText(shareDescription)
                                        .withTitle(pageTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareLink + "qqzone")
                                        .setCallback(shareListener).share();
                                break;
                            }
                            case R.id.fp_linear_sharetoQQ:
                                new ShareAction(WebViewActivity.this).setPlatform(SHARE_MEDIA.QQ)
                                        .withText(shareDescription)
                                        .withTitle(pageTitle)
                                        .withMedia(new UMImage(context, BitmapFactory.decodeResource(getResources(), R.drawable.img_share_chatbubble_n)))
                                        .withTargetUrl(shareLink + "qq")
                                        .setCallback(shareListener).share();
                                break;
                            case R.id.sms:
                                shareBySms(shareDescription + shareLink + "sms");
                                break;
                        }
                        sharePopup.dismiss();
                    }
                });
                sharePopup.setAnimationStyle(R.style.photo_menu_animstyle);
            }
            // On dismiss the blur runs from 100 down to 0 over 300 ms; at 0 the mask is hidden,
            // its screenshot is replaced by a blank screen-sized bitmap, and the root drawing
            // cache is turned off again.
            sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (blurAnimator != null && blurAnimator.isRunning()) {
                            blurAnimator.cancel();
                            blurAnimator.removeAllUpdateListeners();
                        }
                        blurAnimator = ValueAnimator.ofInt(100, 0);
                        blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                final int progress = (int) animation.getAnimatedValue();
                                blurView.setBlurredLevel(progress);
                                if (progress == 0) {
                                    blurView.setVisibility(View.GONE);
                                    blurView.setBlurredImg(new BitmapDrawable(Bitmap.createBitmap(AppConfig.screenWidth, AppConfig.screenHeight, Bitmap.Config.ALPHA_8)));
                                    rootView.setDrawingCacheEnabled(false);
                                }
                            }
                        });
                        blurAnimator.setInterpolator(new AccelerateInterpolator());
                        blurAnimator.setDuration(300);
                        blurAnimator.start();
                    } else {
                        setWindowAlpha(1.0f);
                    }
                }
            });
            //设置背景颜色变暗
            sharePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 截取当前界面作为模糊背景
                rootView.setDrawingCacheEnabled(true);
                rootView.buildDrawingCache();
                blurView.setVisibility(View.VISIBLE);
                // The copied snapshot of the current screen becomes the backdrop, and the blur
                // then rises from level 0 to 100 over 300 ms.
                final Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                blurBitmap = new BitmapDrawable(bitmap);
                blurView.setBlurredImg(blurBitmap);
                if (blurAnimator != null) {
                    if (blurAnimator.isRunning()) {
                        blurAnimator.cancel();
                        blurAnimator.removeAllUpdateListeners();
                    }
                }

                blurAnimator = ValueAnimator.ofInt(0, 100);
                blurAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int progress = (int) animation.getAnimatedValue();
                        blurView.setBlurredLevel(progress);
                    }
                });
                blurAnimator.setInterpolator(new AccelerateInterpolator());
                blurAnimator.setDuration(300);
                blurAnimator.start();
            } else {
                setWindowAlpha(0.5f);
            }
            // The popup is anchored to the root view at the bottom centre, above the blurred or
            // dimmed screen.
            sharePopup.showAtLocation(rootView,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * All three callbacks are empty, so share success, failure and cancel are not reported to the
     * user or the page.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };
}
