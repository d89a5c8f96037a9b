/*
 * Shows the required-verification screen: a set of tiles, each reporting one verification item and
 * opening its flow, and a commit button that submits once every counted item is passed. Each
 * onResume first asks the server whether third-party phone certification is supported and then
 * calls fetchAuthStatus, whose update methods redraw the tiles and fold one passed flag into
 * authPassed. A tile tap needs a non-empty "cbtk" preference (otherwise LoginActivity opens) and
 * then goes through checkPersonInfo, which runs the tile's action only when personal info exists.
 * Commit goes from onClick through the permission check to locateAndProceed, prepareLocation and
 * submitAuth, and a "SUCCESS" reply finishes the activity. lastLocation, locationInfo and
 * locationReady are shared by the location listener, the timeout thread and the waiting thread,
 * and they feed the map that is submitted.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.dto.AuthInfo;
import com.evlemex.android.swhj.dto.AuthResponse;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.MercuryRequest;
import com.evlemex.android.swhj.dto.MercuryResponse;
import com.evlemex.android.swhj.task.ApiService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.TouchLinearLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import library.activity.CertResultActivity;
import retrofit2.Call;
import retrofit2.Response;

/**
 * 必备认证
 */
public class AuthNecessaryActivity extends UmengActivity implements View.OnClickListener {

    /**
     * Its background is switched between the enabled and disabled drawables from authPassed.
     * Clicks still reach onClick either way, where authPassed is checked again.
     */
    private Button commitButton;
    /**
     * quickCredit comes from the last status response and noQuickCredit from the intent extra.
     * Together with fromFq they decide whether the contacts tile or the phone tile is shown.
     */
    private boolean quickCredit, noQuickCredit;
    private Toolbar toolbar;
    private TextView titleTv, rightTv;
    /**
     * Cleared on the first onResume, so the login and personal-info check at the end of onResume
     * runs only once per activity instance.
     */
    private boolean firstResume = true;
    /**
     * The latest fix, from the listener or from getLastKnownLocation. Null means no fix yet, and
     * the waiting thread in locateAndProceed polls it for that reason.
     */
    private Location lastLocation;
    /**
     * The request body for submitAuth, with keys accuracy, latitude, longitude and speed. It is
     * filled with zeros whenever no fix or provider is available. It stays null until one of the
     * location paths builds it, and prepareLocation rebuilds it only while it is null.
     */
    private Map<String, Double> locationInfo;
    /**
     * locationReady is set by the listener, the timeout thread and the waiting thread, and lets
     * locateAndProceed submit without waiting. authPassed holds the result of the last status
     * fetch. fromFq comes from the "fq" extra. bankcardAuthed and photoAuthed become true on an
     * authed or submitted entry, and nothing in this class sets them back to false.
     */
    boolean locationReady = false, authPassed = false, fromFq = false, newCertPhone = false,
            bankcardAuthed = false, photoAuthed = false;
    /**
     * Keeps fetchAuthStatus to one status request at a time. Both callbacks clear it, so a failed
     * call doesn't block later resumes.
     */
    boolean requesting = false;
    /**
     * Each tile has an icon (the …Img field), a status badge (the …Auth field), a label (…Tv) and
     * a TouchLinearLayout. The wx and question fields are bound only when fromFq is true.
     */
    ImageView phoneAuthImg, txAuthImg, identifyAuthImg, personInfoAuthImg,
            bankcardAuthImg, wxAuthImg, questionAuthImg, phoneAuth, txAuth, identifyAuth,
            personInfoAuth, bankcardAuth, wxAuth, questionAuth;
    TextView phoneAuthTv, txAuthTv, identifyAuthTv, personInfoAuthTv,
            bankcardAuthTv, wxAuthTv, questionAuthTv;
    TouchLinearLayout phoneAuthLayout, txAuthLayout, identifyAuthLayout, personInfoAuthLayout,
            bankcardAuthLayout, wxAuthLayout, questionAuthLayout;
    /**
     * Holds the optional tiles and is made visible only for fromFq.
     */
    LinearLayout bottomMoreLayout;
    /**
     * Fetched lazily in requestLocation. It is then reused for updates, for last-known reads and
     * for removing the listener in onDestroy.
     */
    LocationManager locationManager;
    /**
     * The enabled provider picked by getBestProvider. It is null or empty when nothing matches the
     * criteria.
     */
    String locationProvider;

