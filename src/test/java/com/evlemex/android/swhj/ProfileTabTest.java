/*
 * Checks the 我的 tab of MainActivity and the screens reached from it: help, the hotline, the
 * activity centre and two web screens. clickOpens clicks a view, idles the main looper so posted
 * work runs, and returns the next activity the source started without launching it, so a test can
 * check the target class and extras. link reads the web_activity_link extra, and url builds an
 * address on the test server's host for comparing whole links. The hotline tests cover dialing,
 * copying to the clipboard and saving the QR picture, including a permission result delivered to a
 * recreated activity.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 我的 tab, help, hotline and the screens only the host opens. */
public class ProfileTabTest extends JobTestBase {

    static final String PHONE = "13800138000";

    /** MainActivity of a signed-in user with the 我的 tab shown once its profile has arrived. */

    static Intent clickOpens(Activity from, int id) {
        return clickOpens(from, from.findViewById(id));
    }

    static Intent clickOpens(Activity from, View view) {
        view.performClick();
        // Idling runs the click's posted work so the started Intent is recorded before it is read;
        // getNextStartedActivity returns null if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(from).getNextStartedActivity();
    }

    static String link(Intent intent) {
        return intent.getStringExtra("web_activity_link");
    }

    String url(String route) {
        return "http://" + server.host() + route;
    }

    @Test
    public void profileShowsTheUsersCardCountsAndVersionAndItsRowsOpenTheirScreens() throws Exception {
        MainActivity main = profileTab(PHONE);
        // The texts read from tab index 2 must include the card level 绿卡 and the version label.
        List<String> shown = StartJobsTest.tab(main, 2);
        assertTrue(shown.contains("绿卡"));
        assertTrue(shown.contains("当前版本_1.0"));
        // The counts come from the signed-in user's profile on the test server: two coupons, no
        // invitations.
        assertEquals("2", ((android.widget.TextView) main.findViewById(R.id.tvCoupons)).getText().toString());
        assertEquals("0", ((android.widget.TextView) main.findViewById(R.id.tvInvitationNum)).getText().toString());

        Intent level = clickOpens(main, row(main, R.id.titleLevel));
        assertEquals(url("/#/loan/level"), link(level));
        assertEquals("等级说明", level.getStringExtra("web_activity_title"));
        assertEquals(HelpActivity.class.getName(), clickOpens(main, row(main, R.id.helpLayout)).getComponent().getClassName());
        assertEquals(CenterActivity.class.getName(), clickOpens(main, row(main, R.id.activitsLayout)).getComponent().getClassName());
        Intent setting = clickOpens(main, row(main, R.id.personSettingLayout));
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        // Opened from this tab, the settings screen is told to show the change-phone row.
        assertTrue(setting.getBooleanExtra("showChangePhone", false));
        assertEquals(LoanListActivity.class.getName(), clickOpens(main, row(main, R.id.loanRecordLayout)).getComponent().getClassName());
    }

    @Test
    public void signedOutTapsOpenTheLogin() throws Exception {
        // Signed out, the tab shows 登录/注册, and a row tap opens LoginActivity instead of the row's
        // own screen.
        MainActivity main = start(MainActivity.class);
        assertTrue(StartJobsTest.tab(main, 2).contains("登录/注册"));
        assertEquals(LoginActivity.class.getName(), clickOpens(main, row(main, R.id.helpLayout)).getComponent().getClassName());
    }

    @Test
    public void helpOpensFaqHotlineAndFeedback() throws Exception {
        Activity help = start(HelpActivity.class);
        assertEquals(url("/#/faq"), link(clickOpens(help, R.id.commonQuestion)));
        assertEquals(HotLineActivity.class.getName(), clickOpens(help, R.id.contactUs).getComponent().getClassName());
        // This help row opens a server page whose link starts with the host followed by /?, so
        // only that prefix is checked.
        assertTrue(link(clickOpens(help, R.id.ceo)).startsWith(url("/?")));
    }

    @Test
    public void hotlineDialsCopiesTheWeChatIdAndSavesTheQrPicture() throws Exception {
        Activity hotline = start(HotLineActivity.class);
        // The hotline row starts an Intent whose data is a tel: URI; clickOpens only records it,
        // so nothing is dialed.
        assertEquals("tel:01234567890", clickOpens(hotline, R.id.hotline).getData().toString());

        hotline.findViewById(R.id.weiXinId).performClick();
        ClipboardManager clip = (ClipboardManager) hotline.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ExampleWeChatId", clip.getText().toString());

        // With storage permission granted, a click on the picture saves it, shows the success
        // toast and leaves the picture disabled.
        shadowOf(hotline.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        hotline.findViewById(R.id.barcode).performClick();
        assertEquals(hotline.getString(R.string.save_to_phone_success), ShadowToast.getTextOfLatestToast());
        assertFalse(hotline.findViewById(R.id.barcode).isEnabled());
    }

    @Test
    public void theQrPictureSavedAfterARecreatedPermissionDialogCanBeSavedAgain() throws Exception {
        ActivityController<HotLineActivity> controller = Robolectric.buildActivity(HotLineActivity.class).setup();
        // No permission is granted before this click; the activity is then recreated before any
        // permission answer arrives.
        controller.get().findViewById(R.id.barcode).performClick();
        controller.recreate();
        HotLineActivity hotline = controller.get();
        shadowOf(hotline.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand to the new instance with request code 13, after which a
        // click on scanWeiXin saves the picture.
        hotline.onRequestPermissionsResult(13, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Resetting the toasts makes the assert read only the toast from the click below.
        ShadowToast.reset();
        hotline.findViewById(R.id.scanWeiXin).performClick();
        assertEquals(hotline.getString(R.string.save_to_phone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityCentreShowsItsPage() throws Exception {
        Activity centre = start(CenterActivity.class);
        WebView web = (WebView) centre.findViewById(R.id.webView);
        // The centre's loaded URL is checked only by its start on the server host and its ending
        // fragment.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url("/?")));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("#/activity/center"));
    }

    @Test
    public void questionnaireLoadsItsPageAndForgetPasswordShowsItsLayout() throws Exception {
        // The title extra carries &lt; and &gt; entities; the shown title must still contain the
        // text 问卷.
        Activity question = start(QuestionWebviewActivity.class, new Intent(StartJobsTest.app(), QuestionWebviewActivity.class)
                .putExtra("web_activity_title", "&lt;问卷&gt;").putExtra("web_activity_link", "https://jinshuju.net/f/example"));
        assertEquals("https://jinshuju.net/f/example", shadowOf((WebView) question.findViewById(R.id.wbLayout)).getLastLoadedUrl());
        assertTrue(texts(question.getWindow().getDecorView()).contains("问卷"));
        Activity forget = start(PhoneAuthForgetPwdStepOneActivity.class);
        assertTrue(forget.findViewById(R.id.btnConfirm).isShown());
    }
}
