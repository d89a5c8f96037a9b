/*
 * Drives the operator phone check from the certification tab against the test server, step by step
 * through Robolectric. A signed-in user opens the phone row, enters a service password and an SMS
 * code on step one, then a second SMS code on the screen step one starts. smsCode and stepOne
 * chain these clicks: each SMS code typed is the one the latest click made the server send. The
 * tests cover the full path to a certified status, a wrong code that brings a picture code,
 * repeated failures, a slow crawl reported as submitted, and a redirect to a web page.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The operator (phone) check from the 认证 tab. */
public class PhoneCertTest extends CertTestBase {

    static final String MOBILE = "13800138000"; // 中国移动 asks for a second SMS code

    /** Clicks the button and waits for the server's next SMS code to the phone. */
    String smsCode(Activity a, String phone) throws Exception {
        // The code is read before the click so the wait below can tell a freshly sent code from
        // one left by an earlier step; if the phone had none yet, before is null and any code ends
        // the wait.
        final String before = server.lastCode(phone);
        click(a, R.id.btnGetCode);
        waitFor(() -> server.lastCode(phone) != null && !server.lastCode(phone).equals(before));
        return server.lastCode(phone);
    }

    /** Signs in, confirms step one with the service password and its SMS code: the screen it opens. */
    Intent stepOne(String phone) throws Exception {
        signedInWithInfo(phone);
        final Activity one = launch(open(authTab(), R.id.phoneAuthLayout));
        waitFor(() -> one.findViewById(R.id.codeLayout).getVisibility() == View.VISIBLE);
        type(one, R.id.edtPwd, "123456");
        type(one, R.id.edtCode, smsCode(one, phone));
        click(one, R.id.btnConfirm);
        // This returns the Intent that the confirm click started, not a running activity, so
        // callers launch it themselves.
        return next(one);
    }

    @Test
    public void servicePasswordAndTwoSmsCodesCertifyThePhone() throws Exception {
        signedInWithInfo(MOBILE);
        final Activity one = launch(open(authTab(), R.id.phoneAuthLayout));
        waitFor(() -> one.findViewById(R.id.codeLayout).getVisibility() == View.VISIBLE);
        assertEquals(MOBILE + "(中国移动)", text(one, R.id.tvPhone));

        // The confirm checks run in order: a missing password first, then the agreement, then the
        // SMS code, so each toast shows only once the fields before it are valid.
        click(one, R.id.btnConfirm);
        assertEquals("请输入服务密码", ShadowToast.getTextOfLatestToast());
        type(one, R.id.edtPwd, "123456");
        // The agreement box starts ticked, so this click unticks it to get the agreement toast,
        // and the next click ticks it again.
        click(one, R.id.ckBox);
        click(one, R.id.btnConfirm);
        assertEquals("请同意借款服务与隐私协议 、 信息收集及使用规则", ShadowToast.getTextOfLatestToast());
        click(one, R.id.ckBox);
        click(one, R.id.btnConfirm);
        assertEquals("请输入正确的短信验证码", ShadowToast.getTextOfLatestToast());
        type(one, R.id.edtCode, smsCode(one, MOBILE));
        click(one, R.id.btnConfirm);

        Intent second = next(one);
        // Step one passes the service password on to step two in the "password" extra.
        assertEquals("123456", second.getStringExtra("password"));
        final Activity two = launch(second);
        type(two, R.id.edtCode, smsCode(two, MOBILE));
        click(two, R.id.btnConfirm);
        Activity result = launch(next(two));
        assertTrue(result instanceof PhoneAuthResultActivty);
        assertEquals("认证成功", text(result, R.id.tvResult));
        assertEquals("authed", server.certStatus(MOBILE, "phone"));
    }

    @Test
    public void aWrongSmsCodeBringsAPictureCodeThatIsChecked() throws Exception {
        final Activity two = launch(stepOne(MOBILE));

        // A code the server never sent makes it answer with the operator error dialog and issue a
        // picture code, which the captcha layout then asks for.
        type(two, R.id.edtCode, "0000");
        click(two, R.id.btnConfirm);
        waitFor(() -> server.lastPictureCode(MOBILE) != null);
        assertEquals("运营商错误:\"短信验证码错误或已过期\",请稍后再试",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, two.findViewById(R.id.captChaLayout).getVisibility());
        // A two-character picture code is refused with a toast, and the screen stays on step two.
        type(two, R.id.edtCaptcha, "12");
        click(two, R.id.btnConfirm);
        assertEquals("请输入正确的图形验证码", ShadowToast.getTextOfLatestToast());

        type(two, R.id.edtCaptcha, server.lastPictureCode(MOBILE));
        type(two, R.id.edtCode, smsCode(two, MOBILE));
        click(two, R.id.btnConfirm);
        assertEquals("认证成功", text(launch(next(two)), R.id.tvResult));
    }

    @Test
    public void tooManyWrongSecondCodesFailTheCheck() throws Exception {
        final Activity two = launch(stepOne(MOBILE));
        // Two rounds each submit a wrong code and then type the fresh picture code; after the
        // third wrong submission below, the result screen reports the failure.
        for (int i = 0; i < 2; i++) {
            final String picture = server.lastPictureCode(MOBILE);
            type(two, R.id.edtCode, "0000");
            click(two, R.id.btnConfirm);
            waitFor(() -> server.lastPictureCode(MOBILE) != picture); // a new picture's code is a new string, even with the same digits
            type(two, R.id.edtCaptcha, server.lastPictureCode(MOBILE));
            Thread.sleep(3000); // the screen loads a picture at most every 3 s of the wall clock
        }
        type(two, R.id.edtCode, "0000");
        click(two, R.id.btnConfirm);

        Activity result = launch(next(two));
        assertEquals("获取数据失败", text(result, R.id.tvResult));
        assertEquals("authFailed", server.certStatus(MOBILE, "phone"));
        // The failure screen's button leads back to step one.
        click(result, R.id.btnResult);
        assertEquals(PhoneAuthStepOneActivity.class.getName(), target(next(result)));
    }

    @Test
    public void aSlowOperatorCrawlIsSubmittedUntilItEnds() throws Exception {
        final String telecom = "18900189000"; // 中国电信's records take a while to fetch
        // Step one for this number leads straight to a result screen that still waits for data,
        // not to a second code.
        assertEquals("数据获取中,请耐心等待...", text(launch(stepOne(telecom)), R.id.tvResult));
        final MainActivity main = authTab();
        // While the crawl runs, the tab's phone row reads 已提交; the status becomes authed only
        // after the server's clock moves one day.
        waitFor(() -> text(main, R.id.phoneAuthTv).equals("已提交"));
        server.passDays(telecom, 1);
        assertEquals("authed", server.certStatus(telecom, "phone"));
    }

    @Test
    public void aRedirectedPhoneCheckOpensTheWebPage() throws Exception {
        // With cert_phone redirected, tapping the phone row starts WebViewActivity with that link
        // instead of the native step one.
        redirect("cert_phone", server.url() + "/h5/operator");
        signedInWithInfo(MOBILE);
        Intent web = open(authTab(), R.id.phoneAuthLayout);
        assertEquals(WebViewActivity.class.getName(), target(web));
        assertEquals(server.url() + "/h5/operator", web.getStringExtra("web_activity_link"));
    }
}
