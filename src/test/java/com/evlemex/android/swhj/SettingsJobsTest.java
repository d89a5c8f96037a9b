/*
 * Exercises the settings reached from the 我的 tab: changing the bound phone, with and without a
 * prior operator check, and logging out. settings() opens the settings screen from MainActivity
 * once the signed-in profile is shown. next() moves the main looper forward one second at a time
 * until the source has started another app screen, then builds and sets up that screen with the
 * started Intent. Each flow is driven screen by screen through next(), with SMS and picture codes
 * read from the test server. Afterwards the tests check the stored username and preferences and
 * the accounts on the server.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.evlemex.android.swhj.SignInJobsTest.pref;
import static com.evlemex.android.swhj.SignInJobsTest.tap;
import static com.evlemex.android.swhj.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change the bound phone and log out from the settings. */
public class SettingsJobsTest extends JobTestBase {

    /** Signs in and opens 我的 → 个人设置 once the profile has loaded. */
    Activity settings() throws Exception {
        final MainActivity main = start(MainActivity.class);
        // The settings row is tapped only once the tab lists 个人设置 and the profile layout is
        // visible.
        waitFor(() -> StartJobsTest.tab(main, 2).contains("个人设置")
                && main.findViewById(R.id.profileLayout).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.personSettingLayout).performClick();
        return next(main);
    }

    /** Runs the looper (and its clock) until the activity has started another screen, and opens it. */
    static Activity next(final Activity from) throws Exception {
        // A one-element array lets the lambda store the Intent it finds so it can be used after
        // the wait.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll moves the looper's clock one second, so delayed work such as countdowns or
            // posted screen starts comes due during the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            do { // the main screen's permission requests are not screens of the app
                next[0] = shadowOf(from).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        // The class is loaded by name from the Intent's component and built with that same Intent,
        // so the new screen receives the extras.
        return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
                .setup().get();
    }

    @Test
    public void changePhoneWithACodeToTheNewNumberShowsSuccessAndStoresIt() throws Exception {
        signIn("13800138000");
        Activity settings = settings();
        settings.findViewById(R.id.changePhoneLayout).performClick();
        Activity change = next(settings);
        assertTrue(change instanceof ChangePhoneActivity);

        type(change, R.id.edtPhone, "13900139000");
        tap(change.findViewById(R.id.btnGetCode));
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(start(ChangePhoneActivity.class).findViewById(R.id.btnGetCode).isEnabled()); // reopened, it resumes the countdown
        // The code typed is the last one the server sent to the new number, 13900139000.
        type(change, R.id.edtSmsCode, server.lastCode("13900139000"));
        change.findViewById(R.id.btnConfirm).performClick();
        Activity result = next(change);

        assertTrue(texts(result.getWindow().getDecorView()).contains("更换成功"));
        // The server records the new number on its own time, so the test waits for it before
        // checking the stored username and the account.
        waitFor(() -> "13900139000".equals(server.secondPhone("13900139000")));
        assertEquals("13900139000", pref("username"));
        assertTrue(server.hasAccount("13900139000"));
        result.findViewById(R.id.btnConfirm).performClick();
        Intent main = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The success screen's confirm returns to MainActivity with action quickloan.
        assertEquals("quickloan", main.getStringExtra("action"));
    }

    @Test
    public void changePhoneChecksTheNumberAndTheCode() throws Exception {
        signIn("13800138000");
        Activity change = start(ChangePhoneActivity.class);
        // The checks come in this order: the current number, then a seven-digit number, then a
        // two-digit SMS code on confirm, each with its own toast.
        type(change, R.id.edtPhone, "13800138000");
        tap(change.findViewById(R.id.btnGetCode));
        assertEquals("不能更换为当前注册手机号", ShadowToast.getTextOfLatestToast());
        type(change, R.id.edtPhone, "1390013");
        tap(change.findViewById(R.id.btnGetCode));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(change, R.id.edtPhone, "13900139000");
        type(change, R.id.edtSmsCode, "12");
        change.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

        // The result screen is started directly with result false; its confirm leads back to
        // ChangePhoneActivity.
        Activity failed = start(ChangePhoneResult.class, new Intent(change, ChangePhoneResult.class)
                .putExtra("phone", "13900139000").putExtra("result", false));
        assertTrue(texts(failed.getWindow().getDecorView()).contains("手机认证失败"));
        failed.findViewById(R.id.btnConfirm).performClick();
        assertTrue(follow(failed) instanceof ChangePhoneActivity);
    }

