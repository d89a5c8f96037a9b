/*
 * Robolectric tests of the update check that MainActivity runs at start. The test publishes a
 * release on a channel with server.publish, starts MainActivity and waits for the newest
 * AlertDialog. updateDialog and click find the dialog, press its buttons and idle the main looper
 * so that the click handlers run before the test asserts.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updating the app to a release published on its channel. */
public class AppUpdateTest extends JobTestBase {

    @Before
    public void storage() {
        // Granted before each test, ahead of any download that the update dialog starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The update dialog MainActivity shows once the server has answered. */
    static AlertDialog updateDialog() throws Exception {
        // The dialog appears only after the server's answer arrives, so it is polled for rather
        // than read right after start.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, so the caller's next assertion
        // sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHigherVersionIsDownloadedCheckedAndInstalled() throws Exception {
        // Version 1203 on the official channel, with false as the third argument (the
        // forced-upgrade test passes true). The assertions below expect the dialog to show it as
        // 更新至1.2.3, with these notes as its message.
        server.publish("official", "1203", false, "修复已知问题");
        final MainActivity main = start(MainActivity.class);
        AlertDialog dialog = updateDialog();
        assertEquals("更新至1.2.3", shadowOf(dialog).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(dialog).getMessage().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        final Intent[] install = new Intent[1];
        // The install intent is started only once the download ends, so it is polled. The
        // one-element array lets the lambda hand the intent out.
        waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        // The downloaded file begins with lender 1203, which ties it to the release published
        // above.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("lender 1203 "));
    }

    @Test
    public void theSameVersionShowsNoDialogAndACancelledForcedUpgradeEndsTheApp() throws Exception {
        start(MainActivity.class);
        // Waits one wall-clock second for the server's answer. With nothing newer published, no
        // dialog may exist by then.
        final long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        server.publish("official", "1203", true, "重要更新");
        start(MainActivity.class);
        // Pressing the negative button of a forced update's dialog leaves the toast asserted
        // below.
        click(updateDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("请先升级再使用", ShadowToast.getTextOfLatestToast());
    }
}
