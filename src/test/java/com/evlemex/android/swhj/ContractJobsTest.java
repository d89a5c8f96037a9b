/*
 * Robolectric tests of the loan screens against the server. State is built through the server's
 * own REST endpoints by call, which sends the token field as the cbtk cookie. certified,
 * approvedLoan and fqLoan build on one another: sign-in and certifications, then an approved SWHJ
 * loan, then an FQ loan. The tests then drive MainActivity's tabs, LoanListActivity, SignActivity,
 * WebViewActivity and SelfPhotoActivity, and assert views, toasts, dialogs, started intents and
 * server state. Loan pages are tested by feeding bridge messages to the WebView's chrome client
 * and reading the javascript: URL that each answer loads.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bqs.risk.df.android.a_2;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.JsBridge;
import com.evlemex.android.swhj.utils.PrefsUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing, cancelling, loan records, loan web pages and the selfie upload. */
public class ContractJobsTest extends JobTestBase {

    static final String PHONE = "13012345678";
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0};

    /**
     * Set by signIn, and read by call for every request. Before it is set, string concatenation
     * sends the cookie as cbtk=null.
     */
    String token;

    @Before
    public void screenSize() {
        // as WelcomeActivity stores it at start (the loan cards are sized from it)
        AppConfig.screenWidth = 1080;
        AppConfig.screenHeight = 1920;
    }

    /** Posts to the server as the signed-in user (token cookie). */
    String call(String path, RequestBody body) throws Exception {
        // Every request is a POST with the token cookie, whatever the endpoint.
        Request request = new Request.Builder().url(server.url() + path).header("Cookie", "cbtk=" + token).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The whole body is read as a string before try-with-resources closes the response.
            return response.body().string();
        }
    }

    String call(String path, String json) throws Exception {
        // Wraps the JSON text in an application/json body for the overload above.
        return call(path, RequestBody.create(MediaType.parse("application/json"), json));
    }

    void upload(String path) throws Exception {
        // A multipart form with one part named file, with file name a.jpg and the JPEG bytes as
        // content.
        call(path, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.jpg", RequestBody.create(MediaType.parse("image/jpeg"), JPEG)).build());
    }

    /** Signs in and passes the four needed certifications and the location through the server's own calls. */
    void certified() throws Exception {
        token = signIn(PHONE);
        certifyRequired(PHONE, token);
        // The location is posted after the certifications and before any loan application by the
        // callers.
        call("/rest/location", "{\"longitude\":116.4,\"latitude\":39.9}");
    }

    /** An SWHJ loan of 1000 for 14 days, approved by the server's review; its refId. */
    String approvedLoan() throws Exception {
        certified();
        // The refId comes from the JSON answer of /rest/loan/apply.
        String refId = refId(call("/rest/loan/apply", "{\"amount\":1000,\"days\":14}"));
        // The server has already approved the loan by the time apply answers, so callers need no
        // review step.
        assertEquals("Approved", server.loanStatus(PHONE));
        return refId;
    }

    /** Opens 小分期 (an option certification, then the opening) and takes an FQ loan of 3000, approved. */
    String fqLoan() throws Exception {
        call("/rest/cert/alipay", "{}");
        call("/rest/loan/loop", "{}");
        // In loanRecordsOpenEachLoanWithItsFiguresAndContract this loan is listed as 小分期借款, 3000元,
        // 3个月.
        return refId(call("/rest/loan/apply/fq", "{\"amount\":3000}"));
    }

    static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the message of the newest dialog before pressing its positive button.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The rows a RecyclerView shows once laid out. */
    static List<View> rows(RecyclerView list) {
        // RecyclerView adds child views only when it is laid out. An exact 1080x1920 measure and
        // layout makes it create rows, and only the rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The next activity of the given type that the activity started (others, such as a permission request, are passed over). */
    static Intent opened(Activity from, Class<?> type) {
        // Each call takes one intent off the shadow's queue, so intents of other types are dropped
        // for later calls too. The loop returns null once the queue is empty.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Implicit intents, such as the camera's, have no component and are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    static String refId(String json) {
        // A refId missing from the answer gives null.
        return (String) new com.google.gson.Gson().fromJson(json, Map.class).get("refId");
    }

    static MainActivity loanTab() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Tab 0 holds the loan card. Idling runs the tasks that switching the tab posted.
        main.tabHost.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Gives the TextView itself, not its text, so callers can read both text and colour.
     */
    static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    @Test
    public void signingFromTheLoanTabFundsTheLoan() throws Exception {
        final String refId = approvedLoan();
        final MainActivity main = loanTab();
        // The button is polled until it shows and its label contains 签, which happens only once
        // the loan status has arrived.
        waitFor(() -> main.findViewById(R.id.btnNewStep).isShown() && text(main, R.id.btnNewStep).getText().toString().contains("签"));
        main.findViewById(R.id.btnNewStep).performClick();
        final Activity sign = follow(main);
        assertTrue(sign instanceof SignActivity);
        // The figures are read only after SignActivity sets loaded.
        waitFor(() -> ((SignActivity) sign).loaded);
        assertEquals("张三", text(sign, R.id.name).getText().toString());
        assertEquals("1000", text(sign, R.id.amount).getText().toString());
        assertEquals("14", text(sign, R.id.days).getText().toString());
        assertEquals("到期当日从绑定的银行卡自动扣款", text(sign, R.id.payoffTime1).getText().toString());
        assertEquals("逾期4天起:每日收取借款金额1%的滞纳金", text(sign, R.id.overdueStrategy1).getText().toString());

        CheckBox agree = (CheckBox) sign.findViewById(R.id.signCheckBox);
        // Unticking the agreement makes the commit refuse with a toast instead of signing.
        agree.setChecked(false);
        sign.findViewById(R.id.btnCommit).performClick();
        assertEquals("请同意十万火急合同", ShadowToast.getTextOfLatestToast());

        sign.findViewById(R.id.tvSign).performClick();
        Intent contract = shadowOf(sign).getNextStartedActivity();
        // The contract link points at the server's viewcont path for this loan's refId.
        assertEquals(server.url() + "/rest/loan/viewcont/" + refId, contract.getStringExtra("web_activity_link"));
        assertEquals("SWHJ", contract.getStringExtra("SIGNTYPE"));

        sign.findViewById(R.id.totalFee).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // The fee items add up as 50 + 42 + 7 − 0 = 99, the total shown.
        assertEquals("[快速信审费  50元, 账户管理费  42元, 利息  7元, 优惠券  -0元, 总计  99元]", Arrays.toString(items));

        agree.setChecked(true);
        sign.findViewById(R.id.btnCommit).performClick();
        waitFor(() -> sign.isFinishing());
        assertEquals("签约成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("Funded", server.loanStatus(PHONE));
        // After signing, the app reports device info, carrying the value a_2.j() returns as token
        // and android as deviceType.
        waitFor(() -> server.deviceInfos().stream().anyMatch(d -> a_2.j().equals(d.get("token")) && "android".equals(d.get("deviceType"))));
    }

    @Test
    public void cancellingFromTheLoanCardAndFromTheLoanScreen() throws Exception {
        // Signed in without certifications, an application of 500 for 7 days still shows a cancel
        // control on the loan card.
        token = signIn(PHONE);
        call("/rest/loan/apply", "{\"amount\":500,\"days\":7}");
        final MainActivity main = loanTab();
        waitFor(() -> main.findViewById(R.id.swhjNewCancel) != null);
        main.findViewById(R.id.swhjNewCancel).performClick();
        confirm("确定要取消当前借款吗?");
        waitFor(() -> "取消成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Canceled", server.loanStatus(PHONE));
        // The cancel control leaves the view hierarchy once the cancelled status reaches the card.
        waitFor(() -> main.findViewById(R.id.swhjNewCancel) == null);

        // later loans, each cancelled from its record's screen
        certified();
        // The SWHJ loan opens ActivitySWHJContract, and the FQ loan from fqLoan opens
        // ActivityFQContract.
        cancelFromRecord(refId(call("/rest/loan/apply", "{\"amount\":1000,\"days\":14}")), ActivitySWHJContract.class);
        cancelFromRecord(fqLoan(), ActivityFQContract.class);
    }

    /** Cancels the newest loan from its screen, opened from 借款记录's list. */
    void cancelFromRecord(String refId, Class<?> screen) throws Exception {
        final LoanListActivity list = start(LoanListActivity.class);
        // The adapter is set only once the first page of records has been received.
        waitFor(() -> list.adapter != null);
        rows((RecyclerView) list.findViewById(R.id.recyclerView)).get(0).performClick();
        final Activity record = follow(list);
        assertTrue(screen.isInstance(record));
        // The record screen shows the loan's refId as its number.
        assertEquals(refId, text(record, R.id.loanNum).getText().toString());
        record.findViewById(R.id.cancelLoan).performClick();
        confirm("确定要取消这次借款申请吗?");
        waitFor(record::isFinishing);
        assertEquals("取消成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("Canceled", server.loanStatus(PHONE));
    }

    @Test
    public void loanRecordsOpenEachLoanWithItsFiguresAndContract() throws Exception {
        certified();
        // The SWHJ loan is cancelled right after applying, so its record shows no funding.
        call("/rest/loan/cancel?refId=" + refId(call("/rest/loan/apply", "{\"amount\":1000,\"days\":14}")), "{}");
        String fq = fqLoan();
        // The FQ loan is signed, which sets the status colour checked below.
        call("/rest/loan/sign?refId=" + fq, "{}");
        final MainActivity main = start(MainActivity.class);
        // Tab 2 holds the entry to 借款记录.
        main.tabHost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.loanRecordLayout).performClick();
        final LoanListActivity list = (LoanListActivity) follow(main);
        final RecyclerView view = (RecyclerView) list.findViewById(R.id.recyclerView);
        // More than two rows means the records have been received.
        waitFor(() -> rows(view).size() > 2);
        List<String> shown = texts(view);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("小分期借款", "3000元", "3个月", fq, "十万火急借款", "1000元", "14天")));

        // Row 0 is the newest record, the FQ loan.
        rows(view).get(0).performClick();
        Activity fqScreen = follow(list);
        assertTrue(fqScreen instanceof ActivityFQContract);
        // The FQ screen shows 90元 interest and three instalments of 1060元 each.
        assertEquals("90元", text(fqScreen, R.id.tvInterest).getText().toString());
        assertEquals(Color.parseColor("#FF6F00"), text(fqScreen, R.id.tvStatus).getCurrentTextColor());
        assertEquals("[期数, 1期, 2期, 3期]", texts(fqScreen.findViewById(R.id.repayPeriodsLayout)).toString());
        assertEquals("[金额, 1060元, 1060元, 1060元]", texts(fqScreen.findViewById(R.id.repayNumLayout)).toString());
        assertEquals("1060元", text(fqScreen, R.id.tvRepayNum).getText().toString());
        fqScreen.findViewById(R.id.lookContract).performClick();
        // \Q and \E quote the server URL literally. The link must carry platform=android and end
        // in the FQ loan's contracts fragment.
        assertTrue(shadowOf(fqScreen).getNextStartedActivity().getStringExtra("web_activity_link")
                .matches("\\Q" + server.url() + "/?\\E.*platform=android.*#/loan/contracts/" + fq));

        // Row 1 is the cancelled SWHJ loan. It shows --- as fund time and a grey status, and its
        // bottom layout is hidden.
        rows(view).get(1).performClick();
        Activity swhjScreen = follow(list);
        assertTrue(swhjScreen instanceof ActivitySWHJContract);
        assertEquals("14天", text(swhjScreen, R.id.tvDays).getText().toString());
        assertEquals("---", text(swhjScreen, R.id.tvFundTime).getText().toString());
        assertEquals(Color.parseColor("#666666"), text(swhjScreen, R.id.tvStatus).getCurrentTextColor());
        assertEquals(View.GONE, swhjScreen.findViewById(R.id.bottomLayout).getVisibility());

        // back on the loan tab, its 借款详情 opens the current loan's screen
        main.tabHost.setCurrentTab(0);
        waitFor(() -> main.getLeftTitleView().isShown());
        main.getLeftTitleView().performClick();
        // The loan tab's left title opens the screen of the current loan, here the FQ one.
        waitFor(() -> opened(main, ActivityFQContract.class) != null);
    }

    /** Takes the photo with the camera app and taps upload. */
    static void takePhotoAndUpload(SelfPhotoActivity selfie) throws Exception {
        assertFalse(selfie.findViewById(R.id.upload).isShown()); // nothing to upload yet
        selfie.findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(selfie).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names the file where the activity expects the photo.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64x48 RGB JPEG is written to that path so the activity finds a file when the result
        // arrives.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath())); // the camera's shot
        // A RESULT_OK result makes the upload button visible.
        shadowOf(selfie).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(selfie.findViewById(R.id.upload).isShown());
        selfie.findViewById(R.id.upload).performClick();
    }

    @Test
    public void selfieRefusedForASignedOutUserShowsTheServersMessage() throws Exception {
        // External storage is marked as mounted before the selfie screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        takePhotoAndUpload(start(SelfPhotoActivity.class));
        // With no token sent, the server's refusal message is shown as a toast.
        waitFor(() -> ShadowToast.showedToast("当前用户未登录或者没有进行的借款"));
    }

    @Test
    public void selfieAskedByTheLoanPageIsTakenAndUploaded() throws Exception {
        token = signIn(PHONE);
        // The ID card is uploaded first, which the photo status asserted at the end relies on.
        upload("/rest/cert/idcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loanTab();
        JsBridge.selfie(null, null, null); // the page's call through the bridge
        // The bridge call makes the loan tab start SelfPhotoActivity, and that intent is launched
        // here.
        SelfPhotoActivity selfie = Robolectric.buildActivity(SelfPhotoActivity.class, opened(main, SelfPhotoActivity.class)).setup().get();

        selfie.findViewById(R.id.photo_hint).performClick();
        Activity samples = follow(selfie);
        // The hint opens a screen listing six sample photos.
        assertEquals(6, ((RecyclerView) samples.findViewById(R.id.recycler)).getAdapter().getItemCount());

        takePhotoAndUpload(selfie);
        waitFor(() -> ShadowToast.showedToast("照片上传成功"));
        assertEquals("submitted", server.certStatus(PHONE, "photo")); // with the ID picture sent before
    }

    /** A loan page as the loan tab opens it. */
    static WebViewActivity page(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // The extras carry the link to load and the title, as the loan tab passes them.
        return Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("web_activity_link", link).putExtra("web_activity_title", "借款")).setup().get();
    }

    /** The page calls WeixinJSBridge.call(method, {}, fn): its prompt goes to the chrome client. */
    static void bridge(WebViewActivity page, String method) {
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The prompt result's receiver ignores what it is given.
        JsPromptResult result = new JsPromptResult(r -> { });
        // The bridge reads the method name from the prompt's message, with empty data and index 0.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), "{\"method\":\"" + method + "\",\"data\":{},\"index\":0}", "", result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(Activity page) {
        // Bridge answers are delivered by loading javascript: URLs, so the last loaded URL shows
        // the latest answer.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void repayPageOfTheLoanTabLoadsItsUrlAndAnswersTheBridge() throws Exception {
        String refId = approvedLoan();
        // Signing the approved loan turns the loan-tab button into 去 还 款, which opens the repay
        // page.
        call("/rest/loan/sign?refId=" + refId, "{}");
        final MainActivity main = loanTab();
        waitFor(() -> "去 还 款".equals(text(main, R.id.btnNewStep).getText().toString()));
        main.findViewById(R.id.btnNewStep).performClick();
        WebViewActivity page = (WebViewActivity) follow(main);
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The page URL is the server root with platform=android and a version, ending in the repay
        // fragment of the refId.
        assertTrue(lastUrl(page), lastUrl(page).matches("\\Q" + server.url() + "/?platform=android&version=\\E.*#/loan/repay/" + refId));
        assertEquals("com.evlemex.android.swhj.v2.7.8.micromessenger", web.getSettings().getUserAgentString());
        // Progress 100 makes the page load the script that defines WeixinJSBridge when it is
        // missing.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(lastUrl(page).startsWith("javascript:if(!window.WeixinJSBridge)"));

        // geoLocation answers the page's callback with the device's position
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge(page, "geoLocation");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The simulated fix is answered as a success callback that includes latitude 39.9.
        assertTrue(lastUrl(page), lastUrl(page).matches("javascript:WeixinJSBridge.callback\\(0, 0 ,\".*success.*39.9.*\"\\);"));

        // debitCard scans a card and hands its number to the page
        bridge(page, "debitCard");
        // debitCard starts card scanning, and the scan result is handed back as this activity's
        // result.
        Intent scan = opened(page, CardIOActivity.class);
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("6225880000000001", 0, 0, "", "", "")));
        // The callback carries the scanned card number.
        assertEquals("javascript:WeixinJSBridge.callback(0, 0 ,\"6225880000000001\");", lastUrl(page));

        bridge(page, "selfie");
        assertTrue(opened(page, SelfPhotoActivity.class) != null);
        bridge(page, "closeWindow");
        // closeWindow finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void geoLocationWithLocationSwitchedOffAnswersThePageCancelled() throws Exception {
        token = signIn(PHONE);
        WebViewActivity page = page(server.url() + "/?platform=android#/loan/repay/SWHJ1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        // With all three providers off, geoLocation answers with a cancel callback instead of
        // waiting for a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        bridge(page, "geoLocation");
        assertTrue(lastUrl(page), lastUrl(page).matches("javascript:WeixinJSBridge.callback\\(0, 0 ,\".*cancel.*\"\\);"));
    }

    @Test
    public void bridgeCallsAndPageAddressesThatLeaveTheLoanPage() throws Exception {
        token = signIn(PHONE);
        String link = server.url() + "/?platform=android#/loan/repay/SWHJ1";
        // Each entry pairs a bridge method with the class it should start, or with null when the
        // page only finishes.
        String[][] leaves = {{"reloadFirstTab", null}, {"goCert", AuthNecessaryActivity.class.getName()}, {"relogin", LoginActivity.class.getName()}};
        for (String[] call : leaves) {
            WebViewActivity page = page(link);
            bridge(page, call[0]);
            assertTrue(call[0], page.isFinishing());
            Intent next = shadowOf(page).getNextStartedActivity();
            // The message names the failing method. A missing intent counts as null.
            assertEquals(call[0], call[1], next == null ? null : next.getComponent().getClassName());
        }

        WebViewActivity page = page(link);
        WebView web = (WebView) page.findViewById(R.id.webView);
        // A profile address is taken over by the client (true is returned) and closes the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/#/user/profile"));
        assertTrue(page.isFinishing());

        // Sharing needs storage permission before the popup can appear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final WebViewActivity shared = page(link);
        bridge(shared, "share2weixin");
        waitFor(() -> shared.sharePopup != null && shared.sharePopup.isShowing());

        bridge(shared, "unregister");
        // unregister clears the stored cbtk token, so the getter falls back to its empty default.
        assertEquals("", PrefsUtils.getString(shared, "cbtk", ""));
        page = page(link);
        web = (WebView) page.findViewById(R.id.webView);
        // Finishing a load of the login address closes the page and starts LoginActivity.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "/#/user/login");
        assertTrue(page.isFinishing());
        assertEquals(LoginActivity.class.getName(), opened(page, LoginActivity.class).getComponent().getClassName());
    }

    @Test
    public void signingAnFqLoanAsksForItsOwnContractAndShowsTheServersRefusal() throws Exception {
        certified();
        String refId = fqLoan();
        // Started without extras, SignActivity signs the current loan, here the FQ one.
        final SignActivity sign = start(SignActivity.class);
        waitFor(() -> sign.loaded);
        CheckBox agree = (CheckBox) sign.findViewById(R.id.signCheckBox);
        agree.setChecked(false);
        sign.findViewById(R.id.btnCommit).performClick();
        // For an FQ loan the refusal toast and the contract title name the 小分期 contract, and
        // SIGNTYPE is FQ.
        assertEquals("请同意小分期合同", ShadowToast.getTextOfLatestToast());
        sign.findViewById(R.id.tvSign).performClick();
        Intent contract = shadowOf(sign).getNextStartedActivity();
        assertEquals("小分期合同", contract.getStringExtra("web_activity_title"));
        assertEquals("FQ", contract.getStringExtra("SIGNTYPE"));

        // The policy icon lists the late-fee rules inside and outside the 3-day grace period.
        sign.findViewById(R.id.imgPolicy).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals("[宽限期内(3天)  按日收取0.5%滞纳金, 宽限期外  按日收取1%滞纳金]",
                Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        call("/rest/loan/sign?refId=" + refId, "{}"); // signed meanwhile on another device
        agree.setChecked(true);
        sign.findViewById(R.id.btnCommit).performClick();
        // The server refuses the sign, and the screen shows its message and stays open.
        waitFor(() -> "该借款当前不能签约".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sign.isFinishing());
    }

    @Test
    public void loanRecordsComeInPagesOfTenAndPullingReloadsTheFirstPage() throws Exception {
        token = signIn(PHONE);
        for (int i = 0; i < 11; i++) {
            // Eleven loans are each applied for and cancelled at once, so the list holds eleven
            // records.
            call("/rest/loan/cancel?refId=" + refId(call("/rest/loan/apply", "{\"amount\":500,\"days\":7}")), "{}");
        }
        final LoanListActivity list = start(LoanListActivity.class);
        waitFor(() -> list.adapter != null);
        // The first page holds ten of them.
        assertEquals(10, list.adapter.getItemCount());
        list.onLoadMore(); // as the list's end scrolls into view
        // Loading more appends the eleventh.
        waitFor(() -> list.adapter.getItemCount() == 11);

        final String newest = refId(call("/rest/loan/apply", "{\"amount\":500,\"days\":7}"));
        // The pull listener is a private field of SwipeRefreshLayout, read by reflection so the
        // refresh can be fired without a gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(list.findViewById(R.id.srfLayout), "mListener");
        pull.onRefresh();
        // The refresh reloads the first page, and the newest loan comes first.
        waitFor(() -> newest.equals(list.records.get(0).getLoan().getRefId()));
        // The reload replaces the records, so the count is back to one page of ten.
        assertEquals(10, list.adapter.getItemCount());
    }
}
