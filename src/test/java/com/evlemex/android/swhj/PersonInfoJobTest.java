/*
 * Tests for PersonInfoActivity, where the user enters name, ID number, income and occupation. They
 * cover reaching it from the main screen's auth tab, moving on to ActivityAllPersonInfo after
 * submitting, the saved values being locked and then wiped once idleSeconds is 300, and refusals
 * of bad, missing or already used values. Static helpers set up a user with basics already stored,
 * send a real touch to a tile, pick the first entry of a picker dialog, and start the screen with
 * the "activity" extra that names the next step.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real-name basics: PersonInfoActivity. */
public class PersonInfoJobTest extends JobTestBase {

    /**
     * The same ID is used for every account, so a second account submitting it meets the duplicate
     * check.
     */
    static final String ID = "110105199003071239";

    /** Signs the phone in with its real-name basics already at the server. */
    static String basics(JobTestBase test, String phone) throws Exception {
        // The token signIn returns is used to post the basics as that user, and is handed back for
        // further calls.
        String token = test.signIn(phone);
        test.postAs(token, "/rest/user/personinfo", "{\"name\":\"张三\",\"cardNo\":\"" + ID + "\",\"income\":\"3000-5000\",\"job\":\"职员\"}");
        return token;
    }

    /** A tap on a TouchLinearLayout tile, as a finger gives it. */
    static void tap(View tile) {
        // A down event and an up event 50 ms later at the same point make the tap; both share the
        // same down time, as one gesture's events do.
        long t = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Opens the field's picker and picks its first entry. */
    static void pickFirst(Activity screen, int layout) {
        screen.findViewById(layout).performClick();
        // Picks from the most recent alert dialog, which the field click is expected to have
        // opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** The main screen on its 认证 tab, storage permission granted as the user would. */
    static Activity authTab() {
        // The permission is granted before MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = start(MainActivity.class);
        StartJobsTest.tab(main, 1);
        return main;
    }

    static Activity opened(final Activity from) throws Exception {
        final Activity[] next = new Activity[1];
        // follow can give null until the tap's screen has started, so the wait retries it.
        waitFor(() -> (next[0] = follow(from)) != null);
        return next[0];
    }

    /** Hands the result of a screen back to the one that started it for a result. */
    static void returnResult(Activity to, Activity from) {
        // The result is matched by the finished screen's own starting intent, with its code and
        // data read from its shadow.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void fill(Activity info, String name, String id) {
        ((TextView) info.findViewById(R.id.personName)).setText(name);
        ((TextView) info.findViewById(R.id.personIdentity)).setText(id);
    }

    static Activity personInfo(String activity) {
        // The "activity" extra names what comes after a successful submit; "personDetail" leads to
        // ActivityAllPersonInfo in the first test.
        return start(PersonInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonInfoActivity.class)
                .putExtra("activity", activity));
    }

    @Test
    public void authTabItemAsksForBasicsThenOpensTheNamedScreen() throws Exception {
        signIn("13800138000");
        Activity main = authTab();
        tap(main.findViewById(R.id.personInfoAuthLayout));
        Activity info = opened(main);
        assertTrue(info instanceof PersonInfoActivity);
        assertEquals("personDetail", info.getIntent().getStringExtra("activity"));

        fill(info, "张三", ID);
        pickFirst(info, R.id.personIncomeLayout);
        pickFirst(info, R.id.personOccupationLayout);
        info.findViewById(R.id.btnNext).performClick();
        Activity next = opened(info);
        assertTrue(next instanceof ActivityAllPersonInfo);
        assertTrue(info.isFinishing());
        // The submit finishes this screen and shows the success toast as well as starting the next
        // screen.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedNameAndIdWipedAfterFiveMinutesAwayCanBeTypedAgain() throws Exception {
        basics(this, "13800138000");
        final PersonInfoActivity info = (PersonInfoActivity) personInfo("profile");
        waitFor(() -> !info.findViewById(R.id.personName).isEnabled()); // the saved profile locks them
        // Setting the field and calling onResume directly stands in for five minutes away; 300
        // seconds is the value under test.
        info.idleSeconds = 300; // five minutes away
        info.onResume();
        assertEquals("", ((TextView) info.findViewById(R.id.personName)).getText().toString());
        assertTrue(info.findViewById(R.id.personName).isEnabled());
        assertTrue(info.findViewById(R.id.personIdentity).isEnabled());
    }

    @Test
    public void wrongOrMissingOrTakenValuesAreRefused() throws Exception {
        String other = signIn("13900139000");
        // The other account's token is stored before the screen opens, so this first submission
        // claims the ID for that account.
        storeToken(other, "13900139000");
        Activity first = personInfo("profile");
        fill(first, "李四", ID);
        pickFirst(first, R.id.personIncomeLayout);
        pickFirst(first, R.id.personOccupationLayout);
        first.findViewById(R.id.btnNext).performClick();
        waitFor(first::isFinishing);

        signIn("13800138000");
        Activity info = personInfo("faceAuth");
        // "abc" is rejected as a name, and an ID that differs from the valid one only in its last
        // character is refused as badly formatted.
        fill(info, "abc", "110105199003071230");
        info.findViewById(R.id.btnNext).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.nameError).getVisibility());
        assertEquals("身份证格式不正确", ((TextView) info.findViewById(R.id.identifyWarmTv)).getText().toString());

        fill(info, "张三", ID);
        info.findViewById(R.id.btnNext).performClick();
        // Valid name and ID alone are not enough; income and occupation are still unpicked.
        assertEquals("您有信息未填写", ShadowToast.getTextOfLatestToast());

        pickFirst(info, R.id.personIncomeLayout);
        pickFirst(info, R.id.personOccupationLayout);
        info.findViewById(R.id.btnNext).performClick();
        // The server's refusal of the taken ID shows as a toast and under the ID field, and no
        // next screen is started.
        waitFor(() -> "该身份证号码已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该身份证号码已存在", ((TextView) info.findViewById(R.id.identifyWarmTv)).getText().toString());
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
