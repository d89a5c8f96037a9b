/*
 * Robolectric tests of MainActivity's 认证 tab (tab 1). Each test builds a user's certifications
 * through signed-in calls to the server, opens the tab with authTab, and asserts each item's
 * status text and the screen that each tap starts. The status texts fill in only after the server
 * answers, so the tests poll for them with waitFor.
 */
package com.evlemex.android.swhj;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import library.activity.JdActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 认证 tab and what its items open. */
public class CertTabTest extends CertTestBase {

    @Test
    public void itemsShowTheServersStatusAndOpenTheirScreens() throws Exception {
        signedInWithInfo(PHONE);
        // Sends the contacts and the phone-operator steps 1 and 2. After these calls the test
        // expects phoneAuthTv to read 认证失败, txAuthTv 已认证 and jdAuthTv 前往提交.
        call("/rest/cert/contacts", "[{\"name\":\"李四\",\"phone\":\"13900000000\"}]");
        call("/rest/LKB/phone/1", "{\"phone\":\"" + PHONE + "\"}");
        call("/rest/LKB/phone/2", "{\"phone\":\"" + PHONE + "\",\"password\":\"abc\"}");
        final MainActivity main = authTab();
        waitFor(() -> text(main, R.id.phoneAuthTv).equals("认证失败"));
        assertEquals("已认证", text(main, R.id.txAuthTv));
        assertEquals("前往提交", text(main, R.id.jdAuthTv));

        // Each tap is checked by the class name of the intent it starts.
        assertEquals(PhoneAuthStepOneActivity.class.getName(), target(open(main, R.id.phoneAuthLayout)));
        assertEquals(FaceAuthActivity.class.getName(), target(open(main, R.id.identifyAuthLayout)));
        assertEquals(JdActivity.class.getName(), target(open(main, R.id.jdLayout)));
        assertEquals(PersonBindCardActivity.class.getName(), target(open(main, R.id.bankcardAuthLayout)));

        server.passDays(PHONE, 91); // past the certification's validity
        final MainActivity later = authTab();
        // A fresh tab asks the server again, and with 91 days passed the txAuthTv item reads 已过期.
        waitFor(() -> text(later, R.id.txAuthTv).equals("已过期"));
    }

    @Test
    public void tapsAskForSignInThenForPersonInfo() throws Exception {
        // While signed out, taps on the items start LoginActivity.
        MainActivity main = authTab();
        assertEquals(LoginActivity.class.getName(), target(open(main, R.id.jdLayout)));
        assertEquals(LoginActivity.class.getName(), target(open(main, R.id.identifyAuthLayout)));

        // Once signed in but without person info given, the xuexin item opens PersonInfoActivity
        // with the extra activity set to xuexin.
        token = signIn(PHONE);
        main = authTab();
        Intent info = open(main, R.id.xuexinLayout);
        assertEquals(PersonInfoActivity.class.getName(), target(info));
        assertEquals("xuexin", info.getStringExtra("activity"));
    }

    @Test
    public void coreItemsAreLockedWhileALoanIsReviewed() throws Exception {
        signedInWithInfo(PHONE);
        // Gives user info, runs operator steps 1, 4 and 2 (step 2 with the SMS code the server
        // last sent), uploads the ID card and selfie, binds a card, applies for a loan of 500 for
        // 7 days, then posts /rest/auth/necessary. This leaves a loan under review.
        call("/rest/user/info", "{\"workUnit\":\"某公司\",\"dwellAddress\":\"某街1号\",\"relativePhone\":\"13900000000\"}");
        call("/rest/LKB/phone/1", "{\"phone\":\"" + PHONE + "\"}");
        call("/rest/LKB/phone/4", "{\"phone\":\"" + PHONE + "\"}");
        call("/rest/LKB/phone/2", "{\"phone\":\"" + PHONE + "\",\"password\":\"123456\",\"smsCode\":\"" + server.lastCode(PHONE) + "\"}");
        for (String path : new String[]{"/rest/cert/idcard", "/rest/cert/selfie"}) {
            call(path, new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.jpg",
                    RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3})).build());
        }
        call("/rest/card/bind", "{\"bankName\":\"中国银行\",\"province\":\"北京\",\"city\":\"北京\",\"number\":\"4111111111111111\",\"reservePhone\":\"" + PHONE + "\"}");
        call("/rest/loan/apply", "{\"amount\":500,\"days\":7}");
        call("/rest/auth/necessary", "{}");

        final MainActivity main = authTab();
        waitFor(() -> text(main, R.id.identifyAuthTv).equals("已提交"));
        assertEquals("已认证", text(main, R.id.phoneAuthTv));
        tap(main.findViewById(R.id.phoneAuthLayout));
        // While the loan is reviewed, tapping a core item shows this dialog and starts no screen.
        assertEquals("借款审核中，不能修改认证信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        // The jd item still opens its screen during the review.
        assertEquals(JdActivity.class.getName(), target(open(main, R.id.jdLayout)));
    }
}
