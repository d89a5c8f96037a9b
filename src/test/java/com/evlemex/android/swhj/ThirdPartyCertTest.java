/*
 * Drives the third-party certification screens opened from the 认证 tab against the stub server.
 * Each test signs in with a user who has filled in their information, then opens an item through
 * authTab and open. It types and clicks through the screen, reading the latest toast or dialog
 * after each step. Finally it checks both what the app shows next and what the server recorded:
 * cert status, sent codes and uploaded contacts. The JD, Xuexin, contacts, web, loan-loop and
 * Alipay flows are covered, including the Alipay permission request, state restore, the new web
 * flow and a refused token.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evlemex.android.swhj.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import library.activity.CertResultActivity;
import library.cert.CertConfig;
import library.common.storage.PrefsStore;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The third-party certifications opened from the 认证 tab. */
public class ThirdPartyCertTest extends CertTestBase {

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        // Callers that may run before any dialog exists check getLatestAlertDialog for null first,
        // as the last test does.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void jdAccountPasswordAndSmsCodeCertifyJd() throws Exception {
        signedInWithInfo(PHONE);
        final Activity jd = launch(open(authTab(), R.id.jdLayout));
        click(jd, R.id.btnConfirm);
        // Confirming with an empty account stops at the first check, before the agreement and
        // password are looked at.
        assertEquals("请输入正确的京东账号", toast());
        type(jd, R.id.cetUserId, "jd_user");
        // One click on cbAgree gives the agreement toast and the next click clears it. So the box
        // starts checked, and the helper below never touches it.
        click(jd, R.id.cbAgree);
        click(jd, R.id.btnConfirm);
        assertEquals("请同意《借款服务与隐私协议》、《信息收集及使用规则》", toast());
        click(jd, R.id.cbAgree);
        type(jd, R.id.cetPwd, "12345");
        click(jd, R.id.btnConfirm);
        assertEquals("请输入正确的密码", toast());
        click(jd, R.id.tvAgreement);
        // The agreement link opens its page with a url extra under CertConfig.baseUrl, so it
        // follows the release switch.
        assertEquals(CertConfig.baseUrl + "/static/modules/cert/jd/jdLicense.html", next(jd).getStringExtra("url"));