    @Test
    public void aNumberTypedWithATrailingSpaceGetsItsPictureCaptcha() throws Exception {
        signIn("13800138000");
        for (int i = 0; i < 3; i++) { // after three codes the server asks for a picture code
            post("/rest/sms/captcha", "{\"phone\":\"13900139000\",\"event\":\"changePhone\"}");
        }
        Activity change = start(ChangePhoneActivity.class);
        // The field holds a trailing space, yet the wait below finds the picture code under the
        // number without it.
        type(change, R.id.edtPhone, "13900139000 ");
        tap(change.findViewById(R.id.btnGetCode));
        waitFor(() -> server.lastPictureCode("13900139000") != null);
    }

    @Test
    public void withACertifiedOperatorTheNewNumberPassesTheOperatorCheckFirst() throws Exception {
        String old = "13000130000", fresh = "13800138000"; // the new number's operator asks for a second code
        signIn(old);
        // Three operator calls certify the old number first: steps 1 and 4 with the phone, then
        // step 2 with the service password and the last code the server sent to it.
        post("/rest/LKB/phone/1", "{\"phone\":\"" + old + "\"}");
        post("/rest/LKB/phone/4", "{\"phone\":\"" + old + "\"}");
        post("/rest/LKB/phone/2", "{\"phone\":\"" + old + "\",\"password\":\"123456\",\"smsCode\":\"" + server.lastCode(old) + "\"}");
        Activity settings = settings();
        settings.findViewById(R.id.changePhoneLayout).performClick();
        Activity change = next(settings);
        type(change, R.id.edtPhone, fresh);
        tap(change.findViewById(R.id.btnGetCode));
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(change, R.id.edtSmsCode, server.lastCode(fresh));
        change.findViewById(R.id.btnConfirm).performClick();

        // Because the old number has a certified operator, confirming the new number opens
        // ChangePhoneStepOneActivity rather than the result screen of the plain change.
        final Activity one = next(change);
        assertTrue(one instanceof ChangePhoneStepOneActivity);
        waitFor(() -> one.findViewById(R.id.codeLayout).getVisibility() == View.VISIBLE);
        one.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请输入服务密码", ShadowToast.getTextOfLatestToast());
        // The send button turning disabled shows the code request went out before the code is read
        // from the server.
        one.findViewById(R.id.btnGetCode).performClick();
        waitFor(() -> !one.findViewById(R.id.btnGetCode).isEnabled());
        type(one, R.id.edtPwd, "123456");
        type(one, R.id.edtCode, server.lastCode(fresh));
        one.findViewById(R.id.btnConfirm).performClick();

        Activity two = next(one);
        assertTrue(two instanceof ChangePhoneStepTwoActivity);
        // The looper clock moves 60 s ahead before a new code is asked for; the wait below then
        // checks the server sent a code different from the one taken first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        String first = server.lastCode(fresh);
        two.findViewById(R.id.btnGetCode).performClick();
        waitFor(() -> !first.equals(server.lastCode(fresh)));
        type(two, R.id.edtCode, server.lastCode(fresh));
        two.findViewById(R.id.btnConfirm).performClick();

        Activity timeline = next(two);
        assertTrue(timeline instanceof ChangePhoneTimeLineActivity);
        // After step two the account has moved from the old number to the new one, and the
        // timeline page is loaded.
        assertTrue(shadowOf((WebView) timeline.findViewById(R.id.webView)).getLastLoadedUrl().contains("#/user/phone/timeline/"));
        assertTrue(server.hasAccount(fresh));
        assertFalse(server.hasAccount(old));
        // the next visit to the row reports the outcome
        settings.findViewById(R.id.changePhoneLayout).performClick();
        Activity result = next(settings);
        assertTrue(result instanceof ChangePhoneResult);
        assertEquals(fresh, pref("username"));
    }

    @Test
    public void logoutAfterConfirmingOpensLoginAndSignsTheProfileTabOut() throws Exception {
        signIn("13800138000");
        Activity settings = settings();
        settings.findViewById(R.id.logout).performClick();
        // The positive button of the confirmation dialog carries out the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(settings) instanceof LoginActivity);
        waitFor(() -> { // the logout ends 200 ms after its thread has posted
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return settings.isFinishing();
        });
        // The token under cbtk reads empty after logout, and a fresh MainActivity shows the
        // signed-out tab.
        assertEquals("", pref("cbtk"));
        MainActivity main = start(MainActivity.class);
        assertTrue(StartJobsTest.tab(main, 2).contains("登录/注册"));
    }
}
