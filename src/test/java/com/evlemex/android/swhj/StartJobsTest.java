/*
 * Checks what the app does from the moment it is launched. First launch goes through the guide;
 * later launches go straight to the main screen. The stored token decides whether the main screen
 * is signed out or signed in and whether push is stopped or resumed. A missing network or an
 * unreachable server does not block start-up. The tests also cover the system-fix notice, the
 * splash pages and how the release extra switches server hosts. The helpers share one set of
 * steps: seed preferences, launch WelcomeActivity, let the main looper run until the next screen
 * opens, then read tab texts or the JPush log.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.JsBridge;
import com.evlemex.android.swhj.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import library.cert.CertConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app from its launcher. */
public class StartJobsTest extends JobTestBase {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void notFirstLaunch() {
        // commit() writes synchronously, so the flag is already stored before WelcomeActivity
        // reads it and skips the guide.
        app().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
    }

    /** Runs the splash animation until the next screen opens. */
    static Activity afterSplash(Intent launch) throws Exception {
        // The one-element array carries the found activity out of the lambda, because a lambda
        // cannot assign a local variable.
        final Activity welcome = start(WelcomeActivity.class, launch);
        final Activity[] next = new Activity[1];
        waitFor(() -> {
            // Each poll advances the splash animation by 100 ms of main-looper time before it asks
            // whether another activity was started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next[0] = follow(welcome);
            return next[0] != null;
        });
        return next[0];
    }

    static Activity afterSplash() throws Exception {
        return afterSplash(new Intent(app(), WelcomeActivity.class));
    }

    static List<String> tab(Activity main, int index) {
        ((MainActivity) main).tabHost.setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return texts(main.getWindow().getDecorView());
    }

