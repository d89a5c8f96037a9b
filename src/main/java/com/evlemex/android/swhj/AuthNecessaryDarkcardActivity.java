/*
 * Shows the screen of required verifications and gathers the device location needed to submit
 * them. On each resume, checkCertPhone asks the server how phone verification is done, and only
 * then does fetchAuthStatus load every verification item, repaint its row and fold the results
 * into canCommit. The Alipay/JD row merges two statuses into one, and its picker dialog is rebuilt
 * after each load; checkAlipayCert then records which Alipay flow to open. A LocationListener and
 * a ten-second timer thread collect location in the background, sharing the locationFetched,
 * location and locationMap fields. Commit requires canCommit and the coarse-location permission,
 * then runs locateThenSubmit, submitAuth and submitCert in that order.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlemex.android.swhj.callback.OnConfirmListener;
import com.evlemex.android.swhj.dto.AuthInfo;
import com.evlemex.android.swhj.dto.AuthResponse;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.dto.MercuryRequest;
import com.evlemex.android.swhj.dto.MercuryResponse;
import com.evlemex.android.swhj.task.BankCardService;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.ApiUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.evlemex.android.swhj.view.TouchLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each row is a TouchLinearLayout that gets an OnConfirmListener through setHandleDialogListener.
 * Every row except Alipay/JD first reads the stored cbtk token and opens LoginActivity when it is
 * empty.
 */
public class AuthNecessaryDarkcardActivity extends UmengActivity implements View.OnClickListener {

  private Button commitBtn;
  private Toolbar toolbar;
  private TextView titleTv;
  private TextView rightTv;
  /**
   * The *Img fields are the row icons, swapped between the _au and _un drawables by status. The
   * matching fields without the suffix are the status badges beside them.
   */
  ImageView phoneAuthImg;
  ImageView txAuthImg;
  ImageView phoneAuth;
  ImageView txAuth;
  ImageView personInfoAuthImg;
  ImageView personInfoAuth;
  ImageView wxAuthImg;
  ImageView wxAuth;
  ImageView questionAuthImg;
  ImageView questionAuth;
  ImageView alipayJDAuthImg;
  ImageView alipayJDAuth;
  ImageView sesameAuthImg;
  ImageView sesameAuth;

  /**
   * Clickable rows; initView gives each one its action, and the Alipay/JD row only opens
   * alipayDialog.
   */
  TouchLinearLayout phoneAuthLayout;
  TouchLinearLayout txAuthLayout;
  TouchLinearLayout personInfoAuthLayout;
  TouchLinearLayout questionAuthLayout;
  TouchLinearLayout wxAuthLayout;
  TouchLinearLayout alipayJDAuthLayout;
  TouchLinearLayout sesameAuthLayout;

  /**
   * Row labels that updateAuthItems rewrites. The phone and contacts row actions read their label
   * back and compare it with "已认证", so the label text also serves as the row's verified state.
   */
  TextView phoneAuthTv;
  TextView txAuthTv;

  TextView personInfoAuthTv;
  TextView wxAuthTv;
  TextView questionAuthTv;
  TextView alipayJDAuthTv;
  TextView sesameAuthTv;

  /**
   * Created lazily by requestLocation; provider holds the name last chosen by getBestProvider and
   * stays null until then, or when no enabled provider matches.
   */
  LocationManager locationManager;
  String provider;
  /**
   * Hold the last status seen in the option list. They are not reset between loads, so a type
   * missing from a later response keeps its earlier value.
   */
  private String zhifubaoStatus;//支付宝认证状态
  private String jdStatus;//京东认证状态
  private Dialog alipayDialog;
  /**
   * Null until checkAlipayCert gets an answer; Boolean.TRUE.equals treats that null as false,
   * which selects AlipayWebViewActivity.
   */
  private Boolean isNewCertAlipay;

  private Location location;
  /**
   * Set to true by the listener, the ten-second timer or the wait thread in locateThenSubmit. It
   * is written from background threads as well as the main thread, and once true it makes
   * locateThenSubmit submit without waiting.
   */
  boolean locationFetched = false;

  /**
   * Written only in fetchAuthStatus, from the combined result of all item checks; onClick refuses
   * to submit while it is false.
   */
  boolean canCommit = false;
  /**
   * Together with EvleMexApplication.quickCredit, this picks which submit endpoint submitCert
   * calls.
   */
  boolean quickCreditDone = false;
  boolean newCertPhone = false;
  boolean certFlagG = false;
  boolean certFlagH = false;

  /**
   * Request body for the submit call, always with the four keys accuracy, latitude, longitude and
   * speed. Each path fills them with 0.0 when there is no fix, no provider or no permission.
   */
  private Map<String, Double> locationMap;

  /**
   * Stops fetchAuthStatus from starting a second status request while one is in flight; both
   * callbacks clear it.
   */
  boolean loading = false;

