/*
 * Tests sign-in by phone number and one-time SMS code on LoginActivity, against the test server.
 * tap sends an ACTION_DOWN touch before the click, type sets a field's text, and pref reads a
 * string preference with an empty default; SettingsJobsTest imports all three. The tests follow a
 * sign-in from the profile tab to the stored token and username, the field checks and the
 * 60-second resend lock, a click with no touch, and the picture captcha and voice code after
 * repeated sends.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlemex.android.swhj.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with phone and one-time code. */
public class SignInJobsTest extends JobTestBase {

    static final String PHONE = "13800138000";

    /** A finger's tap: down (which some screens record), then the click. */
    static void tap(View v) {
        // Both the down time and the event time come from uptimeMillis, the clock MotionEvent
        // uses; the event is recycled once dispatched because obtain takes it from a pool.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        v.dispatchTouchEvent(down);
        down.recycle();
        v.performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String pref(String key) {
        // A missing key reads as the empty default, so the tests can compare or measure the result
        // without a null check.
        return PrefsUtils.getString(RuntimeEnvironment.getApplication(), key, "");
    }

    @Test
    public void signInFromTheProfileTabStoresTheTokenAndOpensTheFirstTab() throws Exception {
        MainActivity main = start(MainActivity.class);
        StartJobsTest.tab(main, 2);
        main.findViewById(R.id.loginTv).performClick();
        final Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.phone, PHONE);
        tap(login.findViewById(R.id.sendVerifyMsg));
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The last code the server sent to the phone is typed, so the sign-in goes through.
        type(login, R.id.sms_phone_captcha, server.lastCode(PHONE));
        ((CheckBox) login.findViewById(R.id.agreement)).setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        // Only after the login screen finishes is the Intent it started read.
        waitFor(login::isFinishing);

        Intent next = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_main_first_tab", false));
        assertEquals(PHONE, pref("username"));
        assertTrue(pref("cbtk").length() > 0);
    }

    @Test
    public void loginChecksTheFieldsRefusesAWrongCodeAndLocksResendFor60Seconds() throws Exception {
        final Activity login = start(LoginActivity.class);
        View send = login.findViewById(R.id.sendVerifyMsg), signIn = login.findViewById(R.id.sign_in_button);
        // With no phone typed, the sign-in is refused with the phone toast.
        signIn.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(login, R.id.phone, PHONE);
        tap(send);
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a send, both the send button and the phone field are locked.
        assertFalse(send.isEnabled());
        assertFalse(login.findViewById(R.id.phone).isEnabled());
        // a restart within the 60 s keeps the phone and the lock
        Activity again = start(LoginActivity.class);
        assertEquals(PHONE, ((TextView) again.findViewById(R.id.phone)).getText().toString());
        assertFalse(again.findViewById(R.id.sendVerifyMsg).isEnabled());

        ((CheckBox) login.findViewById(R.id.agreement)).setChecked(true);
        // A three-character code leaves sign-in disabled; "123 " has four characters, but the
        // click still gets the wrong-code toast.
        type(login, R.id.sms_phone_captcha, "123");
        assertFalse(signIn.isEnabled());
        type(login, R.id.sms_phone_captcha, "123 ");
        signIn.performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

        String code = server.lastCode(PHONE);
        // Picks a six-digit code that differs from the one the server sent, so the server's
        // refusal does not depend on which code was issued.
        type(login, R.id.sms_phone_captcha, code.equals("000000") ? "111111" : "000000");
        signIn.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "验证码错误或已过期".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refused code starts no screen and stores no token.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", pref("cbtk"));

        // Moving the clock 60 s ends the lock: the button is enabled again and shows its original
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals(login.getString(R.string.send_verify_msg), ((TextView) send).getText().toString());
    }

    @Test
    public void aSendClickWithoutATouchStillSendsTheCode() throws Exception {
        Activity login = start(LoginActivity.class);
        type(login, R.id.phone, PHONE);
        login.findViewById(R.id.sendVerifyMsg).performClick(); // a key or accessibility click: no touch first
        waitFor(() -> "短信验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void afterThreeCodesThePictureCaptchaIsAskedAndTheCodeComesByVoice() throws Exception {
        // Three sends before the screen opens make the next send from the screen ask for a picture
        // captcha.
        for (int i = 0; i < 3; i++) {
            post("/rest/sms/captcha", "{\"phone\":\"" + PHONE + "\",\"event\":\"login\"}");
        }
        Activity login = start(LoginActivity.class);
        type(login, R.id.phone, PHONE);
        tap(login.findViewById(R.id.sendVerifyMsg));
        // The dialog is used only once its image view exists and holds a loaded picture.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imageCaptcha) != null
                && ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imageCaptcha)).getDrawable() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.captcha)).setText(server.lastPictureCode(PHONE));
        tap(dialog.findViewById(R.id.btnOk));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "语音验证码发送成功,请注意接听电话"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After the voice send, the code the server last recorded for the phone has four
        // characters.
        assertEquals(4, server.lastCode(PHONE).length());
    }
}
