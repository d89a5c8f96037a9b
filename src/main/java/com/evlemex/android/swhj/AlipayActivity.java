/*
 * Runs the Alipay authorization screen. It asks for storage write permission, requests an
 * authorization session from the API, and hosts a QR-code fragment and a go-to-Alipay fragment in
 * flContainer. checkPermissions calls requestAuth directly when the permission is already held, or
 * through onRequestPermissionsResult once it is granted; a denial shows the denied dialog instead.
 * requestAuth takes the session from the SESSION cookie of the answer and shows the QR-code
 * fragment, or a failure dialog that closes the screen. The QR fragment calls showGoAlipay through
 * its listener, and onBackPressed then lets that page handle back first.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.dto.AuthReq;
import com.evlemex.android.swhj.dto.BasicResponse;
import com.evlemex.android.swhj.fragment.AlipayQRcodeFragment;
import com.evlemex.android.swhj.fragment.GoAlipayFragment;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.CookieCallBack;
import com.evlemex.android.swhj.utils.DialogUtils;
import com.evlemex.android.swhj.utils.PermissionHelper;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.Collection;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Response;

public class AlipayActivity extends UmengActivity implements AlipayQRcodeFragment.OnAlipayActionListener {

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.tvIdentify)
    TextView tvIdentify;
    @BindView(R.id.activity_alipay)
    LinearLayout activityAlipay;
    @BindView(R.id.authLayout)
    RelativeLayout authLayout;
    @BindView(R.id.flContainer)
    FrameLayout flContainer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.leftTitle)
    TextView leftTitle;
    @BindView(R.id.title)
    TextView title;
    /**
     * Created in onCreate and used only to show the dialog for a denied permission.
     */
    private PermissionHelper permissionHelper;
    FragmentManager fragmentManager;
    /**
     * Stays null until an auth answer carries a SESSION cookie. It holds the whole cookie pair,
     * such as "SESSION=abc", not just the value, and is saved across recreation so that
     * requestAuth can skip the network call.
     */
    String sessionId = null;

    /**
     * Set when showGoAlipay pushes the page, or found again in onBackPressed after recreation.
     * Popping the page does not reset it.
     */
    GoAlipayFragment goAlipayFragment;

    /**
     * Setup is done here, and initContent is left empty. The fragment manager is the platform one,
     * to match the android.app.Fragment types used below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay);
        ButterKnife.bind(this);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        title.setText("支付宝认证");
        permissionHelper = new PermissionHelper(this);
        fragmentManager = getFragmentManager();
    }

    @Override
    void initContent(Bundle savedInstanceState) {
    }

    @Override
    void onPostInit() {
    }

    @Override
    void checkPermissions() {
        // 101 is the request code that onRequestPermissionsResult checks. If the permission is
        // already granted, authorization starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        } else {
            requestAuth();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestAuth();
                } else {
                    // On denial no auth request is made, so flContainer stays empty behind the
                    // dialog.
                    permissionHelper.showDeniedDialog("相应");
                }
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saving the session lets requestAuth reuse it after recreation instead of authorizing
        // again. A null id is saved and restored as null.
        bundle.putString("sessionId", sessionId);
        super.onSaveInstanceState(bundle);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sessionId = savedInstanceState.getString("sessionId");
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

    /**
     * Authorizes only when no session is held; otherwise the QR-code fragment is shown again with
     * the stored id. The request sends a fixed app id, the stored username (empty if missing) and
     * "cert_alipay", using the stored "cbtk" token.
     */
    private void requestAuth() {
        if (TextUtils.isEmpty(sessionId)) {
            AppUtils.createApiService(String.format(AppConfig.urlFormat, AppConfig.apiHost),
                    PrefsUtils.getString(this, "cbtk", ""))
                    .authorize(new AuthReq("YOUR_APP_ID", PrefsUtils.getString(this, "username", ""), "cert_alipay"))
                    .enqueue(new CookieCallBack<BasicResponse>(this) {
                        @Override
                        public void onFailure(Call<BasicResponse> call, Throwable t) {
                            super.onFailure(call, t);
                            showAuthFailure();
                        }

                        @Override
                        public void onResponse(Call<BasicResponse> call, Response<BasicResponse> response) {
                            super.onResponse(call, response);

                            // Only HTTP 200 counts. The session comes from the final response's
                            // Set-Cookie headers, or from the prior response when the final one
                            // has no SESSION cookie. Each header is cut at the first ";", e.g.
                            // "SESSION=abc; Path=/" gives "SESSION=abc". If several headers match,
                            // the last one wins.
                            if (response.code() == 200) {
                                if (response.headers() != null) {
                                    if (response.raw() != null
                                            && response.raw() != null && response.raw().headers() != null) {
                                        Collection<String> cookies = response.raw().headers().values("Set-Cookie");
                                        Iterator<String> iterator = cookies.iterator();
                                        while (iterator.hasNext()) {
                                            String header = iterator.next();
                                            String cookie = header.split(";")[0];
                                            if (header.contains("SESSION")) {
                                                sessionId = cookie;
                                            }
                                        }
                                    }
                                    // priorResponse is the earlier response OkHttp followed, for
                                    // example before a redirect.
                                    if (TextUtils.isEmpty(sessionId) && response.raw() != null && response.raw().priorResponse() != null
                                            && response.raw().priorResponse().headers() != null) {
                                        Collection<String> cookies = response.raw().priorResponse().headers().values("Set-Cookie");
                                        Iterator<String> iterator = cookies.iterator();
                                        while (iterator.hasNext()) {
                                            String header = iterator.next();
                                            String cookie = header.split(";")[0];
                                            if (header.contains("SESSION")) {
                                                sessionId = cookie;
                                            }
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(sessionId)) {
                                    showAuthFailure();
                                } else {
                                    // The QR page is not put on the back stack, so pressing back
                                    // there finds an empty stack and finishes the activity.
                                    switchFragment(AlipayQRcodeFragment.newInstance(sessionId), false);
                                }
                            } else {
                                showAuthFailure();
                            }
                        }
                    });
        } else {
            switchFragment(AlipayQRcodeFragment.newInstance(sessionId), false);
        }
    }

    private void showAuthFailure() {
        // The only button closes the activity, so after an auth failure the only way on is to
        // leave the screen.
        DialogUtils.showMessageDialog(this, "温馨提示", "授权失败，请退出重试！", "确定", Gravity.CENTER, false, new ActionCallback() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only showGoAlipay adds back-stack entries, so a non-empty stack means the go-to-Alipay
        // page was pushed. Back is then handed to that page's goBack rather than popped here.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (goAlipayFragment == null) {
                Fragment current = fragmentManager.findFragmentById(R.id.flContainer);
                if (current instanceof GoAlipayFragment) {
                    goAlipayFragment = (GoAlipayFragment) current;
                }
            }
            if (goAlipayFragment != null) {
                goAlipayFragment.goBack();
            } else {
                // After recreation the auth answer has put the QR code in place of the go-Alipay page.
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * replace swaps out whatever flContainer holds. commitAllowingStateLoss lets the network
     * callback commit even after the state was saved, though such a change can be lost on restore.
     */
    private void switchFragment(Fragment fragment, boolean addStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.flContainer, fragment);
        if (addStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();

    }

    @Override
    public void showGoAlipay() {
        // The page is built with the current session and pushed with addStack true, which is what
        // makes onBackPressed route back to it.
        goAlipayFragment = GoAlipayFragment.newInstance(sessionId);
        switchFragment(goAlipayFragment, true);
    }
}
