/*
 * Splash screen. It records the screen size, can switch the API and certificate hosts from a
 * "release" launch extra, sets the analytics channel and plays a welcome animation. When the
 * animation ends, a first run goes to GuideActivity. Otherwise a stored "cbtk" token is checked
 * with the server: a 200 answer opens MainActivity with push started, and any other answer deletes
 * both stored tokens and opens MainActivity with push stopped. onStart relies on setupLayout and
 * initData having set welcomeImage and welcomeAnimation.
 */
package com.evlemex.android.swhj;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.tongdun.android.shell.FMAgent;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.ChannelUtil;
import com.evlemex.android.swhj.utils.PrefsUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import library.cert.CertConfig;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeActivity extends UmengActivity {

    ImageView welcomeImage;
    Animation welcomeAnimation;
    Intent launchIntent;

    @Override
    void setupLayout(Bundle savedInstanceState) {
        setContentView(R.layout.welcome_layout);
        welcomeImage = (ImageView) findViewById(R.id.welcomeImg);
    }

    @Override
    void initData() {
        try {
            // Exceptions from the analytics debug switch or from the FMAgent setup are ignored, so
            // startup goes on without them.
            MobclickAgent.setDebugMode(false);
            FMAgent.init(this, "production");
        } catch (Exception ex) {
        }

        WindowManager wm = this.getWindowManager();
        // Screen size is stored in static AppConfig fields.
        AppConfig.screenWidth = wm.getDefaultDisplay().getWidth();
        AppConfig.screenHeight = wm.getDefaultDisplay().getHeight();
        launchIntent = getIntent();

        // Without the extra, AppConfig keeps the hosts it already has. True selects the production
        // hosts and false the test hosts. All five values change together, so the API, captcha and
        // certificate services point at the same environment.
        if (launchIntent != null && launchIntent.hasExtra("release")) {
            if (launchIntent.getBooleanExtra("release", true)) {
                AppConfig.apiHost = "app.service.example";
                AppConfig.urlFormat = "https://%s";
                AppConfig.captchaUrl = "https://app.service.example/rest/anon/captcha";
                AppConfig.certHost = "cert.service.example";
                CertConfig.baseUrl = "https://cert.service.example";

            } else {
                AppConfig.apiHost = "apptest.service.example";
                AppConfig.urlFormat = "https://%s";
                AppConfig.captchaUrl = "https://weixintest2.service.example/rest/anon/captcha";
                AppConfig.certHost = "cert-test.service.example";
                CertConfig.baseUrl = "https://cert-test.service.example";
            }
        }

        AnalyticsConfig.setChannel(ChannelUtil.getChannel(this));

        welcomeAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome);
    }

    @Override
    void afterInit() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Navigation happens only in onAnimationEnd, so the splash always shows for the full
        // animation.
        welcomeImage.setAnimation(welcomeAnimation);
        welcomeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //判断是否第一次进入
                SharedPreferences sharedPreferences = getSharedPreferences("first_pref", Context.MODE_PRIVATE);

                // A missing key reads as true, so a fresh install goes to the guide screen.
                if (sharedPreferences.getBoolean("isFirstIn", true)) {
                    startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
                    WelcomeActivity.this.finish();
                } else {
                    checkLoginAndNavigate();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 下一页面
     */
    private void navigateToMain(final boolean startJpush) {
        // Posts the navigation as a separate message, so it runs after the callback that called
        // this method has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);

                // The start_jpush extra is added only after a successful token check. Every other
                // path stops push instead.
                if (startJpush) {
                    intent.putExtra("start_jpush", true);
                } else {
                    JPushInterface.stopPush(context);
                }
                WelcomeActivity.this.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });
    }

    protected void checkLoginAndNavigate(){
        // An empty token means the user is logged out, so no server check is made.
        String token = PrefsUtils.getString(getApplicationContext(), "cbtk", "");
        if (!TextUtils.isEmpty(token)) {
            requestLoginStatus();
        } else {
            navigateToMain(false);
        }
    }

    void requestLoginStatus() {
        String token = PrefsUtils.getString(getApplicationContext(), "cbtk", "");
        // When offline, the token can't be checked: a toast is shown and the main screen opens
        // with push stopped, keeping the token.
        if (!AppUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
            navigateToMain(false);
        } else {
            // The handler decides the navigation from the raw response. The enqueue callback below
            // only logs, or navigates when the request fails.
            final Call<String> call = AppUtils.createTokenRequest(String.format(AppConfig.urlFormat, AppConfig.apiHost), token, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // msg.obj is read as the raw OkHttp response, and only code 200 counts as a
                    // valid token.
                    okhttp3.Response response = (okhttp3.Response) msg.obj;
                    if (response.code() == 200) {
                        // Stores a username cookie for the certificate route before opening the
                        // main screen with push started.
                        AppUtils.setCookie(context, String.format(AppConfig.urlFormat, AppConfig.apiHost) + AppUtils.buildRoute("#/cert/tele/none", context),
                                "username=" + PrefsUtils.getString(WelcomeActivity.this, "username", ""));
                        navigateToMain(true);
                    } else {
                        // Both tokens are removed, so the next launch takes the logged-out path
                        // without a server call.
                        if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk", ""))) {
                            PrefsUtils.remove(context, "cbtk");
                        }
                        if (!TextUtils.isEmpty(PrefsUtils.getString(context, "cbtk_ali", ""))) {
                            PrefsUtils.remove(context, "cbtk_ali");
                        }
                        navigateToMain(false);
                    }
                }
            }).createCall();

            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, final Response<String> response) {
                    // Only logs the response. Navigation for a completed request is done by the
                    // handler above.
                    Log.d("", "response ====>" + response.body() + "  " + response.code() + "  " + response.errorBody());
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // No answer reaches the handler, so the main screen opens as when offline.
                    navigateToMain(false);
                }
            });
        }
    }
}