    static boolean logged(String message) {
        // The JPush stub logs every call under the tag JPush. A prefix match is used so that
        // "stopPush" and "resumePush" match their exact entries, while longer entries such as
        // "alias=... tags=..." only match on their start.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush")) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLaunchShowsTheGuideAndItsLastPageLeadsIntoTheApp() throws Exception {
        Activity guide = afterSplash();
        assertTrue(guide instanceof GuideActivity);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // The guide has four pages and a matching four-child indicator row under R.id.ll.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) guide.findViewById(R.id.ll)).getChildCount());

        // Index 3 is the last of the four pages, and only from there does the start button lead
        // on.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(follow(guide) instanceof MainActivity);
        // The default of true means this assertion fails unless the guide actually stored false,
        // not merely when the key is missing.
        assertFalse(app().getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
    }

    @Test
    public void withoutTokenTheMainScreenShowsSignedOutTabsAndPushStops() throws Exception {
        notFirstLaunch();
        Activity main = afterSplash();
        assertFalse(main.getIntent().getBooleanExtra("start_jpush", false));
        assertTrue(logged("stopPush"));
        // Tab indexes 0, 1 and 2 are the three main tabs. Each shows its signed-out text when
        // there is no token.
        assertTrue(tab(main, 0).contains("千元借款急速到账"));
        assertTrue(tab(main, 1).contains("前往提交"));
        assertTrue(tab(main, 2).contains("登录/注册"));
    }

    @Test
    public void acceptedTokenOpensTheUsersTabsWithPush() throws Exception {
        notFirstLaunch();
        signIn("13800138000");
        final Activity main = afterSplash();
        assertTrue(main.getIntent().getBooleanExtra("start_jpush", false));
        // The profile loads asynchronously, so the test waits until the signed-in phone number
        // appears (shown twice) in the third tab.
        waitFor(() -> tab(main, 2).contains("13800138000 13800138000"));
        assertFalse(tab(main, 2).contains("登录/注册"));
        assertTrue(logged("resumePush"));
    }

    @Test
    public void refusedTokenIsRemovedAndPushStops() throws Exception {
        notFirstLaunch();
        storeToken("expired", "13800138000");
        // Both stored tokens are seeded. After the server refuses the token, both must be cleared
        // to an empty string.
        PrefsUtils.putString(app(), "cbtk_ali", "expired");
        Activity main = afterSplash();
        assertTrue(main instanceof MainActivity);
        assertEquals("", PrefsUtils.getString(app(), "cbtk", ""));
        assertEquals("", PrefsUtils.getString(app(), "cbtk_ali", ""));
        assertTrue(logged("stopPush"));
    }

    @Test
    public void aSystemFixNoticeIsShownAtStartAndWhenThePageAsksForIt() throws Exception {
        server.announceFix("系统维护", "系统维护中,借款暂停受理");
        // MainActivity is started directly, without the splash. The notice must appear on its own
        // when the screen starts.
        start(MainActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统维护中,借款暂停受理", shadowOf(first).getMessage().toString());
        first.dismiss();
        // The three null arguments stand for the web page's request. A second dialog, different
        // from the dismissed one and showing, proves the page can ask again.
        JsBridge.getSystemFix(null, null, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void withoutNetworkTheMainScreenOpensAndKeepsTheToken() throws Exception {
        notFirstLaunch();
        signIn("13800138000");
        // Setting a null active network makes the app see no connection. It then shows a toast,
        // still opens the main screen and keeps the token.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = afterSplash();
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(main instanceof MainActivity);
        assertFalse(PrefsUtils.getString(app(), "cbtk", "").isEmpty());
    }

    @Test
    public void anUnreachableServerStillLeadsToTheMainScreen() throws Exception {
        notFirstLaunch();
        signIn("13800138000");
        // The server is stopped before launch, so the token check fails. The app still reaches the
        // main screen and keeps the token.
        server.stop();
        assertTrue(afterSplash() instanceof MainActivity);
        assertFalse(PrefsUtils.getString(app(), "cbtk", "").isEmpty());
    }

    @Test
    public void splashShowsThreePagesAndItsLastButtonOpensTheApp() throws Exception {
        Activity splash = start(SplashActivity.class);
        ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("evlemex.db").getPath(), null, 0);
        // A count of 1 in sqlite_master for the name "message" shows that opening the splash
        // created the message table in evlemex.db.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[]{"message"}));
        db.close();

        pager.setCurrentItem(2);
        // Three seconds of main-looper time pass on the last page before its button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        splash.findViewById(R.id.loanNow).performClick();
        // The click stores show=true under SPASH_SHOW and starts MainActivity.
        assertTrue(app().getSharedPreferences("SPASH_SHOW", Context.MODE_PRIVATE).getBoolean("show", false));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeItsTokenCheckAnswersOpensNothing() throws Exception {
        signIn("13800138000");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ((ViewPager) splash.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        splash.get().findViewById(R.id.loanNow).performClick();
        // The splash is destroyed after the click but before the token check can answer.
        splash.pause().stop().destroy();
        // The real-time sleep lets the server answer on its own thread. idle() then runs the
        // posted callback, which must start nothing for the destroyed screen.
        Thread.sleep(1000); // the server's answer
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void releaseExtraSwitchesEveryServerAddress() {
        // The extra true switches API, cert and cert base URL to the release hosts.
        start(WelcomeActivity.class, new Intent(app(), WelcomeActivity.class).putExtra("release", true));
        assertEquals("app.service.example", AppConfig.apiHost);
        assertEquals("cert.service.example", AppConfig.certHost);
        assertEquals("https://cert.service.example", CertConfig.baseUrl);

        // The hosts are static fields, so starting again with false within the same test shows the
        // switch also goes back to the test hosts, captcha URL included.
        start(WelcomeActivity.class, new Intent(app(), WelcomeActivity.class).putExtra("release", false));
        assertEquals("apptest.service.example", AppConfig.apiHost);
        assertEquals("cert-test.service.example", AppConfig.certHost);
        assertEquals("https://cert-test.service.example", CertConfig.baseUrl);
        assertEquals("https://weixintest2.service.example/rest/anon/captcha", AppConfig.captchaUrl);
    }
}