        type(jd, R.id.cetPwd, "secret1");
        click(jd, R.id.btnConfirm);
        // Only after the account and password are accepted does the SMS code row become visible.
        // Confirming before a code is typed gives its own toast.
        waitFor(() -> jd.findViewById(R.id.llMsgCode).getVisibility() == View.VISIBLE);
        click(jd, R.id.btnConfirm);
        assertEquals("请输入短信验证码", toast());
        click(jd, R.id.btnMsgCode);
        waitFor(() -> server.lastCode("jd_user") != null && "稍后请查收短信".equals(toast()));
        // The server records the code it sent for the account, so the test types in exactly what a
        // user would receive.
        type(jd, R.id.cetMsgCode, server.lastCode("jd_user"));
        click(jd, R.id.btnConfirm);
        Activity result = launch(next(jd));
        assertEquals("恭喜您，成功认证京东号!", text(result, R.id.tvCertResult));
        // The server marks jd as "authed" only after the right code was confirmed.
        assertEquals("authed", server.certStatus(PHONE, "jd"));
    }

    /** The JD screen signed in with its account and password, at the SMS code step. */
    Activity jdAtTheSmsCodeStep() throws Exception {
        signedInWithInfo(PHONE);
        final Activity jd = launch(open(authTab(), R.id.jdLayout));
        type(jd, R.id.cetUserId, "jd_user");
        type(jd, R.id.cetPwd, "secret1");
        click(jd, R.id.btnConfirm);
        waitFor(() -> jd.findViewById(R.id.llMsgCode).getVisibility() == View.VISIBLE);
        return jd;
    }

    @Test
    public void jdAsksForThePictureCodeAfterAWrongSmsCode() throws Exception {
        final Activity jd = jdAtTheSmsCodeStep();
        type(jd, R.id.cetMsgCode, "000000");
        click(jd, R.id.btnConfirm);
        // After a wrong SMS code, the picture-code row replaces the SMS row. The empty status
        // shows the server did not certify.
        waitFor(() -> jd.findViewById(R.id.llPicCode).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, jd.findViewById(R.id.llMsgCode).getVisibility());
        click(jd, R.id.btnConfirm);
        assertEquals("请输入图片验证码", toast());
        assertEquals("", server.certStatus(PHONE, "jd"));
    }

    @Test
    public void jdSmsCodeCanBeAskedAgainAfterTheRequestFails() throws Exception {
        final Activity jd = jdAtTheSmsCodeStep();
        server.stop();
        click(jd, R.id.btnMsgCode);
        waitFor(() -> "连接服务器失败,请确保网络正常".equals(toast()));
        // After the failed request the button is enabled again, so the user can ask for another
        // code.
        assertTrue(jd.findViewById(R.id.btnMsgCode).isEnabled());
    }

    @Test
    public void xuexinAccountPasswordAndPictureCodeCertifyXuexin() throws Exception {
        signedInWithInfo(PHONE);
        final Activity xx = launch(open(authTab(), R.id.xuexinLayout));
        type(xx, R.id.cetUserId, "abc");
        click(xx, R.id.btnConfirm);
        assertEquals("请输入正确的学信账号", toast());
        // "abc" is refused as a Xuexin account, while an 11-digit phone number is accepted.
        type(xx, R.id.cetUserId, "13900000000");
        type(xx, R.id.cetPwd, "12345");
        click(xx, R.id.btnConfirm);
        assertEquals("请输入正确密码", toast());
        type(xx, R.id.cetPwd, "secret1");
        click(xx, R.id.btnConfirm);
        // The server asks for a picture code, keyed "xx:" plus the account. The app shows that
        // request as a dialog and reveals the picture-code row.
        waitFor(() -> server.lastPictureCode("xx:13900000000") != null);
        assertEquals("请输入正确的图形验证码", dialog());
        assertEquals(View.VISIBLE, xx.findViewById(R.id.llPicCode).getVisibility());
        click(xx, R.id.btnConfirm);
        assertEquals("请输入图形验证码", toast());
        type(xx, R.id.cetPicCode, server.lastPictureCode("xx:13900000000"));
        click(xx, R.id.btnConfirm);
        assertEquals("恭喜您，成功认证学信号！", text(launch(next(xx)), R.id.tvCertResult));
    }

    @Test
    public void contactsAreSentAndTheItemThenShowsItsResult() throws Exception {
        // PhoneBook serves the contacts authority, so the app's contact queries read its rows. The
        // permission grant lets the read go ahead.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signedInWithInfo(PHONE);
        Activity auth = launch(open(authTab(), R.id.txLayout));
        click(auth, R.id.btnAuth);
        waitFor(() -> "授权成功".equals(toast()));
        assertEquals("authed", server.certStatus(PHONE, "contacts"));
        // The server must get both contacts, in this order, as name and phone pairs.
        assertEquals("[{name=王五, phone=13900000002}, {name=张父, phone=13900000001}]", server.contacts(PHONE).toString());

        final MainActivity main = authTab();
        // Back on the tab, the item shows 已认证 once the status reloads. Opening it then leads to
        // CertResultActivity instead of the upload screen.
        waitFor(() -> text(main, R.id.txAuthTv).equals("已认证"));
        Activity result = launch(open(main, R.id.txLayout));
        assertTrue(result instanceof CertResultActivity);
        assertEquals("认证成功", text(result, R.id.tvCertResult));
    }

    @Test
    public void webCertificationsOpenTheirPages() throws Exception {
        signedInWithInfo(PHONE);
        MainActivity main = authTab();
        Intent wx = open(main, R.id.wxLayout);
        assertEquals(WebViewActivity.class.getName(), target(wx));
        String link = wx.getStringExtra("web_activity_link");
        // The WeChat link points at the server's web app with platform=android and ends in its
        // #/weixinIntro route.
        assertTrue(link.startsWith(server.url() + "/?platform=android") && link.endsWith("#/weixinIntro"));
        assertEquals(server.url() + "/static/modules/cert/questionnaire/question.html?username=" + PHONE,
                open(main, R.id.questionLayout).getStringExtra("web_activity_link"));

        // 开启小分期 of the 我的 tab opens the certifications with the user's chances
        final Activity loop = start(OpenLoanLoopActiviy.class, new Intent(main, OpenLoanLoopActiviy.class).putExtra("chance", 1));
        final ViewGroup options = (ViewGroup) loop.findViewById(R.id.optionLayout);
        // The loan-loop options are filled in asynchronously, so the last one is clicked only
        // after it exists.
        waitFor(() -> options.getChildCount() > 0);
        options.getChildAt(options.getChildCount() - 1).performClick();
        String credit = next(loop).getStringExtra("web_activity_link");
        assertEquals(server.url() + "/static/pages/credit.html", credit); // a page the server serves
        // The link is fetched for real to show the server serves it.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(credit).build()).execute().code());
        // With creditRedirectUrl cleared, the same option gives the failure toast instead of
        // opening a page. So the option depends on that field.
        AppConfig.creditRedirectUrl = null;
        options.getChildAt(options.getChildCount() - 1).performClick();
        assertEquals("链接获取失败 请刷新页面", toast());
    }

    @Test
    public void alipayShowsTheSessionsQrCodeAndTheResultOnceAlipayAnswered() throws Exception {
        // Storage is granted beforehand, so the tap opens AlipayActivity instead of the permission
        // request covered by a later test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signedInWithInfo(PHONE);
        final AlipayActivity alipay = launch(open(authTab(), R.id.alipayLayout));
        waitFor(() -> alipay.findViewById(R.id.ivQrcode) != null);
        // Showing the QR code means a session exists, which the server reports as "submitting".
        assertEquals("submitting", server.certStatus(PHONE, "zhifubao"));
        click(alipay, R.id.btnGoAlipay);
        waitFor(() -> alipay.findViewById(R.id.tvTip) != null);
        click(alipay, R.id.btnGoAlipay);
        // No Alipay app is installed in Robolectric, so the second tap, made from the tip view,
        // only shows the toast.
        assertEquals("未检测到支付宝,请先安装支付宝", toast());
        // Back from the tip view returns to the QR code instead of closing the screen.
        alipay.onBackPressed(); // back to the QR code
        waitFor(() -> alipay.findViewById(R.id.ivQrcode) != null);
        assertFalse(alipay.isFinishing());

        // sessionId holds name=value. The part after "=" is the session id that the notify call
        // reports as successful, for example "abc" from "session=abc".
        post("/rest/cert/alipay/notify", "{\"session\":\"" + alipay.sessionId.split("=")[1] + "\",\"success\":\"true\"}");
        final MainActivity main = authTab();
        waitFor(() -> text(main, R.id.alipayAuthTv).equals("已认证"));
        Activity result = launch(open(main, R.id.alipayLayout));
        assertEquals("认证成功", text(result, R.id.tvResult));
    }

    @Test
    public void backLeavesAlipayRecreatedAfterGoingToAlipay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signedInWithInfo(PHONE);
        ActivityController<AlipayActivity> screen = Robolectric.buildActivity(AlipayActivity.class, open(authTab(), R.id.alipayLayout)).setup();
        waitFor(() -> screen.get().findViewById(R.id.ivQrcode) != null);
        click(screen.get(), R.id.btnGoAlipay);
        waitFor(() -> screen.get().findViewById(R.id.tvTip) != null);
        Bundle state = new Bundle();
        // Saving state and destroying the screen while it shows the tip stands in for a
        // configuration change.
        screen.saveInstanceState(state).pause().stop().destroy(); // e.g. rotation
        final AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, screen.getIntent()).setup(state).get();
        // The rebuilt screen comes back at the QR code, not the tip. So back now finishes it
        // instead of stepping back.
        waitFor(() -> alipay.findViewById(R.id.tvTip) == null && alipay.findViewById(R.id.ivQrcode) != null);
        alipay.onBackPressed();
        assertTrue(alipay.isFinishing());
    }

    @Test
    public void aFirstAlipayTapGoesOnOnceStorageIsGranted() throws Exception {
        signedInWithInfo(PHONE);
        MainActivity main = authTab();
        tap(main.findViewById(R.id.alipayLayout));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The permission request is recorded as a started activity, so it is cleared. Otherwise
        // next(main) would return it instead of AlipayActivity.
        shadowOf(main).clearNextStartedActivities(); // the permission dialog, where Android starts one
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Granting the permission and delivering the result lets the first tap carry on to
        // AlipayActivity. It also stores isNewCertAlipay as false.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AlipayActivity.class.getName(), target(next(main)));
        assertEquals(false, PrefsStore.getBoolean("isNewCertAlipay", true));
    }

    @Test
    public void newAlipayFlowIsTheWebPageAndItsResultLeadsBackToTheOldFlow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Routing cert_alipay to the server's page, and certifying contacts first, makes the
        // Alipay item open AlipayWebViewActivity.
        redirect("cert_alipay", server.url() + "/h5/alipay");
        signedInWithInfo(PHONE);
        call("/rest/cert/contacts", "[{\"name\":\"李四\",\"phone\":\"13900000000\"}]");
        final MainActivity main = authTab();
        waitFor(() -> text(main, R.id.txAuthTv).equals("已认证"));
        Activity web = launch(open(main, R.id.alipayLayout));
        assertTrue(web instanceof AlipayWebViewActivity);
        String page = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page.startsWith(server.url() + "/?platform=android") && page.endsWith("#/cert/alipay"));
        Activity loop = start(OpenLoanLoopActiviy.class, new Intent(main, OpenLoanLoopActiviy.class).putExtra("chance", 1));
        ViewGroup options = (ViewGroup) loop.findViewById(R.id.optionLayout);
        waitFor(() -> options.getChildCount() > 1);
        // Option index 1 of the loan loop also leads to the web flow.
        options.getChildAt(1).performClick(); // 支付宝认证 of 开启小分期
        assertEquals(AlipayWebViewActivity.class.getName(), target(next(loop)));

        call("/rest/cert/alipay", "{}"); // as the web page does; Alipay answers for its session
        // The session id is the second piece of setCookie split on "=" or ";". For example,
        // "SESSION=abc; Path=/" gives "abc".
        post("/rest/cert/alipay/notify", "{\"session\":\"" + setCookie.split("[=;]")[1] + "\",\"success\":\"true\"}");
        final MainActivity again = authTab();
        waitFor(() -> text(again, R.id.alipayAuthTv).equals("已认证"));
        Activity result = launch(open(again, R.id.alipayLayout));
        assertTrue(PrefsStore.getBoolean("isNewCertAlipay", false));
        // From the new flow's result page, backOld opens AlipayActivity and stores isNewCertAlipay
        // as false again.
        click(result, R.id.backOld);
        assertEquals(AlipayActivity.class.getName(), target(next(result)));
        assertEquals(false, PrefsStore.getBoolean("isNewCertAlipay", true));
    }

    @Test
    public void refusedAuthorizationIsShown() throws Exception {
        storeToken("expired", PHONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(AlipayActivity.class);
        // With a refused token, opening Alipay directly ends in the failure dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "授权失败，请退出重试！".equals(dialog()));
    }
}
