/*
 * Drives the coupon flow through Robolectric: the profile tab's coupon row opens the coupon list,
 * a chosen coupon comes back to the main screen as an activity result, and the main screen then
 * starts ChooseActivity. The intent captured when the list opens is reused at the end, so the
 * result is delivered against that same request.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Viewing the coupons and using one. */
public class CouponsTest extends JobTestBase {

    @Test
    public void aUsableCouponConfirmsItsTargetAndTheMainScreenStartsThatLoan() throws Exception {
        MainActivity main = profileTab("13800138000");
        row(main, R.id.tvLayoutCoupons).performClick();
        // Opening the row both hides the unread dot and stores read=true in the "coupons"
        // preferences; the two asserts check the view and the stored flag.
        assertEquals(View.GONE, row(main, R.id.dot).getVisibility());
        assertTrue(main.getSharedPreferences("coupons", Context.MODE_PRIVATE).getBoolean("read", false));
        Intent open = shadowOf(main).getNextStartedActivity();
        final Activity coupons = start(CouponsActivity.class, open);
        final ListView list = (ListView) coupons.findViewById(R.id.lvCoupons);
        // The list fills asynchronously, so the test waits for an adapter holding exactly two
        // coupons before clicking a row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        coupons.findViewById(R.id.tvRight).performClick();
        assertTrue(shadowOf(coupons).getNextStartedActivity().getStringExtra("web_activity_link").endsWith("/#/coupon/intro"));

        // The first row's coupon text becomes the confirm dialog's message and, after the positive
        // button, the loanType extra of the result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("限十万火急使用", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(coupons.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        Intent result = shadowOf(coupons).getResultIntent();
        assertEquals("限十万火急使用", result.getStringExtra("loanType"));

        shadowOf(main).receiveResult(open, Activity.RESULT_OK, result);
        // A one-element array lets the lambda keep the started intent, since captured locals must
        // be effectively final.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll advances the main looper clock by 500 ms so delayed work posted after the
            // result can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next[0] = shadowOf(main).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(ChooseActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("swhj", false));
    }
}