    /**
     * Inflates the layout, sets up the toolbar, reads the "fq" and "noQuickCredit" extras and
     * wires every tile. Each tile follows the same pattern: with a "cbtk" token it calls
     * checkPersonInfo with its own action and tag, and without one it opens LoginActivity.
     */
    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_necessary_auth);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTv = (TextView) findViewById(R.id.title);
        rightTv = (TextView) findViewById(R.id.rightTv);
        toolbar.setTitle("");
        titleTv.setText("必备认证");
        rightTv.setText("帮助");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read before the branch below, because the wx and question views are looked up only when
        // this is true. updateOptionalAuthViews, which writes to those views, is guarded by the
        // same flag.
        fromFq = getIntent().getBooleanExtra("fq", false);
        noQuickCredit = getIntent().getBooleanExtra("noQuickCredit", false);
        bottomMoreLayout = (LinearLayout) findViewById(R.id.bottomMoreLayout);
        // Optional items are bound and shown only in the fromFq mode. In the other mode their
        // fields stay null.
        if (fromFq) {
            bottomMoreLayout.setVisibility(View.VISIBLE);
            wxAuthImg = (ImageView) findViewById(R.id.wxAuthImg);
            wxAuth = (ImageView) findViewById(R.id.wxAuth);
            wxAuthTv = (TextView) findViewById(R.id.wxAuthTv);
            wxAuthLayout = (TouchLinearLayout) findViewById(R.id.wxAuthLayout);
            // The wx tile opens WebViewActivity on a hash route built by AppUtils.buildPageUrl and
            // appended to the API base URL. The page title comes from R.string.wx_cert.
            wxAuthLayout.setHandleDialogListener(new ActionCallback() {
                @Override
                public void onAction() {
                    // A non-empty "cbtk" preference is this class's test for being logged in. The
                    // same string is passed as the token to createApiService.
                    if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                        checkPersonInfo(new ActionCallback() {
                            @Override
                            public void onAction() {
                                Bundle bundle = new Bundle();
                                // The base is String.format(AppConfig.urlFormat,
                                // AppConfig.apiHost). If that yields B, the link is B followed by
                                // whatever buildPageUrl returns for "#/weixinIntro".
                                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat,
                                                AppConfig.apiHost) + AppUtils.buildPageUrl("#/weixinIntro", context));
                                bundle.putString("web_activity_title", getString(R.string.wx_cert));
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }, "wx");
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
            questionAuthImg = (ImageView) findViewById(R.id.questionAuthImg);
            questionAuth = (ImageView) findViewById(R.id.questionAuth);
            questionAuthTv = (TextView) findViewById(R.id.questionAuthTv);
            questionAuthLayout = (TouchLinearLayout) findViewById(R.id.questionAuthLayout);
            // The questionnaire tile follows the same gate and opens a static page in
            // WebViewActivity.
            questionAuthLayout.setHandleDialogListener(new ActionCallback() {
                @Override
                public void onAction() {
                    if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                        checkPersonInfo(new ActionCallback() {
                            @Override
                            public void onAction() {
                                Bundle bundle = new Bundle();
                                // The stored "username" replaces %1$s. With no stored name the
                                // default "" leaves the query as "username=" with an empty value.
                                bundle.putString("web_activity_link",
                                        String.format(AppConfig.urlFormat, AppConfig.apiHost) +
                                                String.format("/static/modules/cert/questionnaire/question.html?username=%1$s",
                                                        PrefsUtils.getString(context, "username", "")));
                                bundle.putString("web_activity_title", getString(R.string.question_cert));
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }, "question");
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        commitButton = (Button) findViewById(R.id.btnCommit);
        phoneAuthImg = (ImageView) findViewById(R.id.phoneAuthImg);
        phoneAuth = (ImageView) findViewById(R.id.phoneAuth);
        txAuthImg = (ImageView) findViewById(R.id.txAuthImg);
        txAuth = (ImageView) findViewById(R.id.txAuth);
        identifyAuthImg = (ImageView) findViewById(R.id.identifyAuthImg);
        identifyAuth = (ImageView) findViewById(R.id.identifyAuth);
        personInfoAuthImg = (ImageView) findViewById(R.id.personInfoAuthImg);
        personInfoAuth = (ImageView) findViewById(R.id.personInfoAuth);
        bankcardAuthImg = (ImageView) findViewById(R.id.bankcardAuthImg);
        bankcardAuth = (ImageView) findViewById(R.id.bankcardAuth);
        bankcardAuthLayout = (TouchLinearLayout) findViewById(R.id.bankcardAuthLayout);
        phoneAuthLayout = (TouchLinearLayout) findViewById(R.id.phoneAuthLayout);
        txAuthLayout = (TouchLinearLayout) findViewById(R.id.txAuthLayout);
        identifyAuthLayout = (TouchLinearLayout) findViewById(R.id.identifyAuthLayout);
        personInfoAuthLayout = (TouchLinearLayout) findViewById(R.id.personInfoAuthLayout);
        phoneAuthTv = (TextView) findViewById(R.id.phoneAuthTv);
        txAuthTv = (TextView) findViewById(R.id.txAuthTv);
        identifyAuthTv = (TextView) findViewById(R.id.identifyAuthTv);
        personInfoAuthTv = (TextView) findViewById(R.id.personInfoAuthTv);
        bankcardAuthTv = (TextView) findViewById(R.id.bankcardAuthTv);

        commitButton.setOnClickListener(this);
        rightTv.setOnClickListener(this);
        // The phone tile shows the success result screen when its label already reads "已认证".
        // Otherwise EvleMexApplication.thirdCertPhone chooses between the native
        // PhoneAuthStepOneActivity and a web page at AppConfig.phoneCertUrl.
        phoneAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void onAction() {
                // Only the not-logged-in branch assigns intent, so the block at the end launches
                // LoginActivity only. The logged-in path starts its screens inside the callback.
                Intent intent = null;
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfo(new ActionCallback() {
                        @Override
                        public void onAction() {
                            // The decision reads the label written by updateStatusViews, so it
                            // reflects the last successful status fetch and not a fresh server
                            // state.
                            if (phoneAuthTv.getText().toString().equals("已认证")) {
                                Intent intent = new Intent(context, PhoneAuthResultActivty.class);
                                intent.putExtra("result", true);
                                startActivity(intent);
                            } else {
                                // thirdCertPhone and phoneCertUrl are both set by
                                // checkPhoneCertSupported on resume. When support is reported,
                                // this branch opens the server-given redirect URL.
                                if (!EvleMexApplication.thirdCertPhone) {
                                    startActivity(new Intent(context, PhoneAuthStepOneActivity.class));
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("web_activity_link", AppConfig.phoneCertUrl);
                                    bundle.putString("web_activity_title", getString(R.string.cellphone_cert));
                                    // Both flags are passed on to WebViewActivity along with the
                                    // "pageForm" extra. What they do is decided there.
                                    bundle.putBoolean("caBack", true);
                                    bundle.putBoolean("showRight", true);
                                    Intent intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtras(bundle);
                                    intent.putExtra("pageForm", "tab2");
                                    startActivity(intent);
                                }
                            }
                        }
                    }, "phoneAuth");
                } else {
                    intent = new Intent(context, LoginActivity.class);
                }
                if (intent != null) {
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // The contacts tile opens CommunicationAuthActivity until its label reads "已认证". After
        // that it only shows a success result through showCertResult.
        txAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void onAction() {
                Intent intent = null;
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""))) {
                    checkPersonInfo(new ActionCallback() {
                        @Override
                        public void onAction() {
                            if (!txAuthTv.getText().toString().equals("已认证")) {
                                Intent intent = new Intent(context, CommunicationAuthActivity.class);
                                startActivity(intent);
                            } else {
                                showCertResult(true, "认证成功", "通讯录授权");
                            }
                        }
                    }, "tx");
                } else {
                    intent = new Intent(context, LoginActivity.class);
                }
                if (intent != null) {
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // Logged in, it opens PersonBindCardActivity with pageForm "tab2". Not logged in, it opens
        // the login screen for a result with request code 1, which onActivityResult passes to
        // super without acting on it.
        bankcardAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void onAction() {
                if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                    checkPersonInfo(new ActionCallback() {
                        @Override
                        public void onAction() {
                            Intent intent = new Intent(context, PersonBindCardActivity.class);
                            intent.putExtra("pageForm", "tab2");
                            startActivity(intent);
                        }
                    }, "bindCard");
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // FaceAuthActivity is started for a result with code 1. The intent built for the
        // not-logged-in case is likewise started for a result.
        identifyAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void onAction() {
                Intent intent = null;
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                    checkPersonInfo(new ActionCallback() {
                        @Override
                        public void onAction() {
                            Intent intent = new Intent(context, FaceAuthActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    }, "faceAuth");
                } else {
                    intent = new Intent(context, LoginActivity.class);
                }
                if (intent != null) {
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // The personal-info tile opens ActivityAllPersonInfo for a result, after the same token
        // and personal-info gate as the other tiles.
        personInfoAuthLayout.setHandleDialogListener(new ActionCallback() {
            @Override
            public void onAction() {
                Intent intent = null;
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                    checkPersonInfo(new ActionCallback() {
                        @Override
                        public void onAction() {

                            Intent intent = new Intent(context, ActivityAllPersonInfo.class);
                            startActivityForResult(intent, 1);
                        }
                    }, "personDetail");
                } else {
                    intent = new Intent(context, LoginActivity.class);
                }
                if (intent != null) {
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Runs action only when the server reports that personal info is present. When offline it
     * shows an alert and does nothing else. An empty result sends the user to PersonInfoActivity
     * with the fq flag and activityTag. A null body or a failure only dismisses the progress
     * dialog, so the action does not run.
     */
    void checkPersonInfo(final ActionCallback action, final String activityTag) {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showProgressDialog(context, "加载中...");
            // A fresh ApiService is built for each call from the formatted base URL and the
            // current "cbtk" token, so a token saved after login is picked up without restarting
            // the activity.
            final ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(context, "cbtk", ""));
            Call<BasicResponse> call = apiService.getPersonInfoStatus();
            call.enqueue(new CookieCallBack<BasicResponse>(context) {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    // Dismissed before anything else, so the progress dialog closes whatever the
                    // body holds.
                    DialogUtils.dismissProgressDialog();
                    super.onResponse(call, response);
                    BasicResponse basicResponse = response.body();
                    if (basicResponse != null) {
                        // getEmpty false is the only case that runs the caller's action. The tile
                        // tags passed in, such as "phoneAuth" or "bindCard", are used only in the
                        // redirect below.
                        if (!basicResponse.getEmpty()) {
                            action.onAction();
                        } else {
                            // The tag travels as the "activity" extra. The first-resume check
                            // passes "" here.
                            Intent intent = new Intent(context, PersonInfoActivity.class);
                            intent.putExtra("fq", fromFq);
                            intent.putExtra("activity", activityTag);
                            startActivity(intent);
                        }
                    }
                }

                // On failure only the dialog is closed. Any error display is left to
                // CookieCallBack's onFailure, and the action is not run.
                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    DialogUtils.dismissProgressDialog();
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Left empty: views, extras and listeners are all set up in initViews.
     */
    @Override
    void initData() {

    }

    /**
     * Left empty: tile and button listeners are attached in initViews.
     */
    @Override
    void initEvents() {

    }

    /**
     * True before the first onResume and after onStop. submitAuth reads it to skip showing the
     * progress dialog when the screen is not visible.
     */
    private boolean stopped = true;

    /**
     * Each resume refreshes statuses (through the phone-support check) and starts location updates
     * if permission allows and no fix is ready. On the first resume only, it also checks login and
     * personal info.
     */
    @Override
    protected void onResume() {
        stopped = false;
        // fetchAuthStatus runs only from this callback, which fires on an HTTP 200. When offline,
        // or on another code or a failure, the tiles and authPassed keep their previous state for
        // this resume.
        checkPhoneCertSupported(new ActionCallback() {
            @Override
            public void onAction() {
                fetchAuthStatus();
            }
        });
        PermissionHelper helper = new PermissionHelper(context);
        if (helper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Both conditions keep Thread.start from being called again on locationTimeoutThread.
            // Once its sleep completes it sets locationReady, which makes this condition false
            // from then on.
            if (!locationReady && !locationTimeoutThread.isAlive()) {
                try {
                    requestLocation(context);
                } catch (SecurityException e) {
                    // requestLocation throws SecurityException both when permission is missing and
                    // when no provider is enabled. Either way an all-zero map is stored, so a
                    // later submit still has a body.
                    locationInfo = new HashMap<>();
                    locationInfo.put("accuracy", 0.00);
                    locationInfo.put("latitude", 0.00);
                    locationInfo.put("longitude", 0.00);
                    locationInfo.put("speed", 0.00);
                }
                // Started even when the request above failed. After its 10-second sleep,
                // locateAndProceed goes straight to prepareLocation without polling.
                locationTimeoutThread.start();
            }
        }
        if (firstResume) {
            firstResume = false;
            // With a token, a no-op action is passed, so the call matters only when personal info
            // is empty and the user is redirected to PersonInfoActivity.
            if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                checkPersonInfo(new ActionCallback() {
                    @Override
                    public void onAction() {
                    }
                }, "");
            } else {
                startActivity(new Intent(context, LoginActivity.class));
            }
        }
        // super.onResume is called after this class's work, so the base class runs its resume
        // logic last.
        super.onResume();
    }

    /**
     * Requests the statuses with getAuthStatus(""). On a 200 with a body it stores quickCredit,
     * switches between the phone and contacts tiles, folds the passed flag through the update
     * methods and stores it in authPassed. Offline, it only shows an alert.
     */
    private void fetchAuthStatus() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            // While a request is in flight, further calls return without a new request or dialog.
            if (!requesting) {
                requesting = true;
                DialogUtils.showProgressDialog(context, "获取中...");
                final ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                        PrefsUtils.getString(context.getApplicationContext(), "cbtk", ""));
                Call<AuthResponse> call = apiService.getAuthStatus("");
                call.enqueue(new CookieCallBack<AuthResponse>(context) {
                    @Override
                    public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {

                        // super.onResponse runs before the dialog is dismissed and the guard is
                        // cleared, so CookieCallBack handles the response first.
                        super.onResponse(call, response);
                        DialogUtils.dismissProgressDialog();
                        requesting = false;
                        // Any other code leaves the tiles, authPassed and the button background as
                        // they were.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            AuthResponse authResponse = response.body();
                            if (authResponse != null) {
                                ArrayList<AuthInfo> authInfos = authResponse.getData();
                                quickCredit = authResponse.isQuickCredit();
                                // The app-wide flag mirrors quickCredit. submitAuth reads it
                                // later to choose between the quick-credit and necessary-auth
                                // submit endpoints.
                                EvleMexApplication.quickCredit = quickCredit;
                                // Quick-credit layout example: quickCredit=true, fromFq=false and
                                // noQuickCredit=false hides the phone tile and shows the contacts
                                // tile. Setting either fromFq or noQuickCredit to true brings back
                                // the phone tile.
                                if (quickCredit && !fromFq && !noQuickCredit) {
                                    phoneAuthLayout.setVisibility(View.GONE);
                                    txAuthLayout.setVisibility(View.VISIBLE);
                                } else {
                                    phoneAuthLayout.setVisibility(View.VISIBLE);
                                    txAuthLayout.setVisibility(View.GONE);
                                }
                                // Stored from the response. Nothing else in this class reads it.
                                newCertPhone = authResponse.isNewCertPhone();
                                boolean passed;
                                // passed starts true, and each updater can only turn it false, so
                                // the result is the AND of every counted item. Example in
                                // quick-credit mode: contacts "submitting" makes
                                // updateContactsView return false, and updateBasicAuthViews keeps
                                // it false even with info "authed".
                                if (quickCredit && !fromFq && !noQuickCredit) {
                                    passed = updateContactsView(authResponse, true);
                                    passed = updateBasicAuthViews(authInfos, passed);
                                } else {
                                    // In the normal layout the data list drives the phone, info,
                                    // bank card and identity tiles. "contacts" entries in the
                                    // option list are not read here.
                                    passed = updateStatusViews(authInfos, true);
                                }
                                // In the fromFq mode the optional wechat and questionnaire items
                                // also count towards passing.
                                if (fromFq) {
                                    passed = updateOptionalAuthViews(authResponse, passed);
                                }
                                // The stored value is what onClick checks. The background change
                                // is only visual.
                                authPassed = passed;
                                if (passed) {
                                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_able);
                                } else {
                                    commitButton.setBackgroundResource(R.drawable.btn_next_r30_disable);
                                }
                            }
                        }
                    }

                    // Clearing requesting here lets the next onResume try again after a network
                    // failure.
                    @Override
                    public void onFailure(Call<AuthResponse> call, Throwable t) {
                        requesting = false;
                        DialogUtils.dismissProgressDialog();
                        super.onFailure(call, t);
                    }
                });
            }
        }
    }

    /**
     * Posts a MercuryRequest with cert type "cert_phone". On a 200 it sets thirdCertPhone to true
     * only when the body exists and reports support, copies the redirect URL into
     * AppConfig.phoneCertUrl only in that case, and then runs action.
     */
    void checkPhoneCertSupported(final ActionCallback action) {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            DialogUtils.showProgressDialog(context, "获取中...");
            final ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(getApplicationContext(), "cbtk", ""));
            MercuryRequest request = new MercuryRequest();
            request.setCertType("cert_phone");
            Call<MercuryResponse> call = apiService.getCertSupport(request);
            // The callback receives this rather than the context field. Both refer to this
            // activity's context for CookieCallBack.
            call.enqueue(new CookieCallBack<MercuryResponse>(this) {
                @Override
                public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse> response) {
                    super.onResponse(call, response);
                    DialogUtils.dismissProgressDialog();
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        MercuryResponse mercuryResponse = response.body();
                        // A null body counts as unsupported, so the phone tile falls back to
                        // PhoneAuthStepOneActivity.
                        EvleMexApplication.thirdCertPhone = mercuryResponse != null && mercuryResponse.getSupported();
                        if (mercuryResponse != null && mercuryResponse.getSupported()) {
                            // When support is not reported, phoneCertUrl keeps whatever value it
                            // had before.
                            AppConfig.phoneCertUrl = mercuryResponse.getRedirectUrl();
                        }
                        // Runs only on HTTP 200, so fetchAuthStatus is skipped on other codes and
                        // on failure.
                        action.onAction();
                    }
                }

                @Override
                public void onFailure(Call<MercuryResponse> call, Throwable t) {
                    super.onFailure(call, t);
                    DialogUtils.dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Maps each data entry to its tile by type: "phone", "info", "debitcard" and "photo". Each
     * status picks an icon, a badge, a label and a colour. For phone and info, "submitting",
     * "authFailed" and "authOverdue" clear passed. Debitcard and photo entries change only their
     * views and flags and never clear passed. Types and statuses that don't match leave the views
     * untouched.
     */
    private boolean updateStatusViews(ArrayList<AuthInfo> authInfoArrayList, boolean passed) {
        // Type and status are expected to be non-null, because equals is called on them. With
        // duplicate entries of one type the last one decides the views, but a false passed from an
        // earlier one stays.
        int count = authInfoArrayList.size();
        for (int i = 0; i < count; i++) {
            AuthInfo authInfo = authInfoArrayList.get(i);
            if (authInfo.getType().equals("phone")) {
                // Worked example: [{phone, authed}, {info, submitted}, {debitcard, authFailed}]
                // with passed=true returns true. "submitted" keeps the info item passing, and
                // debitcard never affects the result.
                if (authInfo.getStatus().equals("authed")) {
                    phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_au);
                    phoneAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    phoneAuthTv.setText("已认证");
                    phoneAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_un);
                    phoneAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    phoneAuthTv.setText("前往提交");
                    phoneAuthTv.setTextColor(Color.parseColor("#1372e0"));
                    passed = false;
                } else if (authInfo.getStatus().equals("submitted")) {
                    phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_au);
                    phoneAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    phoneAuthTv.setText("已提交");
                    phoneAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_un);
                    phoneAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    phoneAuthTv.setText("认证失败");
                    phoneAuthTv.setTextColor(Color.parseColor("#ff240e"));
                    passed = false;
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_au);
                    phoneAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    phoneAuthTv.setText("已过期");
                    phoneAuthTv.setTextColor(Color.parseColor("#ff9600"));
                    passed = false;
                }
            } else if (authInfo.getType().equals("info")) {
                if (authInfo.getStatus().equals("authed")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    personInfoAuthTv.setText("已认证");
                    personInfoAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_un);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    personInfoAuthTv.setText("前往提交");
                    personInfoAuthTv.setTextColor(Color.parseColor("#1372e0"));
                    passed = false;
                } else if (authInfo.getStatus().equals("submitted")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    personInfoAuthTv.setText("已提交");
                    personInfoAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_un);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    personInfoAuthTv.setText("认证失败");
                    personInfoAuthTv.setTextColor(Color.parseColor("#ff240e"));
                    passed = false;
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    personInfoAuthTv.setText("已过期");
                    personInfoAuthTv.setTextColor(Color.parseColor("#ff9600"));
                    passed = false;
                }
            } else if (authInfo.getType().equals("debitcard")) {
                if (authInfo.getStatus().equals("authed")) {
                    // Set for both "authed" and "submitted". Nothing in this class reads it.
                    bankcardAuthed = true;
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_au);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    bankcardAuthTv.setText("已认证");
                    bankcardAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_un);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    bankcardAuthTv.setText("前往提交");
                    bankcardAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("submitted")) {
                    bankcardAuthed = true;
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_au);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    bankcardAuthTv.setText("已提交");
                    bankcardAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_un);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    bankcardAuthTv.setText("认证失败");
                    bankcardAuthTv.setTextColor(Color.parseColor("#ff240e"));
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_au);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    bankcardAuthTv.setText("已过期");
                    bankcardAuthTv.setTextColor(Color.parseColor("#ff9600"));
                }
            } else if (authInfo.getType().equals("photo")) {
                if (authInfo.getStatus().equals("authed")) {
                    // Set for both "authed" and "submitted", like bankcardAuthed.
                    photoAuthed = true;
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_au);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    identifyAuthTv.setText("已认证");
                    identifyAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_un);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    identifyAuthTv.setText("前往提交");
                    identifyAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("submitted")) {
                    photoAuthed = true;
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_au);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    identifyAuthTv.setText("已提交");
                    identifyAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_un);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    identifyAuthTv.setText("认证失败");
                    identifyAuthTv.setTextColor(Color.parseColor("#ff240e"));
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_au);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    identifyAuthTv.setText("已过期");
                    identifyAuthTv.setTextColor(Color.parseColor("#ff9600"));
                }
            }
        }
        return passed;
    }

    /**
     * Quick-credit version of updateStatusViews without the phone branch, because the phone tile
     * is hidden in that layout. The pass rules are the same: only info statuses "submitting",
     * "authFailed" and "authOverdue" clear passed.
     */
    private boolean updateBasicAuthViews(ArrayList<AuthInfo> authInfoArrayList, boolean passed) {
        int count = authInfoArrayList.size();
        for (int i = 0; i < count; i++) {
            AuthInfo authInfo = authInfoArrayList.get(i);
            if (authInfo.getType().equals("info")) {
                if (authInfo.getStatus().equals("authed")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    personInfoAuthTv.setText("已认证");
                    personInfoAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_un);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    personInfoAuthTv.setText("前往提交");
                    personInfoAuthTv.setTextColor(Color.parseColor("#1372e0"));
                    passed = false;
                } else if (authInfo.getStatus().equals("submitted")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    personInfoAuthTv.setText("已提交");
                    personInfoAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_un);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    personInfoAuthTv.setText("认证失败");
                    personInfoAuthTv.setTextColor(Color.parseColor("#ff240e"));
                    passed = false;
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
                    personInfoAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    personInfoAuthTv.setText("已过期");
                    personInfoAuthTv.setTextColor(Color.parseColor("#ff9600"));
                    passed = false;
                }
            } else if (authInfo.getType().equals("debitcard")) {
                if (authInfo.getStatus().equals("authed")) {
                    bankcardAuthed = true;
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_au);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    bankcardAuthTv.setText("已认证");
                    bankcardAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_un);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    bankcardAuthTv.setText("前往提交");
                    bankcardAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("submitted")) {
                    bankcardAuthed = true;
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_au);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    bankcardAuthTv.setText("已提交");
                    bankcardAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_un);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    bankcardAuthTv.setText("认证失败");
                    bankcardAuthTv.setTextColor(Color.parseColor("#ff240e"));
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    bankcardAuthImg.setImageResource(R.drawable.ic_tabau_bankcard_au);
                    bankcardAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    bankcardAuthTv.setText("已过期");
                    bankcardAuthTv.setTextColor(Color.parseColor("#ff9600"));
                }
            } else if (authInfo.getType().equals("photo")) {
                if (authInfo.getStatus().equals("authed")) {
                    photoAuthed = true;
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_au);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    identifyAuthTv.setText("已认证");
                    identifyAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_un);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    identifyAuthTv.setText("前往提交");
                    identifyAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("submitted")) {
                    photoAuthed = true;
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_au);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    identifyAuthTv.setText("已提交");
                    identifyAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_un);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    identifyAuthTv.setText("认证失败");
                    identifyAuthTv.setTextColor(Color.parseColor("#ff240e"));
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    identifyAuthImg.setImageResource(R.drawable.ic_tabau_identity_au);
                    identifyAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    identifyAuthTv.setText("已过期");
                    identifyAuthTv.setTextColor(Color.parseColor("#ff9600"));
                }
            }
        }
        return passed;
    }

    /**
     * Walks the option list for "wechat" and "wenjuan" entries, which drive the wx and question
     * tiles. The badge is visible only for "authed". "submitting", "authFailed" and "authOverdue"
     * clear passed, and "submitted" keeps it. It relies on the views bound in initViews when
     * fromFq is true, which matches its caller's guard.
     */
    private boolean updateOptionalAuthViews(AuthResponse auth, boolean passed) {
        // getOption is expected to be non-null here, since size() is called on it directly.
        ArrayList<AuthInfo> authInfoList = auth.getOption();
        int count = authInfoList.size();
        for (int i = 0; i < count; i++) {
            AuthInfo authInfo = authInfoList.get(i);
            if (authInfo.getType().equals("wechat")) {
                if (authInfo.getStatus().equals("authed")) {
                    wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_au);
                    wxAuth.setVisibility(View.VISIBLE);
                    wxAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    wxAuthTv.setText("已认证");
                    wxAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_un);
                    wxAuth.setVisibility(View.GONE);
                    wxAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    wxAuthTv.setText("前往提交");
                    wxAuthTv.setTextColor(Color.parseColor("#1372e0"));
                    passed = false;
                } else if (authInfo.getStatus().equals("submitted")) {
                    wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_au);
                    wxAuth.setVisibility(View.GONE);
                    wxAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    wxAuthTv.setText("已提交");
                    wxAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_un);
                    wxAuth.setVisibility(View.GONE);
                    wxAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    wxAuthTv.setText("认证失败");
                    wxAuthTv.setTextColor(Color.parseColor("#ff240e"));
                    passed = false;
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_un);
                    wxAuth.setVisibility(View.GONE);
                    wxAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    wxAuthTv.setText("已过期");
                    wxAuthTv.setTextColor(Color.parseColor("#ff9600"));
                    passed = false;
                }
            } else if (authInfo.getType().equals("wenjuan")) {
                if (authInfo.getStatus().equals("authed")) {
                    questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_au);
                    questionAuth.setVisibility(View.VISIBLE);
                    questionAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    questionAuthTv.setText("已认证");
                    questionAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_un);
                    questionAuth.setVisibility(View.GONE);
                    questionAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    questionAuthTv.setText("前往提交");
                    questionAuthTv.setTextColor(Color.parseColor("#1372e0"));
                    passed = false;
                } else if (authInfo.getStatus().equals("submitted")) {
                    questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_au);
                    questionAuth.setVisibility(View.GONE);
                    questionAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    questionAuthTv.setText("已提交");
                    questionAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_un);
                    questionAuth.setVisibility(View.GONE);
                    questionAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    questionAuthTv.setText("认证失败");
                    questionAuthTv.setTextColor(Color.parseColor("#ff240e"));
                    passed = false;
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_un);
                    questionAuth.setVisibility(View.GONE);
                    questionAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    questionAuthTv.setText("已过期");
                    questionAuthTv.setTextColor(Color.parseColor("#ff9600"));
                    passed = false;
                }
            }
        }
        return passed;
    }

    /**
     * Reads only "contacts" entries from the option list, not the data list, and drives the
     * contacts tile. "submitting", "authFailed" and "authOverdue" clear passed.
     */
    private boolean updateContactsView(AuthResponse auth, boolean passed) {
        ArrayList<AuthInfo> authInfoList = auth.getOption();
        int count = authInfoList.size();
        for (int i = 0; i < count; i++) {
            AuthInfo authInfo = authInfoList.get(i);
            if (authInfo.getType().equals("contacts")) {
                if (authInfo.getStatus().equals("authed")) {
                    txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_au);
                    txAuth.setImageResource(R.drawable.ic_tabau_success_n);
                    txAuthTv.setText("已认证");
                    txAuthTv.setTextColor(Color.parseColor("#333333"));
                } else if (authInfo.getStatus().equals("submitting")) {
                    txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_un);
                    txAuth.setImageResource(R.drawable.ic_tabau_submit_n);
                    txAuthTv.setText("前往提交");
                    txAuthTv.setTextColor(Color.parseColor("#1372e0"));
                    passed = false;
                } else if (authInfo.getStatus().equals("submitted")) {
                    txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_au);
                    txAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
                    txAuthTv.setText("已提交");
                    txAuthTv.setTextColor(Color.parseColor("#1372e0"));
                } else if (authInfo.getStatus().equals("authFailed")) {
                    txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_un);
                    txAuth.setImageResource(R.drawable.ic_tabau_fail_n);
                    txAuthTv.setText("认证失败");
                    txAuthTv.setTextColor(Color.parseColor("#ff240e"));
                    passed = false;
                } else if (authInfo.getStatus().equals("authOverdue")) {
                    txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_au);
                    txAuth.setImageResource(R.drawable.ic_tabau_expired_n);
                    txAuthTv.setText("已过期");
                    txAuthTv.setTextColor(Color.parseColor("#ff9600"));
                    passed = false;
                }
            }
        }
        return passed;
    }

    /**
     * Converts lastLocation into the four-key map, widening the float accuracy and speed to
     * double. With no fix it asks for updates again. If that throws, because of missing permission
     * or no provider, it stores zeros instead.
     */
    private void updateLocation() {
        if (lastLocation != null) {
            locationInfo = new HashMap<>();
            locationInfo.put("accuracy", (double) lastLocation.getAccuracy());
            locationInfo.put("latitude", lastLocation.getLatitude());
            locationInfo.put("longitude", lastLocation.getLongitude());
            locationInfo.put("speed", (double) lastLocation.getSpeed());
        } else {
            try {
                requestLocation(context);
            } catch (SecurityException e) {
                locationInfo = new HashMap<>();
                locationInfo.put("accuracy", 0.00);
                locationInfo.put("latitude", 0.00);
                locationInfo.put("longitude", 0.00);
                locationInfo.put("speed", 0.00);
            }
        }
    }

    /**
     * Registered through requestLocationUpdates. A fix marks location ready and rebuilds the map.
     * A disabled provider also marks it ready, so a submit doesn't wait for a fix that may not
     * come.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationReady = true;
            lastLocation = location;
            updateLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            try {
                locationReady = true;
                // Clearing the fix makes updateLocation take its request-again branch, which
                // stores zeros if no other provider can be used.
                lastLocation = null;
                updateLocation();

            } catch (Exception e) {
                locationInfo = new HashMap<>();
                locationInfo.put("accuracy", 0.00);
                locationInfo.put("latitude", 0.00);
                locationInfo.put("longitude", 0.00);
                locationInfo.put("speed", 0.00);
            }
        }
    };

    // 10 秒后不再等待定位结果
    Thread locationTimeoutThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on its own background thread. If interrupted during the sleep,
                // locationReady is left unchanged.
                Thread.sleep(10000L);
                locationReady = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * Declares SecurityException so that callers can handle a missing permission and "no provider"
     * through one catch. Each call registers locationListener again, asking for updates at least
     * 2000 ms and 10 m apart.
     */
    private void requestLocation(Context context) throws SecurityException {

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        locationProvider = getBestProvider(locationManager);
        if (TextUtils.isEmpty(locationProvider)) {
            // Covers both null and "" from getBestProvider. Callers fill zeros or fall back to the
            // last known location.
            throw new SecurityException("provider is null");
        }
        locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);

    }

    /**
     * Coarse accuracy, no altitude or bearing, cost allowed and low power. Passing true limits the
     * choice to enabled providers, and getBestProvider returns null when none matches.
     */
    private String getBestProvider(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Runs after the commit checks pass. If location is already ready it submits at once.
     * Otherwise it starts updates, sets a fallback map when that fails, then polls for up to about
     * 10 seconds on a background thread before handing back to prepareLocation through a Handler.
     */
    void locateAndProceed() {
        if (locationReady) {
            prepareLocation();
        } else {
            try {
                requestLocation(context);
            } catch (SecurityException e) {
                // With neither fine nor coarse permission it shows a toast and returns, so nothing
                // is submitted on this tap.
                if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(context, "请打开位置权限", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // A null provider means getBestProvider found nothing, so zeros are used. An
                    // empty but non-null provider takes the else branch.
                    if (locationProvider == null) {
                        locationInfo = new HashMap<>();
                        locationInfo.put("accuracy", 0.00);
                        locationInfo.put("latitude", 0.00);
                        locationInfo.put("longitude", 0.00);
                        locationInfo.put("speed", 0.00);
                    } else {
                        // The last known location serves as a fallback until the listener delivers
                        // a fix, which would replace lastLocation and the map.
                        lastLocation = locationManager.getLastKnownLocation(locationProvider);
                        locationInfo = new HashMap<>();
                        if (lastLocation != null) {
                            locationInfo.put("accuracy", (double) lastLocation.getAccuracy());
                            locationInfo.put("latitude", lastLocation.getLatitude());
                            locationInfo.put("longitude", lastLocation.getLongitude());
                            locationInfo.put("speed", (double) lastLocation.getSpeed());
                        } else {
                            locationInfo.put("accuracy", 0.00);
                            locationInfo.put("latitude", 0.00);
                            locationInfo.put("longitude", 0.00);
                            locationInfo.put("speed", 0.00);
                        }
                    }
                }
            }
            // The no-argument Handler is bound to the looper of the calling thread. This method is
            // reached from onClick and onRequestPermissionsResult, so handleMessage and
            // prepareLocation run on the main thread, where dialogs may be shown.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    DialogUtils.dismissProgressDialog();
                    prepareLocation();
                }
            };
            DialogUtils.showProgressDialog(context, "定位中,请稍后...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 最多等待 10 秒获取定位
                        int count = 0;
                        // Exits as soon as lastLocation is set. Example: if a fix lands 3.5 s in,
                        // the loop stops after its fourth 1 s sleep, about 4 s. With no fix it
                        // runs exactly 10 sleeps.
                        while (lastLocation == null && count < 10) {
                            count++;
                            Thread.sleep(1000L);
                        }
                        // Set after waiting whether or not a fix came, so a second tap submits at
                        // once.
                        locationReady = true;
                        handler.sendEmptyMessage(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            // Shown together with the progress dialog above.
            showToast("定位中,请稍后...");
        }
    }

    /**
     * The help text opens the FAQ page in WebViewActivity with request code 90. Commit needs
     * authPassed and coarse location permission and then continues in locateAndProceed.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.rightTv:
                bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/#/faq");
                bundle.putString("web_activity_title", getString(R.string.faq));
                intent = new Intent(context, WebViewActivity.class);
                break;
            case R.id.btnCommit:
                if (!authPassed) {
                    // Shown when the last status fetch left any counted item unpassed, or when no
                    // fetch has succeeded, since authPassed starts false.
                    showToast("请完成所有认证");
                } else {
                    PermissionHelper helper = new PermissionHelper(context);
                    if (!helper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request code 0x0b is matched in onRequestPermissionsResult, which calls
                        // locateAndProceed when the permission is granted.
                        helper.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 0x0b, "位置");
                        showToast("请开启位置权限");
                    } else {
                        locateAndProceed();
                    }
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            intent.putExtras(bundle);
            startActivityForResult(intent, 90);
        }
    }

    /**
     * Builds locationInfo from the last known location only while it is still null, and also saves
     * the coordinates to preferences. An existing map, even an all-zero one, is submitted as it
     * is. Without either location permission it returns without submitting.
     */
    void prepareLocation() {
        if (locationInfo == null) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)) {
                return;
            } else {
                // locationManager and locationProvider are expected to have been set by an earlier
                // requestLocation call.
                lastLocation = locationManager.getLastKnownLocation(locationProvider);
                locationInfo = new HashMap<>();
                if (lastLocation != null) {
                    locationInfo.put("accuracy", (double) lastLocation.getAccuracy());
                    locationInfo.put("latitude", lastLocation.getLatitude());
                    locationInfo.put("longitude", lastLocation.getLongitude());
                    locationInfo.put("speed", (double) lastLocation.getSpeed());
                    // Stored as floats, which keep about 7 significant digits. For example, a
                    // longitude of 116.397128 is stored as roughly 116.39713.
                    PrefsUtils.putFloat(context, "longitudeSign", (float) lastLocation.getLongitude());
                    PrefsUtils.putFloat(context, "latitudeSign", (float) lastLocation.getLatitude());
                } else {
                    locationInfo.put("accuracy", 0.00);
                    locationInfo.put("latitude", 0.00);
                    locationInfo.put("longitude", 0.00);
                    locationInfo.put("speed", 0.00);
                    PrefsUtils.putFloat(context, "longitudeSign", 0.00f);
                    PrefsUtils.putFloat(context, "latitudeSign", 0.00f);
                }
            }
        }
        // Called on every path that gets past the permission check, so the submit always follows
        // location preparation.
        submitAuth();
    }

    @Override
    protected void onStop() {
        // Lets submitAuth skip its progress dialog while the activity is not visible.
        stopped = true;
        super.onStop();
    }

    /**
     * Submits locationInfo as the request body. With the app-wide quickCredit flag true and fromFq
     * false it goes to submitQuickCredit, otherwise to submitNecessaryAuth. Offline, it only shows
     * an alert.
     */
    void submitAuth() {
        if (!AppUtils.isNetworkAvailable(context)) {
            DialogUtils.showAlertDialog(context, "网络不可用", "确定", "", 0, 0, false, null, null);
        } else {
            if (!stopped) {
                DialogUtils.showProgressDialog(context, "提交中...");
            }
            // Uses the token as stored at submit time, like the other requests in this class.
            final ApiService apiService = AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(context, "cbtk", ""));
            Call<BasicResponse> call;
            if (EvleMexApplication.quickCredit && !fromFq) {
                call = apiService.submitQuickCredit(locationInfo);
            } else {
                call = apiService.submitNecessaryAuth(locationInfo);
            }
            call.enqueue(new CookieCallBack<BasicResponse>(context) {
                @Override
                public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                    if (!stopped) {
                        DialogUtils.dismissProgressDialog();
                    }
                    DialogUtils.dismissProgressDialog();
                    super.onResponse(call, response);
                    BasicResponse basicResponse = response.body();
                    if (basicResponse != null) {
                        // "SUCCESS" closes the activity. Any other status shows the server's
                        // message, or "提交失败" when the message is empty. A null body only dismisses
                        // the dialog.
                        if (basicResponse.getStatus().equals("SUCCESS")) {
                            finish();
                        } else {
                            if (!TextUtils.isEmpty(basicResponse.getMsg())) {
                                showToast(basicResponse.getMsg());
                            } else {
                                showToast("提交失败");
                            }
                        }
                    }
                }

                // On failure only the dialog is closed, and CookieCallBack handles the rest. The
                // activity stays open so the user can tap commit again.
                @Override
                public void onFailure(Call<BasicResponse> call, Throwable t) {
                    DialogUtils.dismissProgressDialog();
                    super.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Home finishes the activity and still passes the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only on request code 0x0b with RESULT_OK, rebuilding the location map through
     * updateLocation. Results for codes 1 and 90 go to super only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x0b & resultCode == Activity.RESULT_OK) {
            updateLocation();
        }
    }

    /**
     * A null manager means requestLocation never ran, so there is no listener to remove. Updates
     * are removed only while coarse location permission is granted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Opens CertResultActivity with the result flag, the result text and the item name as extras.
     * The contacts tile calls it with true once its label reads "已认证".
     */
    public void showCertResult(boolean certResult, String certResultStr, String certType) {
        Intent intent = new Intent(context, CertResultActivity.class);
        intent.putExtra("certResult", certResult);
        intent.putExtra("certResultStr", certResultStr);
        intent.putExtra("certType", certType);
        startActivity(intent);
    }

    /**
     * Handles the 0x0b request made by the commit button. A grant continues to locateAndProceed. A
     * denial, or an empty result array from a cancelled request, shows the helper's denial message
     * for "位置".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0x0b:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locateAndProceed();
                } else {
                    new PermissionHelper(context).showPermissionDenied("位置");
                }
                break;
            default:
                break;
        }
    }
}
