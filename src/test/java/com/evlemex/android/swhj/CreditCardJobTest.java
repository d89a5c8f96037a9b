/*
 * Exercises adding a credit card. A valid number with both statement days goes through a one-fen
 * confirmation and a server check before MainActivity opens, while invalid or incomplete input is
 * refused, and the scan path returns a grouped number. ShowResult is also started on its own with
 * a built intent to check how it displays and returns the recognised number.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.kernal.smartvision_bankCard.ShowResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.evlemex.android.swhj.PersonInfoJobTest.opened;
import static com.evlemex.android.swhj.ProfileJobTest.text;
import static com.evlemex.android.swhj.ProfileJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add a credit card: CreditCardActivity, the Kernal scan stand-in, ShowResult. */
public class CreditCardJobTest extends JobTestBase {

    /**
     * Nineteen digits that satisfy the Luhn check; the wrong number used later differs only in its
     * last digit and fails it.
     */
    static final String CARD = "6222020200112345679";

    /**
     * Presses one button of the newest alert dialog, then drains the main looper so work the click
     * posts has run before the caller asserts.
     */
    static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCardWithItsDaysIsSentAndTheOneFenCheckStarts() throws Exception {
        signIn("13800138000");
        final Activity credit = start(CreditCardActivity.class);
        type(credit, R.id.cardEdt, CARD);
        for (int days : new int[]{R.id.openBillDate, R.id.openDueDate}) {
            credit.findViewById(days).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(29); // 30日, the last day offered
        }
        credit.findViewById(R.id.btnCommit).performClick();
        // The confirmation appears only after the submit's request returns, so the test polls for
        // a dialog with that exact message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "我们将从您的信用卡扣除1分钱用来激活额度".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("额度激活", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the started intent, because
        // getNextStartedActivity removes it from the queue.
        waitFor(() -> (started[0] = shadowOf(credit).getNextStartedActivity()) != null); // the server's check done
        Intent main = started[0];
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("tab2", false));
        assertTrue(credit.isFinishing());
    }

    @Test
    public void wrongNumberMissingDaysAndTheRefusedScanner() throws Exception {
        signIn("13800138000");
        Activity credit = start(CreditCardActivity.class);
        type(credit, R.id.cardEdt, "6222020200112345678");
        credit.findViewById(R.id.btnCommit).performClick();
        // The error row shows for the bad number; after it is corrected, the days still unset
        // produce the missing-information toast instead.
        assertEquals(View.VISIBLE, credit.findViewById(R.id.cardError).getVisibility());
        type(credit, R.id.cardEdt, CARD);
        credit.findViewById(R.id.btnCommit).performClick();
        assertEquals("您有信息未填写", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        credit.findViewById(R.id.cardCamera).performClick();
        // The camera tap starts the scan screen, whose toast reports the failed development-code
        // check, yet returnResult still brings the number back grouped in fours.
        Activity scan = opened(credit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("开发码校验失败"));
        PersonInfoJobTest.returnResult(credit, scan);
        assertEquals("6222 0202 0011 2345 679", text(credit, R.id.cardEdt));
    }

    @Test
    public void showResultShowsWhatTheRecognitionCoreAnswersAndHandsTheNumberBack() {
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), ShowResult.class)
                .putExtra("CardNum", "6222 0202 0011 2345 679").putExtra("Success", 2).putExtra("devcode", "dev");
        Activity result = start(ShowResult.class, scanned);
        assertEquals("卡号：6222 0202 0011 2345 679", text(result, R.id.card_no_view));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("开发码校验失败"));
        // OK returns the number unchanged in the CardNum extra with RESULT_OK.
        result.findViewById(R.id.OK_show).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals("6222 0202 0011 2345 679", shadowOf(result).getResultIntent().getStringExtra("CardNum"));
    }

    @Test
    public void anUngroupedSixteenDigitNumberFillsFourBoxes() {
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), ShowResult.class)
                .putExtra("CardNum", "6222020200112345").putExtra("Success", 2).putExtra("devcode", "dev");
        Activity result = start(ShowResult.class, scanned);
        // A 16-digit number without spaces is split into four groups of four, so the fourth box
        // holds 2345 and the fifth box is hidden.
        assertEquals("2345", text(result, R.id.num4_show));
        assertEquals(View.GONE, result.findViewById(R.id.num5_show).getVisibility());
    }
}
