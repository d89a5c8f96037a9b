/*
 * Tests for registration, password sign-in, SMS sign-in and password reset. Each drives a real
 * screen against the test server and reads the SMS codes, picture codes and sent messages back
 * from that server. Shared helpers find the next real screen started (started), check that a
 * sign-in reached the main screen with a stored token (assertMain), read the popup the reset
 * screen uses for its messages (tip), and create an account straight through the server's REST
 * calls (account). ResetPwdActivity.sendCount is static, so the reset tests zero it before opening
 * the screen.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static com.evlemex.android.swhj.SignInJobsTest.pref;
import static com.evlemex.android.swhj.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens the host opens: register, password sign-in, SMS sign-in, reset password. */
public class PasswordJobsTest extends JobTestBase {

    static final String PHONE = "13800138000";

    static String toast() {
        // Gives null when no toast has been shown since the last ShadowToast.reset.
        return ShadowToast.getTextOfLatestToast();
    }

    static Activity open(Class<? extends Activity> type, String phone) {
        // The phone travels as the "phone" extra; some tests pass it with spaces, as the sign-in
        // field formats it.
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("phone", phone));
    }

    /** Waits until the screen has started the next one and returns its intent. */
    static Intent started(final Activity from) throws Exception {
        // A one-element array lets the polling lambda hand back the intent it found.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            do { // the main screen's permission requests are not screens
                next[0] = shadowOf(from).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            // Keeps polling because screens start only after a server reply; the result is the
            // first started intent that names a component.
            return next[0] != null;
        });
        return next[0];
    }

    static void assertMain(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen must be told to start JPush.
        assertTrue(next.getBooleanExtra("start_jpush", false));
        // A non-empty "cbtk" preference shows the sign-in token was saved.
        assertTrue(pref("cbtk").length() > 0);
    }

    static String tip() {
        // Returns null when no popup has been shown, and expects the popup's content view to be a
        // TextView.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return tip == null ? null : ((TextView) tip.getContentView()).getText().toString();
    }

    void account(String phone, String password) throws Exception {
        // The register call needs the code that the first request made the server record, so the
        // two requests must run in this order.
        post("/rest/sms/register?phone=" + phone, "");
        post("/rest/user/register?captcha=" + server.lastCode(phone),
                "{\"user\":{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}}");
    }

    @Test
    public void registerWithSmsCodeAndPasswordSignsTheNewUserIn() throws Exception {
        final Activity reg = start(RegisterActivity.class);
        type(reg, R.id.phone, PHONE);
        reg.findViewById(R.id.sendVerifyMsg).performClick();
        waitFor(() -> "验证码已发送".equals(toast()));
        // The code is read from the server only after the "sent" toast, when the server has
        // recorded it.
        type(reg, R.id.sms_captcha, server.lastCode(PHONE));
        type(reg, R.id.password, "abc123");
        ((CheckBox) reg.findViewById(R.id.agreement)).setChecked(true);
        reg.findViewById(R.id.register_button).performClick();
        assertMain(started(reg));
        assertEquals(PHONE, pref("username"));
        assertTrue(server.hasAccount(PHONE));
    }

    @Test
    public void registerShowsItsFieldErrorsAndOffersAVoiceCodeAfterTheCountdown() throws Exception {
        Activity reg = start(RegisterActivity.class);
        View register = reg.findViewById(R.id.register_button), send = reg.findViewById(R.id.sendVerifyMsg);
        // Each click fixes one more field, so the next check in order reports: empty phone, a
        // seven-digit phone, empty code, the two-digit code "12", the three-letter password "abc"
        // against the 6–16 rule, then the unticked agreement.
        register.performClick();
        assertEquals("手机号不能为空", toast());
        type(reg, R.id.phone, "1380013");
        register.performClick();
        assertEquals("请输入正确的手机号", toast());
        type(reg, R.id.phone, PHONE);
        register.performClick();
        assertEquals("验证码不能为空", toast());
        type(reg, R.id.sms_captcha, "12");
        register.performClick();
        assertEquals("验证码有误", toast());
        type(reg, R.id.sms_captcha, "123456");
        type(reg, R.id.password, "abc");
        register.performClick();
        assertEquals("密码格式有误（6-16位字母或数字）", toast());
        type(reg, R.id.password, "abc123");
        ((CheckBox) reg.findViewById(R.id.agreement)).setChecked(false);
        register.performClick();
        assertEquals("请先阅读并同意相关协议", toast());

        send.performClick();
        waitFor(() -> "验证码已发送".equals(toast()));
        // Sixty seconds of virtual time end the countdown; the send button then offers a voice
        // code, and pressing it shows a dialog while the server records a voice message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("语音验证码", ((TextView) send).getText().toString());
        send.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("语音验证码已发送，请注意接听电话", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.lastMessage(PHONE).contains("语音验证码"));
    }

    @Test
    public void registerSendsAnSmsCodeToANewNumberAfterTheCountdown() throws Exception {
        Activity reg = start(RegisterActivity.class);
        type(reg, R.id.phone, PHONE);
        reg.findViewById(R.id.sendVerifyMsg).performClick();
        waitFor(() -> "验证码已发送".equals(toast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After the countdown a different number gets an ordinary SMS code, not the voice one.
        type(reg, R.id.phone, "13900139000");
        reg.findViewById(R.id.sendVerifyMsg).performClick();
        waitFor(() -> server.lastMessage("13900139000") != null);
        assertTrue(!server.lastMessage("13900139000").contains("语音验证码"));
    }

    @Test
    public void registerNewTakesThePhoneFromItsExtraAndRefusesAKnownOne() throws Exception {
        account("13900139000", "abc123");
        // Opening the screen with an already registered number is refused with a toast.
        open(RegisterNewActivity.class, "13900139000");
        waitFor(() -> "该手机号已注册".equals(toast()));

        final Activity reg = open(RegisterNewActivity.class, PHONE);
        // With a new number the screen sends the code by itself on opening, without a button
        // press.
        waitFor(() -> "验证码已发送".equals(toast()));
        type(reg, R.id.sms_captcha, server.lastCode(PHONE));
        type(reg, R.id.password, "abc123");
        ((CheckBox) reg.findViewById(R.id.agreement)).setChecked(true);
        reg.findViewById(R.id.register_button).performClick();
        assertMain(started(reg));
        assertEquals(PHONE, pref("username"));
    }

    @Test
    public void passwordSignInGoesOnFromAFullNumberAndRefusesAWrongPassword() throws Exception {
        account(PHONE, "abc123");
        Activity first = start(NewLoginActivity.class);
        // Ten digits leave the next button disabled; the eleven-digit number with the same spacing
        // enables it.
        type(first, R.id.phoneInput, "138 0013 800");
        assertTrue(!first.findViewById(R.id.nextButton).isEnabled());
        type(first, R.id.phoneInput, "138 0013 8000");
        first.findViewById(R.id.nextButton).performClick();
        // follow gives the screen the click started, which must be the password step.
        final Activity next = follow(first);
        assertTrue(next instanceof NewLoginNextActivity);

        ((CheckBox) next.findViewById(R.id.agreeCheckBox)).setChecked(true);
        next.findViewById(R.id.loginButton).performClick();
        assertEquals("请输入密码", toast());
        type(next, R.id.passwordInput, "wrong1");
        next.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "用户名或密码错误".equals(toast()));
        type(next, R.id.passwordInput, "abc123");
        next.findViewById(R.id.loginButton).performClick();
        assertMain(started(next));
        assertEquals(PHONE, pref("username"));
    }

    @Test
    public void afterThreeWrongPasswordsTheCaptchaRowOpensAndTheLinkLeadsToReset() throws Exception {
        account(PHONE, "abc123");
        final Activity next = open(NewLoginNextActivity.class, "138 0013 8000");
        ((CheckBox) next.findViewById(R.id.agreeCheckBox)).setChecked(true);
        type(next, R.id.passwordInput, "wrong1");
        for (int i = 0; i < 3; i++) {
            // Clearing toasts before each attempt makes the wait see that attempt's own refusal,
            // not the previous one.
            ShadowToast.reset();
            next.findViewById(R.id.loginButton).performClick();
            waitFor(() -> toast() != null);
        }
        // After the third failure the layout is visible and a fourth click asks for the picture
        // code.
        assertEquals(View.VISIBLE, next.findViewById(R.id.passwordLayout).getVisibility());
        next.findViewById(R.id.loginButton).performClick();
        assertEquals("请输入验证码", toast());

        next.findViewById(R.id.forgotPasswordText).performClick();
        Intent reset = shadowOf(next).getNextStartedActivity();
        assertEquals(ResetPwdActivity.class.getName(), reset.getComponent().getClassName());
        // The reset screen gets the phone exactly as typed, spaces included.
        assertEquals("138 0013 8000", reset.getStringExtra("phone"));

        // the row's picture comes from the server and its code lets the right password in;
        // the hint turns login off until the code is typed
        next.findViewById(R.id.captchaHintText).performClick();
        assertFalse(next.findViewById(R.id.loginButton).isEnabled());
        // The picture code exists at the server only after the hint click requests a new picture.
        waitFor(() -> server.lastPictureCode("captcha") != null);
        type(next, R.id.captchaInput, server.lastPictureCode("captcha"));
        assertTrue(next.findViewById(R.id.loginButton).isEnabled());
        type(next, R.id.passwordInput, "abc123");
        next.findViewById(R.id.loginButton).performClick();
        assertMain(started(next));
    }

    @Test
    public void smsSignInOnTheOtherScreenAsksForTheCaptchaRowThenSignsIn() throws Exception {
        for (int i = 0; i < 3; i++) { // after three codes the sign-in takes the picture code
            post("/rest/sms/login?phone=" + PHONE, "");
        }
        final Activity login = start(NoPwdLoginActivity.class);
        // The screen must show the send-code, agreement, login and help labels somewhere under the
        // login button's root view.
        assertTrue(texts(login.findViewById(R.id.loginButton).getRootView()).containsAll(Arrays.asList("获取验证码", "《服务使用协议》", "登录", "帮助中心")));
        type(login, R.id.phoneInput, "138");
        // A partial number is typed first, then the full one; only then is the send button checked
        // to be enabled.
        type(login, R.id.phoneInput, "138 0013 8000");
        assertTrue(login.findViewById(R.id.sendCodeButton).isEnabled());
        login.findViewById(R.id.sendCodeButton).performClick();
        waitFor(() -> "已发送验证码到您的手机".equals(toast()));
        assertTrue(login.findViewById(R.id.phoneInput).isShown() && login.findViewById(R.id.smsCodeInput).isShown());
        type(login, R.id.smsCodeInput, server.lastCode(PHONE));
        login.findViewById(R.id.loginButton).performClick();
        // The three earlier code requests make this sign-in ask for the picture code, which is
        // requested by tapping the image.
        assertEquals("请输入验证码", toast());
        login.findViewById(R.id.captchaImage).performClick();
        waitFor(() -> server.lastPictureCode("captcha") != null);
        type(login, R.id.captchaInput, server.lastPictureCode("captcha"));
        login.findViewById(R.id.loginButton).performClick();
        Intent next = started(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PHONE, pref("username"));
    }

    @Test
    public void smsSignInWithoutACaptchaNeededTakesTheCodeAlone() throws Exception {
        final Activity login = start(NoPwdLoginActivity.class);
        type(login, R.id.phoneInput, "138 0013 8000");
        login.findViewById(R.id.sendCodeButton).performClick();
        waitFor(() -> "已发送验证码到您的手机".equals(toast()));
        // With no earlier requests the captcha field stays hidden and the SMS code alone signs in.
        assertFalse(login.findViewById(R.id.captchaInput).isShown());
        type(login, R.id.smsCodeInput, server.lastCode(PHONE));
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
    }

    /** Reopened within the minute, the reset screen resumes the countdown and sends no new code. */
    void resumesWithoutSending(String phone) throws Exception {
        // The last code is remembered so that, after the reopened screen starts its countdown, the
        // check below can tell that no new code was requested.
        String code = server.lastCode(PHONE);
        final Activity again = open(ResetPwdActivity.class, phone);
        waitFor(() -> !again.findViewById(R.id.get_code_button).isEnabled());
        assertSame(code, server.lastCode(PHONE));
    }

    @Test
    public void resetPasswordWithTheSmsCodeThenSignInWithTheNewOne() throws Exception {
        account(PHONE, "abc123");
        // The counter is static and so survives other tests; zeroing it makes these tests count
        // their own sends from the start.
        ResetPwdActivity.sendCount = 0;
        final Activity reset = open(ResetPwdActivity.class, "138 0013 8000");
        // The screen sends a code on opening; the wait needs both the recorded code and the
        // disabled button of the running countdown.
        waitFor(() -> server.lastCode(PHONE) != null && !reset.findViewById(R.id.get_code_button).isEnabled());
        resumesWithoutSending("138 0013 8000");
        type(reset, R.id.check_pwd_input, "new123");
        type(reset, R.id.sms_code_input, server.lastCode(PHONE));
        reset.findViewById(R.id.reset_button).performClick();
        waitFor(() -> "密码重置成功！请重新登陆".equals(tip()));
        // One second of virtual time lets the delayed move to the SMS sign-in screen happen after
        // the success popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(NoPwdLoginActivity.class.getName(), started(reset).getComponent().getClassName());
        // The reset success broadcast must be the first broadcast the application sent.
        assertEquals("reset_pwd_success", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        Activity next = open(NewLoginNextActivity.class, "138 0013 8000");
        ((CheckBox) next.findViewById(R.id.agreeCheckBox)).setChecked(true);
        type(next, R.id.passwordInput, "new123");
        next.findViewById(R.id.loginButton).performClick();
        assertMain(started(next));
    }

    @Test
    public void resetChecksPasswordAndCodeAndSendsAVoiceCodeAfterThreeSms() throws Exception {
        account(PHONE, "abc123");
        ResetPwdActivity.sendCount = 0;
        final Activity reset = open(ResetPwdActivity.class, PHONE);
        View submit = reset.findViewById(R.id.reset_button), send = reset.findViewById(R.id.get_code_button);
        // "new12" has five characters, under the 6–20 rule; "123" is then refused as a badly
        // formatted code.
        type(reset, R.id.check_pwd_input, "new12");
        submit.performClick();
        assertEquals("请设置长度为6-20位的密码", tip());
        type(reset, R.id.check_pwd_input, "new123");
        type(reset, R.id.sms_code_input, "123");
        submit.performClick();
        assertEquals("验证码格式不正确", tip());
        String code = null;
        for (int sms = 1; sms <= 3; sms++) {
            final String before = code;
            // Each pass waits for a code different from the last one with the countdown running,
            // then skips 60 seconds and sends again; after three SMS passes the next send is a
            // voice code.
            waitFor(() -> server.lastCode(PHONE) != null && !server.lastCode(PHONE).equals(before) && !send.isEnabled());
            code = server.lastCode(PHONE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            send.performClick();
        }
        waitFor(() -> server.lastMessage(PHONE).contains("语音验证码") && !send.isEnabled());
        resumesWithoutSending(PHONE);
        // Chooses a code sure to differ from the server's: "1111" when the last code is "0000",
        // otherwise "0000".
        type(reset, R.id.sms_code_input, server.lastCode(PHONE).equals("0000") ? "1111" : "0000");
        submit.performClick();
        waitFor(() -> "验证码错误或已过期".equals(tip()));
    }
}