  /**
   * Every fix marks location as fetched, keeps the Location and rebuilds locationMap from it
   * through updateLocation.
   */
  private final LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      locationFetched = true;
      AuthNecessaryDarkcardActivity.this.location = location;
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
      // Clears the fix, so updateLocation takes its re-request path. That path catches
      // SecurityException itself; the catch here zero-fills the map for any other exception it
      // throws.
      try {
        locationFetched = true;
        location = null;
        updateLocation();
      } catch (Exception e) {
        locationMap = new HashMap<>();
        locationMap.put("accuracy", 0.0d);
        locationMap.put("latitude", 0.0d);
        locationMap.put("longitude", 0.0d);
        locationMap.put("speed", 0.0d);
      }
    }
  };

  /**
   * A single Thread object, so it can be started only once. The check on isAlive and
   * locationFetched in onResume keeps it from being started again after it has run.
   */
  Thread locationTimeoutThread = new Thread(new Runnable() {
    @Override
    public void run() {
      try {
        // After 10000 ms (ten seconds) it only marks location as fetched, so commit stops waiting
        // for a fix. It does not unregister the listener, which keeps updating location
        // afterwards.
        Thread.sleep(10000);
        locationFetched = true;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  });

  @Override
  void initView(Bundle savedInstanceState) {
    setContentView(R.layout.activity_necessary_darkcard_auth);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    titleTv = (TextView) findViewById(R.id.title);
    rightTv = (TextView) findViewById(R.id.rightTv);
    // Blanks the toolbar's own title so that only titleTv's text appears; the up arrow enabled
    // below is handled by onOptionsItemSelected.
    toolbar.setTitle("");
    titleTv.setText("必备认证");
    rightTv.setText("帮助");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    wxAuthImg = (ImageView) findViewById(R.id.wxAuthImg);
    wxAuth = (ImageView) findViewById(R.id.wxAuth);
    wxAuthTv = (TextView) findViewById(R.id.wxAuthTv);
    wxAuthLayout = (TouchLinearLayout) findViewById(R.id.wxAuthLayout);
    // The WeChat row opens WebViewActivity with the extras web_activity_link and
    // web_activity_title. The link is AppConfig.urlFormat formatted with apiHost, followed by the
    // H5 path that ApiUtils.getH5Url builds.
    wxAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        if (!TextUtils.isEmpty(PrefsUtils.getString(mContext, "cbtk", ""))) {
          Bundle bundleWx = new Bundle();
          bundleWx.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.getH5Url("#/weixinIntro", mContext));
          bundleWx.putString("web_activity_title", getString(R.string.wx_cert));
          Intent intentToWx = new Intent(mContext, WebViewActivity.class);
          intentToWx.putExtras(bundleWx);
          startActivity(intentToWx);
        } else {
          Intent intent = new Intent(mContext, LoginActivity.class);
          startActivity(intent);
        }
      }
    });

    questionAuthImg = (ImageView) findViewById(R.id.questionAuthImg);
    questionAuth = (ImageView) findViewById(R.id.questionAuth);
    questionAuthTv = (TextView) findViewById(R.id.questionAuthTv);
    questionAuthLayout = (TouchLinearLayout) findViewById(R.id.questionAuthLayout);
    questionAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        if (!TextUtils.isEmpty(PrefsUtils.getString(mContext, "cbtk", ""))) {
          Bundle bundleQType = new Bundle();
          // The stored username replaces %1$s in the query; when none is stored, the parameter is
          // sent as an empty "username=".
          bundleQType.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + String.format("/static/modules/cert/questionnaire/question.html?username=%1$s", PrefsUtils.getString(mContext, "username", "")));
          bundleQType.putString("web_activity_title", getString(R.string.question_cert));
          Intent intentC = new Intent(mContext, WebViewActivity.class);
          intentC.putExtras(bundleQType);
          startActivity(intentC);
        } else {
          Intent intent = new Intent(mContext, LoginActivity.class);
          startActivity(intent);
        }
      }
    });

    sesameAuthImg = (ImageView) findViewById(R.id.sesameAuthImg);
    sesameAuth = (ImageView) findViewById(R.id.sesameAuth);
    sesameAuthTv = (TextView) findViewById(R.id.sesameAuthTv);
    sesameAuthLayout = (TouchLinearLayout) findViewById(R.id.sesameAuthLayout);
    sesameAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        // As in the other rows, an empty cbtk token counts as logged out and opens LoginActivity
        // instead of the web page.
        if (!TextUtils.isEmpty(PrefsUtils.getString(mContext, "cbtk", ""))) {
          Bundle bundleWx = new Bundle();
          bundleWx.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + ApiUtils.getH5Url("#/weixinIntro", mContext));
          bundleWx.putString("web_activity_title", getString(R.string.wx_cert));
          Intent intentToWx = new Intent(mContext, WebViewActivity.class);
          intentToWx.putExtras(bundleWx);
          startActivity(intentToWx);
        } else {
          Intent intent = new Intent(mContext, LoginActivity.class);
          startActivity(intent);
        }
      }
    });

    commitBtn = (Button) findViewById(R.id.btnCommit);
    phoneAuthImg = (ImageView) findViewById(R.id.phoneAuthImg);
    phoneAuth = (ImageView) findViewById(R.id.phoneAuth);
    txAuthImg = (ImageView) findViewById(R.id.txAuthImg);
    txAuth = (ImageView) findViewById(R.id.txAuth);
    personInfoAuthImg = (ImageView) findViewById(R.id.personInfoAuthImg);
    personInfoAuth = (ImageView) findViewById(R.id.personInfoAuth);
    alipayJDAuthImg = (ImageView) findViewById(R.id.alipayJDAuthImg);
    alipayJDAuth = (ImageView) findViewById(R.id.alipayJDAuth);
    phoneAuthLayout = (TouchLinearLayout) findViewById(R.id.phoneAuthLayout);
    txAuthLayout = (TouchLinearLayout) findViewById(R.id.txAuthLayout);
    personInfoAuthLayout = (TouchLinearLayout) findViewById(R.id.personInfoAuthLayout);
    alipayJDAuthLayout = (TouchLinearLayout) findViewById(R.id.alipayJDAuthLayout);
    phoneAuthTv = (TextView) findViewById(R.id.phoneAuthTv);
    txAuthTv = (TextView) findViewById(R.id.txAuthTv);
    personInfoAuthTv = (TextView) findViewById(R.id.personInfoAuthTv);
    alipayJDAuthTv = (TextView) findViewById(R.id.alipayJDAuthTv);
    // onClick handles both views: rightTv opens the FAQ page, and btnCommit starts the submit
    // path.
    commitBtn.setOnClickListener(this);
    rightTv.setOnClickListener(this);

    // 移动认证
    phoneAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        // The bundle stays empty and is only attached to the login intent.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(PrefsUtils.getString(mContext.getApplicationContext(), "cbtk", ""))) {
          // Depends on the label that updateAuthItems wrote. Any status other than verified goes
          // on to the verification flow, and EvleMexApplication.thirdCertPhone, set by
          // checkCertPhone just before the status load, decides between the web page and the
          // native step.
          if (phoneAuthTv.getText().toString().equals("已认证")) {
            Intent intentToPhone = new Intent(mContext, PhoneAuthResultActivty.class);
            intentToPhone.putExtra("result", true);
            startActivity(intentToPhone);
          } else {
            if (EvleMexApplication.thirdCertPhone) { // 第三方认证
              Bundle bundle1 = new Bundle();
              // AppConfig.phoneCertUrl is the redirect URL that checkCertPhone stored when the
              // server reported third-party support.
              bundle1.putString("web_activity_link", AppConfig.phoneCertUrl);
              bundle1.putString("web_activity_title", getString(R.string.cellphone_cert));
              bundle1.putBoolean("caBack", true);
              bundle1.putBoolean("showRight", true);
              Intent intentToPhoneAuth = new Intent(mContext, WebViewActivity.class);
              intentToPhoneAuth.putExtras(bundle1);
              intentToPhoneAuth.putExtra("pageForm", "tab2");
              startActivity(intentToPhoneAuth);
            } else {
              startActivity(new Intent(mContext, PhoneAuthStepOneActivity.class));
            }
          }
        } else {
          Intent intentLogin = new Intent(mContext, LoginActivity.class);
          intentLogin.putExtras(bundle);
          startActivity(intentLogin);
        }
      }
    });

    // 通信认证
    txAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(PrefsUtils.getString(mContext.getApplicationContext(), "cbtk", ""))) {
          // A verified contacts row opens the shared result screen with a success flag instead of
          // restarting the flow.
          if (txAuthTv.getText().toString().equals("已认证")) {
            showCertResult(true, "认证成功", "通讯录授权");
          } else {
            Intent intent2 = new Intent(mContext, CommunicationAuthActivity.class);
            startActivity(intent2);
          }
        } else {
          Intent intentLogin = new Intent(mContext, LoginActivity.class);
          intentLogin.putExtras(bundle);
          startActivity(intentLogin);
        }
      }
    });

    // 个人信息认证
    personInfoAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(PrefsUtils.getString(mContext, "cbtk", ""))) {
          Intent intent = new Intent(mContext, ActivityAllPersonInfo.class);
          // Started with request code 1. onActivityResult handles only code 11, so the row is
          // refreshed by the status reload in onResume when this screen comes back to the front.
          startActivityForResult(intent, 1);
        } else {
          Intent intent = new Intent(mContext, LoginActivity.class);
          intent.putExtras(bundle);
          startActivity(intent);
        }
      }
    });

    // 支付宝京东认证
    alipayJDAuthLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        // alipayDialog stays null until the first status response reaches updateOptionItems, so a
        // tap before then does nothing.
        if (alipayDialog != null) {
          alipayDialog.show();
        }
      }
    });
  }

  @Override
  void initData() {
  }

  @Override
  void initListener() {
  }

  @Override
  protected void onResume() {
    // While stopped is false, submitCert shows its progress dialog; onStop sets it back.
    stopped = false;
    // 判断移动认证的身份
    checkCertPhone(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        fetchAuthStatus();
      }
    });

    if (new PermissionHelper(mContext).hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      // Starts location only while no fix has been recorded and the timer is not running. A
      // SecurityException covers both a missing permission and a missing provider, and the map is
      // zero-filled in either case.
      if (!locationFetched && !locationTimeoutThread.isAlive()) {
        try {
          requestLocation(mContext);
        } catch (SecurityException e) {
          locationMap = new HashMap<>();
          locationMap.put("accuracy", 0.0d);
          locationMap.put("latitude", 0.0d);
          locationMap.put("longitude", 0.0d);
          locationMap.put("speed", 0.0d);
        }
        // The timer starts even when the request threw, so commit stops waiting after ten seconds
        // whatever happened.
        locationTimeoutThread.start();
      }
    }
    super.onResume();
  }

  private void fetchAuthStatus() {
    // Returns early without closing the loading dialog; on the normal path checkCertPhone has
    // already checked the network just before.
    if (!ApiUtils.isNetworkAvailable(mContext)) {
      DialogUtils.showDialog(mContext, "网络不可用", "确定", "", 0, 0, false, null, null);
      return;
    }
    // A call made while loading is true is dropped without any callback, so the rows keep the
    // results of the request already in flight.
    if (!loading) {
      loading = true;
      DialogUtils.showLoading(mContext, "获取中...");
      // The base URL is AppConfig.urlFormat formatted with apiHost, and the stored cbtk token goes
      // with every request built by this service.
      BankCardService service = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(mContext.getApplicationContext(), "cbtk", ""));
      service.getAuthInfo("").enqueue(new CookieCallBack<AuthResponse>(mContext) {
        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
          super.onResponse(call, response);
          loading = false;
          if (response.code() == 200) {
            AuthResponse authResponse = response.body();
            if (null != authResponse) {
              ArrayList<AuthInfo> data = authResponse.getData();
              ArrayList<AuthInfo> option = authResponse.getOption();
              newCertPhone = authResponse.isNewCertPhone();
              // status starts true and each item check can only set it to false. Example: phone
              // "authed", info "submitted" and contacts "submitting" leave it false, so canCommit
              // is false and the button gets the disabled background.
              boolean status = true;
              status = updateAuthItems(data, status);
              // The option list also goes through updateAuthItems, so any of the rows can be
              // reported in either list; zhifubao and jd entries match no branch there and are
              // handled by updateOptionItems.
              status = updateAuthItems(option, status);
              status = updateOptionItems(authResponse, status);
              canCommit = status;
              if (status) {
                commitBtn.setBackgroundResource(R.drawable.btn_next_r30_able);
              } else {
                commitBtn.setBackgroundResource(R.drawable.btn_next_r30_disable);
              }
            }
          }
          // Runs after every response, including non-200 replies and a null body. Its callbacks
          // hide the loading dialog, which closes the one shown above.
          checkAlipayCert();
        }

        @Override
        public void onFailure(Call<AuthResponse> call, Throwable t) {
          loading = false;
          DialogUtils.hideLoading();
          // On failure canCommit and the rows keep their previous values, and checkAlipayCert is
          // not called.
          super.onFailure(call, t);
        }
      });
    }
  }


  // 判断移动认证的身份
  void checkCertPhone(final OnConfirmListener callback) {
    if (!ApiUtils.isNetworkAvailable(mContext)) {
      DialogUtils.showDialog(mContext, "网络不可用", "确定", "", 0, 0, false, null, null);
      return;
    }
    // On success this dialog stays open through fetchAuthStatus and is closed later in
    // checkAlipayCert.
    DialogUtils.showLoading(mContext, "获取中...");
    BankCardService service = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(getApplicationContext(), "cbtk", ""));
    MercuryRequest request = new MercuryRequest();
    request.setCertType("cert_phone"); // 移动认证的类型
    service.checkCert(request).enqueue(new CookieCallBack<MercuryResponse>(this) {
      @Override
      public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse> response) {
        super.onResponse(call, response);
        if (response.code() == 200) {
          MercuryResponse body = response.body();
          if (body != null) {
            EvleMexApplication.thirdCertPhone = body.getSupported();
            if (body.getSupported()) {
              // The redirect URL is replaced only when the server reports support; otherwise
              // thirdCertPhone is false and the phone row opens the native step, so the old URL is
              // not used.
              AppConfig.phoneCertUrl = body.getRedirectUrl();
            }
          }
          callback.onConfirm();
        } else {
          DialogUtils.hideLoading();
        }
      }

      @Override
      public void onFailure(Call<MercuryResponse> call, Throwable t) {
        super.onFailure(call, t);
        DialogUtils.hideLoading();
      }
    });
  }


  /**
   * Paints one row for each entry and returns status, set to false by any blocking state. For the
   * phone, info, wechat, wenjuan and contacts types the blocking states are submitting, authFailed
   * and authOverdue; authed and submitted keep status. The zmxy type never changes status, and
   * unknown types or statuses are ignored. The list and each entry's type and status must be
   * non-null, because equals is called on them directly. A later entry of the same type repaints
   * the row, but a false status from an earlier entry stays.
   */
  private boolean updateAuthItems(ArrayList<AuthInfo> data, boolean status) {

    for (int i = 0, len = data.size(); i < len; i++) {
      AuthInfo info = data.get(i);

      if (info.getType().equals("phone")) {//移动认证
        if (info.getStatus().equals("authed")) {
          phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_au);
          phoneAuth.setImageResource(R.drawable.ic_tabau_success_n);
          phoneAuthTv.setText("已认证");
          phoneAuthTv.setTextColor(Color.parseColor("#333333"));
        } else if (info.getStatus().equals("submitting")) {
          phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_un);
          phoneAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          phoneAuthTv.setText("前往提交");
          phoneAuthTv.setTextColor(Color.parseColor("#1372e0"));
          status = false;
        } else if (info.getStatus().equals("submitted")) {
          phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_au);
          phoneAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          phoneAuthTv.setText("已提交");
          phoneAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("authFailed")) {
          phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_un);
          phoneAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          phoneAuthTv.setText("认证失败");
          phoneAuthTv.setTextColor(Color.parseColor("#ff240e"));
          status = false;
        } else if (info.getStatus().equals("authOverdue")) {
          phoneAuthImg.setImageResource(R.drawable.ic_tabau_mobilephone_au);
          phoneAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          phoneAuthTv.setText("已过期");
          phoneAuthTv.setTextColor(Color.parseColor("#ff9600"));
          status = false;
        }
      } else if (info.getType().equals("info")) {//个人信息认证
        if (info.getStatus().equals("authed")) {
          personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
          personInfoAuth.setImageResource(R.drawable.ic_tabau_success_n);
          personInfoAuthTv.setText("已认证");
          personInfoAuthTv.setTextColor(Color.parseColor("#333333"));
        } else if (info.getStatus().equals("submitting")) {
          personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_un);
          personInfoAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          personInfoAuthTv.setText("前往提交");
          personInfoAuthTv.setTextColor(Color.parseColor("#1372e0"));
          status = false;
        } else if (info.getStatus().equals("submitted")) {
          personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
          personInfoAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          personInfoAuthTv.setText("已提交");
          personInfoAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("authFailed")) {
          personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_un);
          personInfoAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          personInfoAuthTv.setText("认证失败");
          personInfoAuthTv.setTextColor(Color.parseColor("#ff240e"));
          status = false;
        } else if (info.getStatus().equals("authOverdue")) {
          personInfoAuthImg.setImageResource(R.drawable.ic_tabau_personaldata_au);
          personInfoAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          personInfoAuthTv.setText("已过期");
          personInfoAuthTv.setTextColor(Color.parseColor("#ff9600"));
          status = false;
        }
      } else if (info.getType().equals("wechat")) {//微信认证
        if (info.getStatus().equals("authed")) {
          wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_au);
          // Unlike the phone and contacts badges, the WeChat and questionnaire badges are visible
          // only when verified. The other states hide them but still set the drawable, so it is
          // already in place if a later load shows the badge.
          wxAuth.setVisibility(View.VISIBLE);
          wxAuth.setImageResource(R.drawable.ic_tabau_success_n);
          wxAuthTv.setText("已认证");
          wxAuthTv.setTextColor(Color.parseColor("#333333"));
        } else if (info.getStatus().equals("submitting")) {
          wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_un);
          wxAuth.setVisibility(View.GONE);
          wxAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          wxAuthTv.setText("前往提交");
          wxAuthTv.setTextColor(Color.parseColor("#1372e0"));
          status = false;
        } else if (info.getStatus().equals("submitted")) {
          wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_au);
          wxAuth.setVisibility(View.GONE);
          wxAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          wxAuthTv.setText("已提交");
          wxAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("authFailed")) {
          wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_un);
          wxAuth.setVisibility(View.GONE);
          wxAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          wxAuthTv.setText("认证失败");
          wxAuthTv.setTextColor(Color.parseColor("#ff240e"));
          status = false;
        } else if (info.getStatus().equals("authOverdue")) {
          wxAuthImg.setImageResource(R.drawable.ic_tabau_wechat2_un);
          wxAuth.setVisibility(View.GONE);
          wxAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          wxAuthTv.setText("已过期");
          wxAuthTv.setTextColor(Color.parseColor("#ff9600"));
          status = false;
        }
      } else if (info.getType().equals("wenjuan")) {
        if (info.getStatus().equals("authed")) {
          questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_au);
          questionAuth.setVisibility(View.VISIBLE);
          questionAuth.setImageResource(R.drawable.ic_tabau_success_n);
          questionAuthTv.setText("已认证");
          questionAuthTv.setTextColor(Color.parseColor("#333333"));
        } else if (info.getStatus().equals("submitting")) {
          questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_un);
          questionAuth.setVisibility(View.GONE);
          questionAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          questionAuthTv.setText("前往提交");
          questionAuthTv.setTextColor(Color.parseColor("#1372e0"));
          status = false;
        } else if (info.getStatus().equals("submitted")) {
          questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_au);
          questionAuth.setVisibility(View.GONE);
          questionAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          questionAuthTv.setText("已提交");
          questionAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("authFailed")) {
          questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_un);
          questionAuth.setVisibility(View.GONE);
          questionAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          questionAuthTv.setText("认证失败");
          questionAuthTv.setTextColor(Color.parseColor("#ff240e"));
          status = false;
        } else if (info.getStatus().equals("authOverdue")) {
          questionAuthImg.setImageResource(R.drawable.ic_tabau_questionnaire2_un);
          questionAuth.setVisibility(View.GONE);
          questionAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          questionAuthTv.setText("已过期");
          questionAuthTv.setTextColor(Color.parseColor("#ff9600"));
          status = false;
        }
      } else if (info.getType().equals("contacts")) {

        if (info.getStatus().equals("authed")) {
          txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_au);
          txAuth.setImageResource(R.drawable.ic_tabau_success_n);
          txAuthTv.setText("已认证");
          txAuthTv.setTextColor(Color.parseColor("#333333"));
        } else if (info.getStatus().equals("submitting")) {
          txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_un);
          txAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          txAuthTv.setText("前往提交");
          txAuthTv.setTextColor(Color.parseColor("#1372e0"));
          status = false;
        } else if (info.getStatus().equals("submitted")) {
          txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_au);
          txAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          txAuthTv.setText("已提交");
          txAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("authFailed")) {
          txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_un);
          txAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          txAuthTv.setText("认证失败");
          txAuthTv.setTextColor(Color.parseColor("#ff240e"));
          status = false;
        } else if (info.getStatus().equals("authOverdue")) {
          // An expired contacts entry keeps the _au icon, as submitted does, and only the badge
          // and label show that it has expired.
          txAuthImg.setImageResource(R.drawable.ic_tabau_communication1_au);
          txAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          txAuthTv.setText("已过期");
          txAuthTv.setTextColor(Color.parseColor("#ff9600"));
          status = false;
        }
      } else if (info.getType().equals("zmxy")) {
        // The sesame row is painted like the others, but no branch changes status, so its state
        // never blocks commit.
        if (info.getStatus().equals("authed")) {
          sesameAuthImg.setImageResource(R.drawable.ic_tabau_sesame_au);
          sesameAuth.setImageResource(R.drawable.ic_tabau_success_n);
          sesameAuthTv.setText("已认证");
          sesameAuthTv.setTextColor(Color.parseColor("#333333"));
        } else if (info.getStatus().equals("submitting")) {
          sesameAuthImg.setImageResource(R.drawable.ic_tabau_sesame_un);
          sesameAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          sesameAuthTv.setText("前往提交");
          sesameAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("submitted")) {
          sesameAuthImg.setImageResource(R.drawable.ic_tabau_sesame_au);
          sesameAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          sesameAuthTv.setText("已提交");
          sesameAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (info.getStatus().equals("authFailed")) {
          sesameAuthImg.setImageResource(R.drawable.ic_tabau_sesame_un);
          sesameAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          sesameAuthTv.setText("认证失败");
          sesameAuthTv.setTextColor(Color.parseColor("#ff240e"));
        } else if (info.getStatus().equals("authOverdue")) {
          sesameAuthImg.setImageResource(R.drawable.ic_tabau_sesame_un);
          sesameAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          sesameAuthTv.setText("已过期");
          sesameAuthTv.setTextColor(Color.parseColor("#ff9600"));
        }
      }
    }
    return status;
  }

  /**
   * Merges the zhifubao and jd statuses into one row. The row changes only when both statuses are
   * known, and then the first matching rule wins: either authed gives verified; otherwise either
   * submitted gives submitted; otherwise both authOverdue gives expired and blocks commit; both
   * authFailed gives failed and blocks; either submitting gives "go submit" and blocks. Example:
   * zhifubao authFailed with jd authOverdue matches no rule, so the row keeps its look and status
   * is returned unchanged.
   */
  private boolean updateOptionItems(AuthResponse authResponse, boolean status) {
    ArrayList<AuthInfo> option = authResponse.getOption();
    for (int i = 0, len = option.size(); i < len; i++) {
      AuthInfo info = option.get(i);
      if (info.getType().equals("zhifubao")) {
        zhifubaoStatus = info.getStatus();
      }
      if (info.getType().equals("jd")) {
        jdStatus = info.getStatus();
      }
    }
    // If either status is still null or empty, the row is not touched and cannot block commit.
    if (!TextUtils.isEmpty(zhifubaoStatus) && !TextUtils.isEmpty(jdStatus)) {
      if (zhifubaoStatus.equals("authed") || jdStatus.equals("authed")) {
        alipayJDAuth.setImageResource(R.drawable.ic_tabau_success_n);
        alipayJDAuthTv.setText("已认证");
        alipayJDAuthTv.setTextColor(Color.parseColor("#333333"));
      } else {
        if (zhifubaoStatus.equals("submitted") || jdStatus.equals("submitted")) {
          alipayJDAuth.setImageResource(R.drawable.ic_tabau_submitted_n);
          alipayJDAuthTv.setText("已提交");
          alipayJDAuthTv.setTextColor(Color.parseColor("#1372e0"));
        } else if (zhifubaoStatus.equals("authOverdue") && jdStatus.equals("authOverdue")) {
          alipayJDAuth.setImageResource(R.drawable.ic_tabau_expired_n);
          alipayJDAuthTv.setText("已过期");
          alipayJDAuthTv.setTextColor(Color.parseColor("#ff9600"));
          status = false;
        } else if (zhifubaoStatus.equals("authFailed") && jdStatus.equals("authFailed")) {
          alipayJDAuth.setImageResource(R.drawable.ic_tabau_fail_n);
          alipayJDAuthTv.setText("认证失败");
          alipayJDAuthTv.setTextColor(Color.parseColor("#ff240e"));
          status = false;
        } else if (zhifubaoStatus.equals("submitting") || jdStatus.equals("submitting")) {
          alipayJDAuth.setImageResource(R.drawable.ic_tabau_submit_n);
          alipayJDAuthTv.setText("前往提交");
          alipayJDAuthTv.setTextColor(Color.parseColor("#1372e0"));
          status = false;
        }
      }
    }

    // 判断2张图片的类型
    if (!TextUtils.isEmpty(zhifubaoStatus) && !TextUtils.isEmpty(jdStatus)) {

      // "Done" here means submitted or authed: both done gives the combined icon, only Alipay or
      // only JD gives that provider's icon, and neither gives the _un icon. The four tests cover
      // the cases without overlap.
      if ((zhifubaoStatus.equals("submitted") || zhifubaoStatus.equals("authed")) && (jdStatus.equals("submitted") || jdStatus.equals("authed"))) {
        alipayJDAuthImg.setImageResource(R.drawable.ic_tabau_either_au);
      } else if ((zhifubaoStatus.equals("submitted") || zhifubaoStatus.equals("authed")) && (!jdStatus.equals("submitted") && !jdStatus.equals("authed"))) {
        alipayJDAuthImg.setImageResource(R.drawable.ic_tabau_either_alipay_au);
      } else if (!(zhifubaoStatus.equals("submitted") || zhifubaoStatus.equals("authed")) && (jdStatus.equals("submitted") || jdStatus.equals("authed"))) {
        alipayJDAuthImg.setImageResource(R.drawable.ic_tabau_either_jingdong_au);
      }

      if (!(zhifubaoStatus.equals("submitted") || zhifubaoStatus.equals("authed")) && !(jdStatus.equals("submitted") || jdStatus.equals("authed"))) {
        alipayJDAuthImg.setImageResource(R.drawable.ic_tabau_either_un);
      }
    }

    // 传两个状态获取弹出来的Dialog
    alipayDialog = createAlipayDialog(zhifubaoStatus == null ? "" : zhifubaoStatus, jdStatus == null ? "" : jdStatus);
    return status;
  }

  // 这个是弹出来的Dialog
  private Dialog createAlipayDialog(final String alipayStatus, final String jdStatus) {
    // The status strings are final so that the row listeners below can capture them. Each call
    // creates a new Dialog, and the field keeps only the latest one.
    final Dialog dialog = new Dialog(mContext, R.style.EvleMexDialog);
    dialog.setContentView(R.layout.dialog_alipay_auth);
    dialog.setCanceledOnTouchOutside(true);

    TouchLinearLayout alipayLayout = (TouchLinearLayout) dialog.findViewById(R.id.alipayLayout);
    TouchLinearLayout jdLayout = (TouchLinearLayout) dialog.findViewById(R.id.jdLayout);
    ImageView alipayImg = (ImageView) dialog.findViewById(R.id.alipayImg);
    ImageView jdImg = (ImageView) dialog.findViewById(R.id.jdImg);

    // 根据状态给不同的图片
    if (alipayStatus.equals("authed")) {
      alipayImg.setImageResource(R.drawable.ic_tabau_alipay_au);
    } else if (alipayStatus.equals("submitting")) {
      alipayImg.setImageResource(R.drawable.ic_tabau_alipay_un);
    } else if (alipayStatus.equals("submitted")) {
      alipayImg.setImageResource(R.drawable.ic_tabau_alipay_au);
    } else if (alipayStatus.equals("authFailed")) {
      alipayImg.setImageResource(R.drawable.ic_tabau_alipay_un);
    } else if (alipayStatus.equals("authOverdue")) {
      alipayImg.setImageResource(R.drawable.ic_tabau_alipay_un);
    }

    // 根据状态给不同的图片
    if (jdStatus.equals("authed")) {
      jdImg.setImageResource(R.drawable.ic_tabau_jd_au);
    } else if (jdStatus.equals("submitting")) {
      jdImg.setImageResource(R.drawable.ic_tabau_jd_un);
    } else if (jdStatus.equals("submitted")) {
      jdImg.setImageResource(R.drawable.ic_tabau_jd_au);
    } else if (jdStatus.equals("authFailed")) {
      jdImg.setImageResource(R.drawable.ic_tabau_jd_un);
    } else if (jdStatus.equals("authOverdue")) {
      jdImg.setImageResource(R.drawable.ic_tabau_jd_un);
    }

    // 支付宝认证
    alipayLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        // 状态是已认证或者已提交的才进入到结果页面
        if (alipayStatus.equals("authed") || alipayStatus.equals("submitted")) {
          library.common.data.DataStore.putBoolean("isNewCertAlipay", Boolean.TRUE.equals(isNewCertAlipay));
          Intent intent = new Intent(mContext, AlipayResult.class);
          intent.putExtra("alipayResult", true);
          startActivity(intent);
        } else { // 其余状态进入支付宝认证页面
          if (Boolean.TRUE.equals(isNewCertAlipay)) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("web_activity_link", AppConfig.alipayCertUrl);
            bundle.putString("web_activity_title", getResources().getString(R.string.alipay_cert));
            intent.putExtras(bundle);
            startActivity(intent);
          } else {
            startActivity(new Intent(mContext, AlipayWebViewActivity.class));
          }
        }
        dialog.dismiss();
      }
    });

    // 京东认证首先进入到查询接口,然后查询成功才进入到下一个页面
    jdLayout.setHandleDialogListener(new OnConfirmListener() {
      @Override
      public void onConfirm() {
        // The JD page opens only after checkJdCert gets a 200 reply. The dialog is dismissed at
        // once rather than after the query.
        checkJdCert(new OnConfirmListener() {
          @Override
          public void onConfirm() {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("web_activity_link", AppConfig.jdCertUrl);
            bundle.putString("web_activity_title", getResources().getString(R.string.jd_cert));
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
        dialog.dismiss();
      }
    });
    return dialog;
  }

  private void updateLocation() {
    // Location reports accuracy and speed as float, so they are widened to double for the map.
    // Example: an accuracy of 20.5f is stored as 20.5.
    if (null != location) {
      locationMap = new HashMap<>();
      locationMap.put("accuracy", (double) location.getAccuracy());
      locationMap.put("latitude", location.getLatitude());
      locationMap.put("longitude", location.getLongitude());
      locationMap.put("speed", (double) location.getSpeed());
    } else {
      // With no fix, it registers for updates again instead of clearing the map, so a previously
      // built map is kept unless the request throws.
      try {
        requestLocation(mContext);
      } catch (SecurityException e) {
        locationMap = new HashMap<>();
        locationMap.put("accuracy", 0.0d);
        locationMap.put("latitude", 0.0d);
        locationMap.put("longitude", 0.0d);
        locationMap.put("speed", 0.0d);
      }
    }
  }

  /**
   * Throws SecurityException both when permission is missing and when no enabled provider matches,
   * so that callers handle the two cases in one catch. Updates are requested at intervals of at
   * least 2000 ms and 10 m, and the listener runs on the calling thread's looper.
   */
  private void requestLocation(Context context) throws SecurityException {
    if (null == locationManager) {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
    provider = getBestProvider(locationManager);
    if (TextUtils.isEmpty(provider)) {
      throw new SecurityException("provider is null");
    }
    locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
  }

  private String getBestProvider(LocationManager locationManager) {
    Criteria criteria = new Criteria();
    // Asks for coarse accuracy at low power with cost allowed. The enabledOnly argument limits the
    // choice to enabled providers, and null comes back when none qualifies.
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);
    criteria.setCostAllowed(true);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    return locationManager.getBestProvider(criteria, true);
  }

  void locateThenSubmit() {
    // Once a fix or a timeout has been recorded, it submits with whatever locationMap holds; if
    // the map is null, submitAuth builds it.
    if (locationFetched) {
      submitAuth();
    } else {
      try {
        requestLocation(mContext);
      } catch (SecurityException e) {
        // With neither location permission granted, it shows a toast and returns, so nothing is
        // submitted and no wait thread starts. With a permission granted, the exception means no
        // provider, and the map is filled from the last known fix or with zeros.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(mContext, "请打开位置权限", Toast.LENGTH_SHORT).show();
          return;
        } else {
          if (provider == null) {
            locationMap = new HashMap<>();
            locationMap.put("accuracy", 0.0d);
            locationMap.put("latitude", 0.0d);
            locationMap.put("longitude", 0.0d);
            locationMap.put("speed", 0.0d);
          } else {
            location = locationManager.getLastKnownLocation(provider);
            locationMap = new HashMap<>();
            if (null != location) {
              locationMap.put("accuracy", (double) location.getAccuracy());
              locationMap.put("latitude", location.getLatitude());
              locationMap.put("longitude", location.getLongitude());
              locationMap.put("speed", (double) location.getSpeed());
            } else {
              locationMap.put("accuracy", 0.0d);
              locationMap.put("latitude", 0.0d);
              locationMap.put("longitude", 0.0d);
              locationMap.put("speed", 0.0d);
            }
          }
        }
      }
      // Created on the thread that calls this method, the main thread from onClick or the
      // permission result, so handleMessage hides the dialog and submits on that thread.
      final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          DialogUtils.hideLoading();
          submitAuth();
        }
      };
      DialogUtils.showLoading(mContext, "定位中,请稍后...");
      // 最多等待约10秒获取定位
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            int checkCount = 0;
            // Polls once a second until the listener stores a fix, for at most 10 checks, about
            // ten seconds. It then marks location as fetched and sends a message whose code 1 is
            // not read. If the thread is interrupted, no message is sent and nothing is submitted.
            while (null == location && checkCount < 10) {
              checkCount++;
              Thread.sleep(1000);
            }
            locationFetched = true;
            handler.sendEmptyMessage(1);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }).start();
      showLoading("定位中,请稍后...");
    }
  }

  @Override
  public void onClick(View v) {
    Bundle bundle = new Bundle();
    Intent intent = null;
    switch (v.getId()) {
      case R.id.rightTv:
        // Opens the FAQ page with request code 90, which onActivityResult does not handle.
        bundle.putString("web_activity_link", String.format(AppConfig.urlFormat, AppConfig.apiHost) + "/#/faq");
        bundle.putString("web_activity_title", getString(R.string.faq));
        intent = new Intent(mContext, WebViewActivity.class);
        break;
      case R.id.btnCommit:
        // Checks canCommit, which the last status load set, before anything else.
        if (!canCommit) {
          showLoading("请完成所有认证");
          return;
        }
        PermissionHelper permissionHelper = new PermissionHelper(mContext);
        if (!permissionHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // Request code 11 brings the user's answer to onRequestPermissionsResult, which
          // continues straight to locateThenSubmit when permission is granted.
          permissionHelper.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 11, "位置");
          showLoading("请开启位置权限");
          return;
        }
        locateThenSubmit();
        break;
      default:
        break;
    }
    if (null != intent) {
      intent.putExtras(bundle);
      startActivityForResult(intent, 90);
    }
  }

  void submitAuth() {
    // Builds the map only when no earlier path did. With neither location permission, it returns
    // without submitting. Otherwise it reads the last known fix from the stored provider and also
    // saves longitude and latitude as floats in preferences, or 0.0f when there is no fix.
    if (null == locationMap) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      location = locationManager.getLastKnownLocation(provider);
      locationMap = new HashMap<>();
      if (null != location) {
        locationMap.put("accuracy", (double) location.getAccuracy());
        locationMap.put("latitude", location.getLatitude());
        locationMap.put("longitude", location.getLongitude());
        locationMap.put("speed", (double) location.getSpeed());
        PrefsUtils.putFloat(mContext, "longitudeSign", (float) location.getLongitude());
        PrefsUtils.putFloat(mContext, "latitudeSign", (float) location.getLatitude());
      } else {
        locationMap.put("accuracy", 0.0d);
        locationMap.put("latitude", 0.0d);
        locationMap.put("longitude", 0.0d);
        locationMap.put("speed", 0.0d);
        PrefsUtils.putFloat(mContext, "longitudeSign", 0.0f);
        PrefsUtils.putFloat(mContext, "latitudeSign", 0.0f);
      }
    }
    submitCert();
  }

  /**
   * Starts true and becomes false in onResume. While the screen is stopped, submitCert skips
   * showing its progress dialog.
   */
  private boolean stopped = true;

  @Override
  protected void onStop() {
    stopped = true;
    super.onStop();
  }

  void submitCert() {
    if (!ApiUtils.isNetworkAvailable(mContext)) {
      DialogUtils.showDialog(mContext, "网络不可用", "确定", "", 0, 0, false, null, null);
    } else {
      if (!stopped) {
        DialogUtils.showLoading(mContext, "提交中...");
      }
      BankCardService service = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(mContext, "cbtk", ""));
      Call<BasicResponse> call;
      // The quick-credit endpoint is used only while quickCredit is on and quickCreditDone is
      // false; both endpoints receive the same locationMap.
      if (EvleMexApplication.quickCredit && !quickCreditDone) {
        call = service.submitQuickCredit(locationMap);
      } else {
        call = service.submit(locationMap);
      }
      call.enqueue(new CookieCallBack<BasicResponse>(mContext) {
        @Override
        public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
          if (!stopped) {
            DialogUtils.hideLoading();
          }
          // This hide runs unconditionally, so the dialog is closed even when the screen was
          // stopped when the reply arrived.
          DialogUtils.hideLoading();
          super.onResponse(call, response);
          // Retrofit gives a null body for a non-2xx reply, so nothing more is shown in that case.
          // A SUCCESS status closes the screen; any other status shows the server's message, or a
          // fallback text when the message is empty.
          BasicResponse result = response.body();
          if (null != result) {
            if (result.getStatus().equals("SUCCESS")) {
              finish();
            } else {
              if (!TextUtils.isEmpty(result.getMsg())) {
                showLoading(result.getMsg());
              } else {
                showLoading("提交失败");
              }
            }
          }
        }

        @Override
        public void onFailure(Call<BasicResponse> call, Throwable t) {
          DialogUtils.hideLoading();
          super.onFailure(call, t);
        }
      });
    }
  }

  // 用来判断当前支付宝认证是哪个渠道的
  void checkAlipayCert() {
    // It does not check the network first. It runs after each status load, sets isNewCertAlipay,
    // and replaces AppConfig.alipayCertUrl only when the server reports support. Both callbacks
    // hide the loading dialog that the status load left open.
    BankCardService service = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(mContext.getApplicationContext(), "cbtk", ""));
    MercuryRequest request = new MercuryRequest();
    request.setCertType("cert_alipay"); // 支付宝认证的类型
    service.checkCert(request).enqueue(new CookieCallBack<MercuryResponse>(mContext) {
      @Override
      public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse> response) {
        super.onResponse(call, response);
        if (response.code() == 200) {
          MercuryResponse body = response.body();
          if (body != null) {
            isNewCertAlipay = body.getSupported();
            if (body.getSupported()) {
              AppConfig.alipayCertUrl = body.getRedirectUrl();
            }
          }
        }
        DialogUtils.hideLoading();
      }

      @Override
      public void onFailure(Call<MercuryResponse> call, Throwable t) {
        super.onFailure(call, t);
        DialogUtils.hideLoading();
      }
    });
  }

  // 京东认证之前先查询接口
  void checkJdCert(final OnConfirmListener callback) {
    // The callback runs on any 200 reply, even with a null body or when support is not reported.
    // In those cases AppConfig.jdCertUrl keeps its previous value, and the page opens with that.
    if (!ApiUtils.isNetworkAvailable(mContext)) {
      DialogUtils.showDialog(mContext, "网络不可用", "确定", "", 0, 0, false, null, null);
    } else {
      DialogUtils.showLoading(mContext, "获取中...");
      BankCardService service = ApiUtils.createBankCardService(String.format(AppConfig.urlFormat, AppConfig.apiHost), PrefsUtils.getString(mContext.getApplicationContext(), "cbtk", ""));
      MercuryRequest request = new MercuryRequest();
      request.setCertType("cert_jd"); // 京东认证的type
      service.checkCert(request).enqueue(new CookieCallBack<MercuryResponse>(mContext) {
        @Override
        public void onResponse(Call<MercuryResponse> call, Response<MercuryResponse> response) {
          super.onResponse(call, response);
          if (response.code() == 200) {
            MercuryResponse body = response.body();
            if (body != null) {
              if (body.getSupported()) {
                AppConfig.jdCertUrl = body.getRedirectUrl();
              }
            }
            callback.onConfirm();
          }
          DialogUtils.hideLoading();
        }

        @Override
        public void onFailure(Call<MercuryResponse> call, Throwable t) {
          super.onFailure(call, t);
          DialogUtils.hideLoading();
        }
      });
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar's up arrow closes this screen; the event is still passed to the superclass
      // afterwards.
      case android.R.id.home:
        AuthNecessaryDarkcardActivity.this.finish();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 11 with RESULT_OK is handled here. The results for codes 1 and 90, started
    // by this screen, are ignored.
    if (resultCode == Activity.RESULT_OK & requestCode == 11) {
      updateLocation();
    }
  }


  // 生命周期结束的时候解除定位绑定
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters the listener only if requestLocation created the manager and the coarse-location
    // permission is still granted.
    if (null != locationManager && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
        .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
      locationManager.removeUpdates(locationListener);
    }
  }


  public void showCertResult(boolean auth, String certResult, String certType) {
    // Passes the success flag, the result text and the verification type as extras to
    // CertResultActivity.
    Intent intentCertResult = new Intent(mContext, library.activity.CertResultActivity.class);
    intentCertResult.putExtra("certResult", auth);
    intentCertResult.putExtra("certResultStr", certResult);
    intentCertResult.putExtra("certType", certType);
    this.startActivity(intentCertResult);
  }

  // 用来接收回调权限
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 11:// 这是位置
        // canCommit was already checked in onClick before the request, so a grant goes straight to
        // locateThenSubmit. An empty grantResults array, as when the request is cancelled, is
        // treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          locateThenSubmit();
        } else {
          new PermissionHelper(mContext).notifyDenied("位置");
        }
        break;

      default:
        break;

    }
  }
}
