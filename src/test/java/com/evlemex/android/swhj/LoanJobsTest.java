/*
 * Drives the loan screens of the app under Robolectric against the stub server that JobTestBase
 * starts for each test. Most tests set up server state through direct HTTP calls such as sign-in,
 * certifications, applications and day shifts. They then open a screen, click or drag its views,
 * idle the main looper until the expected texts appear, and check the started intents, the toasts
 * and the loan status the server reports. Submitting from a choice or certification screen follows
 * a fixed order: grant location and click, then report a fix, then wait for the screen to finish.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evlemex.android.swhj.utils.JsBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loan tab, applying for SWHJ / FQ loans and the required certifications. */
public class LoanJobsTest extends JobTestBase {

    /**
     * The phone every test signs in with; the server keys its loan status, SMS codes and day
     * shifts by it.
     */
    static final String PHONE = "13000000001";
    /**
     * Set by each test that signs in; call and get send it as the cbtk cookie.
     */
    String token;

    /** MainActivity from the launcher, its loan tab loaded. */
    MainActivity main(String expected) throws Exception {
        // Launches through the splash the way the launcher does, then waits until tab 0 shows the
        // expected text, which means the loan data has arrived and been drawn.
        StartJobsTest.notFirstLaunch();
        final MainActivity main = (MainActivity) StartJobsTest.afterSplash();
        waitFor(() -> StartJobsTest.tab(main, 0).contains(expected));
        // getNextStartedActivity removes the intent it returns, so this loop empties the queue of
        // intents started during launch, and later checks see only intents started by the test's
        // own clicks.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests (permissions)
        }
        return main;
    }

    /** Opens the activity the given one started last, after the server answered. */
    static Activity next(final Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so follow can still take it once the
        // server's answer has led the screen to start something.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    static void tap(View v) {
        // Sends a down and an up event through dispatchTouchEvent, so the view's touch handling
        // runs, unlike performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static List<String> shown(Activity a) {
        // Runs pending main-looper work first, so posted UI updates are drawn before the visible
        // texts are collected.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(a.getWindow().getDecorView());
    }

    Map<?, ?> call(String path, String json) throws Exception {
        // Returns the server's JSON answer parsed into a map, as with postAs, e.g. the refId of an
        // application.
        return postAs(token, path, json);
    }

    /** The four required certifications, done through the server as their screens do. */
    void certify() throws Exception {
        certifyRequired(PHONE, token);
    }

    /** Grants location and lets Android's location manager report a fix. */
    static void located() {
        // Both location permissions are granted before the provider is enabled, so a click on a
        // submit button gets past its permission check.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // simulateLocation only reaches listeners registered at that moment. The tests therefore
        // call located once before the click, so the click starts locating, and once after it, so
        // the listener that click registered gets the fix.
        shadowOf(manager).simulateLocation(fix);
    }

    @Test
    public void swhjApplicationGoesToTheRequiredCertifications() throws Exception {
        // With the phone signed in, the loan tab is expected to show zero completed loans and one
        // usable coupon.
        token = signIn(PHONE);
        MainActivity main = main("成功借款0次");
        assertTrue(shown(main).contains("优惠券:1张可用"));
        ((View) main.findViewById(R.id.swhjCard).getParent()).performClick();
        final Activity choose = next(main);
        waitFor(() -> choose.findViewById(R.id.animationFive) != null);
        assertTrue(shown(choose).contains("20元优惠券"));
        // Picks an amount and a term; the total shown for that choice is then checked as 1079元.
        choose.findViewById(R.id.tvThousand).performClick();
        choose.findViewById(R.id.tvFourty).performClick();
        assertTrue(shown(choose).contains("1079元"));
        choose.findViewById(R.id.animationFive).performClick();
        Activity auth = next(choose);
        assertTrue(auth instanceof AuthNecessaryActivity);
        // The choice screen must finish on leaving, and the application stays New until its
        // certifications and location are sent.
        assertTrue(choose.isFinishing());
        assertEquals("New", server.loanStatus(PHONE));
    }

    /** Pulls the layout down: its refresh listener runs. */
    static void pull(View layout) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private field, so onRefresh runs
        // without a real drag gesture; the layout must already have a listener set.
        java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    @Test
    public void loanTabShowsTheLoanAndEachStepOpensItsScreen() throws Exception {
        token = signIn(PHONE);
        final MainActivity main = main("完成速借后解锁");
        ((View) main.findViewById(R.id.fqLockBelowCard).getParent()).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("暂未开启 敬请期待"));

        // The application is made on the server directly, and a pull on the tab makes the app
        // fetch it again.
        call("/rest/loan/apply", "{\"amount\":500,\"days\":7}");
        pull(main.findViewById(R.id.chooseRefreshLayout));
        waitFor(() -> StartJobsTest.tab(main, 0).contains("借款编号:SWHJ1001"));
        main.findViewById(R.id.swhjSubmittedContinueLoan).performClick(); // the loan waits for the ID info
        assertEquals("fourVerify", shadowOf(main).getNextStartedActivity().getStringExtra("activity"));

        // Once the certifications and location are in, the tab must offer signing while still
        // listing the submitted step.
        certify();
        call("/rest/auth/necessary", "{\"accuracy\":1,\"latitude\":39.9,\"longitude\":116.4,\"speed\":0}");
        pull(main.findViewById(R.id.chooseRefreshLayout));
        waitFor(() -> StartJobsTest.tab(main, 0).contains("去 签 约"));
        assertTrue(StartJobsTest.tab(main, 0).toString().contains("提交申请"));
        main.findViewById(R.id.btnNewStep).performClick();
        assertEquals(SignActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Signing is also done on the server; after the refresh the step button leads to the repay
        // web page for loan SWHJ1001.
        call("/rest/loan/sign?refId=SWHJ1001", "{}");
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> StartJobsTest.tab(main, 0).contains("去 还 款"));
        main.findViewById(R.id.btnNewStep).performClick();
        String page = shadowOf(main).getNextStartedActivity().getStringExtra("web_activity_link");
        assertTrue(page, page.startsWith(server.url() + "/?platform=android") && page.endsWith("#/loan/repay/SWHJ1001"));

        server.passDays(PHONE, 12); // due within three days: the repay style renames the first tab
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> StartJobsTest.tab(main, 0).contains("还款"));
    }

    @Test
    public void aRejectedApplicationShowsTheRejectedView() throws Exception {
        token = signIn(PHONE);
        // Before the required certifications are sent, the profile is posted with these values;
        // the check only asks that the server ends up at Rejected and that the tab shows the
        // rejected view.
        call("/rest/user/personinfo", "{\"name\":\"张小\",\"cardNo\":\"110105201201010015\",\"income\":\"2000以下\",\"job\":\"学生\"}");
        certify();
        call("/rest/loan/apply", "{\"amount\":1000,\"days\":14}");
        call("/rest/auth/necessary", "{\"accuracy\":1,\"latitude\":39.9,\"longitude\":116.4,\"speed\":0}");
        assertEquals("Rejected", server.loanStatus(PHONE));
        MainActivity main = main("很遗憾,您的借款申请未通过审核");
        assertTrue(StartJobsTest.tab(main, 0).contains("您的借款申请未通过审核"));
    }

    @Test
    public void signedOutTheLoanButtonAndCardLeadToSignIn() throws Exception {
        // With no token stored, both the loan action and the SWHJ card must start LoginActivity.
        MainActivity main = main("千元借款急速到账");
        assertFalse(main.getLeftTitleView().isShown()); // 借款详情 links to no loan
        main.findViewById(R.id.action_loan).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((View) main.findViewById(R.id.swhjCard).getParent()).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requiredCertificationsSubmitWithTheLocationOnceAllAreDone() throws Exception {
        token = signIn(PHONE);
        // An open application puts AuthNecessaryActivity in its application mode; the test waits
        // for the bank card row and for the intent the screen starts by itself.
        call("/rest/loan/apply", "{\"amount\":500,\"days\":7}");
        final Activity auth = start(AuthNecessaryActivity.class);
        waitFor(() -> shown(auth).contains("银行卡认证") && shadowOf(auth).peekNextStartedActivity() != null);
        Intent info = shadowOf(auth).getNextStartedActivity(); // the empty profile is asked for first
        assertTrue(info.getComponent().getClassName().endsWith("PersonInfoActivity"));
        tap(auth.findViewById(R.id.personInfoAuthLayout));
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals("personDetail", shadowOf(auth).getNextStartedActivity().getStringExtra("activity"));
        assertFalse(shown(auth).contains("微信认证")); // 十万火急 has no optional entries
        // While certifications are missing, the commit button shows its disabled background, and
        // clicking it only shows the toast asking for all of them.
        assertEquals(R.drawable.btn_next_r30_disable, shadowOf(auth.findViewById(R.id.btnCommit).getBackground()).getCreatedFromResId());
        auth.findViewById(R.id.btnCommit).performClick();
        assertEquals("请完成所有认证", ShadowToast.getTextOfLatestToast());

        certify();
        final Activity done = start(AuthNecessaryActivity.class);
        waitFor(() -> shown(done).contains("已提交"));
        // The three certification rows are counted as done; the bank card row then opens its
        // screen with pageForm tab2.
        assertEquals(3, java.util.Collections.frequency(shown(done), "已认证"));
        tap(done.findViewById(R.id.bankcardAuthLayout));
        waitFor(() -> shadowOf(done).peekNextStartedActivity() != null);
        assertEquals("tab2", shadowOf(done).getNextStartedActivity().getStringExtra("pageForm"));
        done.findViewById(R.id.btnCommit).performClick();
        // The first commit after certifying fails without permission; after located the commit
        // shows the locating toast, and the second fix completes it.
        assertEquals("请开启位置权限", ShadowToast.getTextOfLatestToast());
        located();
        done.findViewById(R.id.btnCommit).performClick();
        assertEquals("定位中,请稍后...", ShadowToast.getTextOfLatestToast());
        located();
        waitFor(done::isFinishing);
        assertEquals("Approved", server.loanStatus(PHONE));
    }

    @Test
    public void certifiedSwhjApplicationSendsTheLocationAndFinishes() throws Exception {
        token = signIn(PHONE);
        certify();
        // This time the certifications are done before the choice is made, so the first click
        // waits for location instead of opening the certification screen.
        MainActivity main = main("成功借款0次");
        ((View) main.findViewById(R.id.swhjCard).getParent()).performClick();
        final Activity choose = next(main);
        waitFor(() -> choose.findViewById(R.id.animationFive) != null);
        choose.findViewById(R.id.animationFive).performClick();
        // Without permission the loan stays New, which shows no location was sent.
        waitFor(() -> "请开启位置权限".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("New", server.loanStatus(PHONE));
        located();
        choose.findViewById(R.id.animationFive).performClick();
        assertEquals("定位中,请稍后...", ShadowToast.getTextOfLatestToast());
        located();
        waitFor(choose::isFinishing);
        assertEquals("Approved", server.loanStatus(PHONE));
    }

    @Test
    public void leavingTheSwhjChoiceDuringTheLocationWaitSendsNoLocation() throws Exception {
        // The same leave-during-wait check is run for each of the three kinds of choice screen.
        leaveDuringTheLocationWait("swhj", R.id.animationFive);
    }

    @Test
    public void leavingTheFqChoiceDuringTheLocationWaitSendsNoLocation() throws Exception {
        leaveDuringTheLocationWait("fq", R.id.btnNext);
    }

    @Test
    public void leavingTheBcChoiceDuringTheLocationWaitSendsNoLocation() throws Exception {
        leaveDuringTheLocationWait("bc", R.id.btnNext);
    }

    /** Opens the choice screen of one kind, taps its button and closes the screen while the fix is awaited. */
    void leaveDuringTheLocationWait(String kind, final int button) throws Exception {
        token = signIn(PHONE);
        certify();
        // Alipay, the loan loop and the dark card are all enabled, so any of the three kinds can
        // open the choice screen.
        call("/rest/cert/alipay", "{}");
        call("/rest/loan/loop", "{}");
        call("/rest/bc/open", "{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseActivity.class).putExtra(kind, true);
        // The controller is kept instead of the activity, so the test can drive the screen through
        // pause, stop and destroy itself.
        final ActivityController<ChooseActivity> choose = Robolectric.buildActivity(ChooseActivity.class, intent).setup();
        waitFor(() -> choose.get().findViewById(button) != null);
        located();
        choose.get().findViewById(button).performClick();
        waitFor(() -> "定位中,请稍后...".equals(ShadowToast.getTextOfLatestToast()));
        located(); // the fix ends the wait within a second
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed right after the fix arrives. The 1500 ms sleep and the final
        // idle give any delayed upload time to run, and the status must still be New.
        choose.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New", server.loanStatus(PHONE)); // the location upload approves it
    }

    @Test
    public void fqApplicationWithItsOpenedChance() throws Exception {
        token = signIn(PHONE);
        certify();
        call("/rest/cert/alipay", "{}");
        call("/rest/loan/loop", "{}");
        // With alipay and the loop done, the FQ product appears on the tab; the choice screen then
        // shows the 3000 loan as 3 periods of 1060, i.e. 3 × 1060 = 3180元 in total.
        MainActivity main = main("现金分期");
        assertTrue(shown(main).contains("3000")); // the product's amount
        ((View) main.findViewById(R.id.fqCard).getParent()).performClick();
        final Activity choose = next(main);
        waitFor(() -> choose.findViewById(R.id.btnNext) != null);
        assertTrue(shown(choose).contains("3180元"));
        pickCoupon(choose);
        choose.findViewById(R.id.tvSign).performClick();
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("小分期借款3000元,分3期,每期1060元"));
        ((android.widget.CheckBox) choose.findViewById(R.id.signCheckBox)).setChecked(false);
        choose.findViewById(R.id.btnNext).performClick();
        assertEquals("请同意小分期产品说明", ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) choose.findViewById(R.id.signCheckBox)).setChecked(true);
        located();
        choose.findViewById(R.id.btnNext).performClick();
        waitFor(() -> "定位中,请稍后...".equals(ShadowToast.getTextOfLatestToast()));
        located();
        waitFor(choose::isFinishing);
        assertEquals("Approved", server.loanStatus(PHONE));
        // The loan record must carry the 50元 coupon chosen in the dialog.
        assertTrue(get("/rest/loan/records").contains("\"coupon\":{\"amount\":50}"));
    }

    /** Picks the 50元 coupon in the choice screen's coupon dialog. */
    static void pickCoupon(Activity choose) {
        choose.findViewById(R.id.discountLayout).performClick();
        // Item 1 is the second entry of the coupon list; the assertion shows it is the 50元 coupon.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shown(choose).contains("50元优惠券"));
    }

    /** A signed-in GET to the server stand-in. */
    String get(String path) throws Exception {
        // Returns the raw body instead of a map, so tests can look for a JSON fragment in it.
        Request request = new Request.Builder().url(server.url() + path).header("Cookie", "cbtk=" + token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void aLoanInProgressRefusesTheOtherKindsCard() throws Exception {
        token = signIn(PHONE);
        certify();
        call("/rest/cert/alipay", "{}");
        call("/rest/loan/loop", "{}");
        // An FQ loan in progress must make the SWHJ card refuse; after it is cancelled and an SWHJ
        // loan is made, the FQ card must refuse in turn.
        String fq = (String) call("/rest/loan/apply/fq", "{\"amount\":3000}").get("refId");
        final MainActivity main = main("借款编号:" + fq);
        waitFor(() -> shown(main).contains("千元借款急速到账"));
        ((View) main.findViewById(R.id.swhjCard).getParent()).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您当前有正在进行的小分期借款,不能申请十万火急借款"));

        call("/rest/loan/cancel?refId=" + fq, "{}");
        call("/rest/loan/apply", "{\"amount\":500,\"days\":7}");
        pull(main.findViewById(R.id.chooseRefreshLayout));
        waitFor(() -> shown(main).contains("现金分期"));
        ((View) main.findViewById(R.id.fqCard).getParent()).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您当前有正在进行的十万火急借款,不能申请小分期借款"));
    }

    @Test
    public void anFqLoanWhosePhoneCheckHasExpiredAsksForItBeforeSigning() throws Exception {
        token = signIn(PHONE);
        certify();
        call("/rest/cert/alipay", "{}");
        call("/rest/loan/loop", "{}");
        call("/rest/loan/apply/fq", "{\"amount\":3000}");
        call("/rest/auth/necessary", "{\"accuracy\":1,\"latitude\":39.9,\"longitude\":116.4,\"speed\":0}");
        // Moving the phone's clock past the expiry makes the sign step open AuthNecessaryActivity
        // with the noQuickCredit and fq extras instead of signing.
        server.passDays(PHONE, 91);
        MainActivity main = main("去 签 约");
        main.findViewById(R.id.btnNewStep).performClick();
        Intent auth = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthNecessaryActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(auth.getBooleanExtra("noQuickCredit", false) && auth.getBooleanExtra("fq", false));
    }

    @Test
    public void aPagesMoreAuthOpensTheCertTab() throws Exception {
        MainActivity main = main("千元借款急速到账");
        // The bridge is called with null arguments; the only check is that the main screen
        // switches to tab 1.
        JsBridge.moreAuth(null, null, null); // the page's call through the bridge
        assertEquals(1, main.tabHost.getCurrentTab());
    }

    /** Drags the slider to the value and lets it go. */
    static void drag(Activity a, int id, int value) {
        android.widget.SeekBar bar = (android.widget.SeekBar) a.findViewById(id);
        // The start and stop callbacks are called around setProgress the way a user's drag calls
        // them, since the screen's own handling of the moved value runs in them.
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void chooseMoneyScreenSnapsToTheServersAmounts() throws Exception {
        token = signIn(PHONE);
        final Activity choose = start(ChooseMoneyActivity.class);
        waitFor(() -> shown(choose).contains("十万火急20元优惠券"));
        // Dragging past the amounts the server offers holds the slider at its last one; the second
        // choice of money and days is checked by its shown total of 530元.
        drag(choose, R.id.seekBarMoney, 3000); // held at the last amount the server offers
        assertTrue(shown(choose).contains("1079元"));
        drag(choose, R.id.seekBarMoney, 620);
        drag(choose, R.id.seekBarDay, 1400);
        assertTrue(shown(choose).contains("530元"));
        choose.findViewById(R.id.btnCommit).performClick();
        assertTrue(next(choose) instanceof AuthNecessaryActivity);
        assertEquals("New", server.loanStatus(PHONE));
    }

    @Test
    public void darkCardOpensOnceTheRequiredCertificationsAreDone() throws Exception {
        token = signIn(PHONE);
        // The chance extra of 1 opens the dark card screen. The first commit, made before
        // certifying, is refused with a toast, and after certifying it opens the card.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OpenDarkcardActiviy.class).putExtra("chance", 1);
        final Activity first = start(OpenDarkcardActiviy.class, open);
        waitFor(() -> shown(first).contains("前往提交"));
        first.findViewById(R.id.btnCommit).performClick();
        assertEquals("请完成所有必备认证", ShadowToast.getTextOfLatestToast());

        certify();
        final Activity dark = start(OpenDarkcardActiviy.class, open);
        waitFor(() -> shown(dark).contains("已提交"));
        dark.findViewById(R.id.btnCommit).performClick();
        waitFor(() -> shown(dark).contains("●  开通黑卡"));
        assertEquals("开通成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkCardLoanIsTakenOnTheChoiceScreen() throws Exception {
        token = signIn(PHONE);
        certify();
        call("/rest/bc/open", "{}");
        // The bc extra puts ChooseActivity in dark card mode once the card is opened on the
        // server; the flow then follows the FQ test with the 5000 product.
        Intent bc = new Intent(RuntimeEnvironment.getApplication(), ChooseActivity.class).putExtra("bc", true);
        final Activity choose = start(ChooseActivity.class, bc);
        waitFor(() -> choose.findViewById(R.id.btnNext) != null);
        assertTrue(shown(choose).contains("5000 元"));
        pickCoupon(choose);
        ((android.widget.CheckBox) choose.findViewById(R.id.signCheckBox)).setChecked(false);
        choose.findViewById(R.id.btnNext).performClick();
        assertEquals("请同意5000分期产品说明", ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) choose.findViewById(R.id.signCheckBox)).setChecked(true);
        located();
        choose.findViewById(R.id.btnNext).performClick();
        waitFor(() -> "定位中,请稍后...".equals(ShadowToast.getTextOfLatestToast()));
        located();
        waitFor(choose::isFinishing);
        assertEquals("Approved", server.loanStatus(PHONE));
        assertTrue(get("/rest/loan/records").contains("\"coupon\":{\"amount\":50}"));
    }

    @Test
    public void darkCardCertificationsSubmitWithTheLocation() throws Exception {
        token = signIn(PHONE);
        Intent bc = new Intent(RuntimeEnvironment.getApplication(), AuthNecessaryDarkcardActivity.class).putExtra("bc", true);
        final Activity first = start(AuthNecessaryDarkcardActivity.class, bc);
        waitFor(() -> shown(first).contains("前往提交"));
        first.findViewById(R.id.btnCommit).performClick();
        assertEquals("请完成所有认证", ShadowToast.getTextOfLatestToast());

        certify();
        // The dark card certification screen submits for the open application; as in the other
        // flows, the fix arrives only after the commit click.
        call("/rest/loan/apply", "{\"amount\":500,\"days\":7}");
        final Activity dark = start(AuthNecessaryDarkcardActivity.class, bc);
        waitFor(() -> shown(dark).contains("已认证"));
        located();
        dark.findViewById(R.id.btnCommit).performClick();
        located();
        waitFor(dark::isFinishing);
        assertEquals("Approved", server.loanStatus(PHONE));
    }
}
