/*
 * Checks invitation sharing from the profile tab's invite row and from both invite pages: the
 * share content is fetched, a popup of targets appears, and picking SMS, QQ or WeChat either
 * starts an SMS intent or writes a ShareAction log line. Shares are matched against a pattern
 * built from the test server's URL, and a stopped server checks the failure toast.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting friends and sharing the invitation. */
public class InviteShareTest extends JobTestBase {

    /**
     * Newest popup window the application shadow has recorded; null until one has been shown.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps a target in the share popup that is showing. */
    static void shareTo(int target) {
        popup().getContentView().findViewById(target).performClick();
        // Idling lets the share work posted by the click finish before the caller reads intents or
        // logs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastShare() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareAction");
        // The last ShareAction log message, or an empty string when there is none, so callers'
        // startsWith checks fail with a message instead of an index error.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void inviteRowFetchesTheShareAndSendsItBySmsOrQq() throws Exception {
        grantStorage();
        final MainActivity main = profileTab("13800138000");
        row(main, R.id.inviteLayout).performClick();
        waitFor(() -> popup() != null && popup().isShowing());
        // The server URL is quoted literally, \w+ matches the invite code, the name is fixed
        // percent-encoded text, and each target appends its own type value.
        String shareUrl = Pattern.quote(server.url() + "/#/spread/invite?code=") + "\\w+&name=%E7%A4%BA%E4%BE%8B%E9%92%B1%E5%8C%85&type=";

        shareTo(R.id.sms);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent carries no recipient; its body is the invitation text followed by the
        // link ending in type=sms.
        assertEquals("smsto:", sms.getData().toString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.matches("我在用示例钱包,邀请你一起来领优惠券" + shareUrl + "sms"));

        // The row is tapped again so a popup is showing for the QQ target.
        row(main, R.id.inviteLayout).performClick();
        shareTo(R.id.fp_linear_sharetoQQ);
        assertTrue(lastShare(), lastShare().startsWith("QQ: 示例钱包,千元借款极速到账"));
        assertTrue(lastShare(), lastShare().contains("&type=qq / "));
    }

    @Test
    public void invitePagesShowTheInvitationsAndShareToWeChat() throws Exception {
        grantStorage();
        signIn("13800138000");
        // Both invite pages go through the same checks.
        for (Class<? extends Activity> page : new Class[]{InviteActivity.class, NewInviteActivity.class}) {
            final Activity invite = start(page);
            // The page's texts are read only once the latest dialog is no longer showing.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            invite.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw(); // the host's draw pass
            List<String> shown = texts(invite.getWindow().getDecorView());
            assertTrue(shown.contains("2"));
            assertTrue(shown.contains("暂无成功邀请的好友"));
            // Joining all texts lets these phrases be found even when they are part of a longer
            // text in one view.
            assertTrue(String.join("|", shown).contains("已成功邀请0位好友,获得0"));
            assertTrue(String.join("|", shown).contains("1、每邀请一位好友成功借款,您可获得一张优惠券"));
            invite.findViewById(R.id.btnInvite).performClick();
            shareTo(R.id.fp_linear_sharetoWeixin);
            assertTrue(lastShare(), lastShare().startsWith("WEIXIN: 示例钱包,千元借款极速到账"));
            assertTrue(lastShare(), lastShare().matches(".* / " + Pattern.quote(server.url() + "/#/spread/invite?code=")
                    + "\\w+&name=%E7%A4%BA%E4%BE%8B%E9%92%B1%E5%8C%85&type=wechatsession / .*"));
        }
    }

    @Test
    public void aShareThatCannotBeFetchedShowsItsToast() throws Exception {
        grantStorage();
        MainActivity main = profileTab("13800138000");
        // Stopping the server makes the share fetch fail, which the toast reports.
        server.stop();
        row(main, R.id.inviteLayout).performClick();
        waitFor(() -> "获取分享内容失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
