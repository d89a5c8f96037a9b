/*
 * Tests for the screen that spends a 小分期 chance. Submitting is refused until every required
 * certification is done, then until at least one optional one is done; after that the chance
 * opens. On success the screen returns RESULT_OK, and once the main screen receives that result it
 * starts ChooseActivity with the "fq" flag. With zero chances the screen sends the user to
 * InviteActivity instead. The token field is read from preferences in the first test and used by
 * send and completeJd to act on the server as that user.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening 小分期 chances. */
public class OpenLoanLoopTest extends JobTestBase {

    static final String PHONE = "13000000000";
    /**
     * Must be set before send is called; it stays null until the first test reads it from
     * preferences.
     */
    String token;

    Map<?, ?> send(String path, String json) throws Exception {
        return postAs(token, path, json);
    }


    /**
     * Drives the server's JD login in order: password login, code request, then SMS login with the
     * code the server recorded for the account, which exists only after the second call.
     */
    void completeJd() throws Exception {
        send("/rest/jd/login", "{\"account\":\"jduser\",\"password\":\"secret1\"}");
        send("/rest/jd/smsCode", "{\"account\":\"jduser\"}");
        send("/rest/jd/login/sms", "{\"account\":\"jduser\",\"password\":\"secret1\",\"smsCode\":\"" + server.lastCode("jduser") + "\"}");
    }

    /** The screen as the profile tab opens it, once its lists have arrived. */
    static Activity loop(Intent open) throws Exception {
        final Activity loop = start(OpenLoanLoopActiviy.class, open);
        // The required-certification list is built from a server reply, so the screen is returned
        // only once that list has child rows.
        waitFor(() -> ((ViewGroup) loop.findViewById(R.id.necessaryLayout)).getChildCount() > 0);
        return loop;
    }

    static void commit(Activity loop) {
        loop.findViewById(R.id.btnCommit).performClick();
        // Idling runs the click's posted work, so the toast or the next started screen can be
        // checked straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChanceIsOpenedOnceTheCertsAreDoneAndTheMainScreenStartsTheInstalmentLoan() throws Exception {
        final MainActivity main = profileTab(PHONE);
        // Sign-in leaves the token under "cbtk", the same key assertMain in PasswordJobsTest
        // checks.
        token = com.evlemex.android.swhj.utils.PrefsUtils.getString(main, "cbtk", "");
        assertEquals("1", ((TextView) row(main, R.id.tvChance)).getText().toString());
        row(main, R.id.tvLayoutIncrease).performClick();
        final Intent[] open = new Intent[1];
        // A one-element array stands in for a local the lambda could not assign; the wait ends
        // when the increase row has started a screen.
        waitFor(() -> (open[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(1, open[0].getIntExtra("chance", 0));

        Activity loop = loop(open[0]);
        assertTrue(texts(loop.getWindow().getDecorView()).contains("开启次数(1)"));
        commit(loop);
        assertEquals("请完成所有必备认证", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) loop.findViewById(R.id.necessaryLayout)).getChildAt(0).performClick();
        assertEquals(ActivityAllPersonInfo.class.getName(), shadowOf(loop).getNextStartedActivity().getComponent().getClassName());

        certifyRequired(PHONE, token);
        // A new screen is started from the same intent so its lists are loaded after the server
        // already has the required certifications.
        commit(loop(open[0]));
        assertEquals("请至少完成一个可选认证", ShadowToast.getTextOfLatestToast());

        completeJd();
        final Activity done = loop(open[0]);
        commit(done);
        waitFor(() -> texts(done.getWindow().getDecorView()).contains("去借款"));
        assertEquals("小分期已开启", ShadowToast.getTextOfLatestToast());
        done.findViewById(R.id.btnNewStep).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        // Robolectric does not pass results between screens on its own, so the finished screen's
        // code and data are fed to the main screen against the original intent.
        shadowOf(main).receiveResult(open[0], Activity.RESULT_OK, shadowOf(done).getResultIntent());
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll advances the main looper 500 ms of virtual time, so a start that was
            // posted with a delay can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
        });
        assertEquals(ChooseActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("fq", false));
    }

    @Test
    public void withoutChancesTheScreenSendsTheUserToInviteFriends() throws Exception {
        signIn(PHONE);
        // Opened directly with a chance count of 0, bypassing the profile tab.
        Activity loop = start(OpenLoanLoopActiviy.class, new Intent(StartJobsTest.app(), OpenLoanLoopActiviy.class).putExtra("chance", 0));
        waitFor(() -> texts(loop.getWindow().getDecorView()).contains("您目前没有开启小分期的机会"));
        commit(loop);
        assertEquals(InviteActivity.class.getName(), shadowOf(loop).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the invite screen, the commit also finishes this screen.
        assertTrue(loop.isFinishing());
    }
}
