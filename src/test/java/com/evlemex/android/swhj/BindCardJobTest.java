/*
 * Robolectric tests of PersonBindCardActivity, opened from the 认证 tab or started directly with a
 * pageForm extra of tab1 or tab2. withCard binds CARD for user P through /rest/card/bind. bindCard
 * starts the screen and waits until its phone field and AppConfig.bankNames are filled.
 * pickGuangzhou picks a city through two list dialogs. The tests check how a typed card is
 * formatted and submitted, how bad fields are refused, and the confirm and replace flows,
 * asserting toasts, dialogs and the server's cert status.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.evlemex.android.swhj.utils.AppConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.evlemex.android.swhj.PersonInfoJobTest.basics;
import static com.evlemex.android.swhj.PersonInfoJobTest.opened;
import static com.evlemex.android.swhj.PersonInfoJobTest.pickFirst;
import static com.evlemex.android.swhj.PersonInfoJobTest.tap;
import static com.evlemex.android.swhj.ProfileJobTest.text;
import static com.evlemex.android.swhj.ProfileJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Bind a bank card: PersonBindCardActivity. */
public class BindCardJobTest extends JobTestBase {

    /**
     * P is both the sign-in phone and the card's reserve phone. OTHER is the second number, typed
     * in to replace CARD.
     */
    static final String P = "13800138000", CARD = "6222020200112345679", OTHER = "6217001234567890122";

    String withCard() throws Exception {
        String token = basics(this, P);
        // Binds CARD through the server's own endpoint with the token basics gave, so the screen
        // finds a card on file.
        postAs(token, "/rest/card/bind", "{\"bankName\":\"招商银行\",\"province\":\"广东\",\"city\":\"深圳\",\"number\":\""
                + CARD + "\",\"reservePhone\":\"" + P + "\"}");
        return token;
    }

    static Activity bindCard(String pageForm) throws Exception {
        final Activity bind = start(PersonBindCardActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonBindCardActivity.class)
                .putExtra("pageForm", pageForm));
        // The tests pick and type only after both hold: the phone field is prefilled and the bank
        // names are loaded.
        waitFor(() -> text(bind, R.id.phoneEdt).length() > 0 && AppConfig.bankNames != null);
        return bind;
    }

    static void pickGuangzhou(Activity bind) {
        bind.findViewById(R.id.openCity).performClick();
        // The first list picks the province and the second picks its city. With these positions,
        // authTabBindsATypedCard expects the city field to read 广东-广州.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(18);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void authTabBindsATypedCard() throws Exception {
        basics(this, P);
        Activity main = PersonInfoJobTest.authTab();
        tap(main.findViewById(R.id.bankcardAuthLayout));
        final Activity bind = opened(main);
        // The 认证 tab opens the screen with pageForm tab2.
        assertEquals("tab2", bind.getIntent().getStringExtra("pageForm"));
        waitFor(() -> text(bind, R.id.phoneEdt).equals(P) && AppConfig.bankNames != null);
        pickFirst(bind, R.id.openBank);
        pickGuangzhou(bind);
        assertEquals("广东-广州", text(bind, R.id.city));
        type(bind, R.id.cardEdt, CARD);
        // The typed digits are shown in groups of four separated by spaces.
        assertEquals("6222 0202 0011 2345 679", text(bind, R.id.cardEdt));
        bind.findViewById(R.id.btnCommit).performClick();
        waitFor(bind::isFinishing);
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        // After the submit, the server records the debitcard certification as authed.
        assertEquals("authed", server.certStatus(P, "debitcard"));
    }

    @Test
    public void wrongOrMissingValuesAreRefused() throws Exception {
        basics(this, P);
        Activity bind = bindCard("tab2");
        // 12345 is refused as a phone number, and phoneError becomes visible.
        type(bind, R.id.phoneEdt, "12345");
        bind.findViewById(R.id.btnCommit).performClick();
        assertEquals(View.VISIBLE, bind.findViewById(R.id.phoneError).getVisibility());
        type(bind, R.id.phoneEdt, P);
        // This number differs from CARD only in its last digit. It is refused, and cardError
        // becomes visible.
        type(bind, R.id.cardEdt, "6222020200112345678");
        bind.findViewById(R.id.btnCommit).performClick();
        assertEquals(View.VISIBLE, bind.findViewById(R.id.cardError).getVisibility());
        // With a valid phone and card but no bank or city picked, the submit gives the
        // unfilled-fields toast.
        type(bind, R.id.cardEdt, CARD);
        bind.findViewById(R.id.btnCommit).performClick();
        assertEquals("您有信息未填写", ShadowToast.getTextOfLatestToast());

    }

    @Test
    public void payoutModeConfirmsTheCardOnFileAndAConfirmedCardIsReplacedOnlyWhenAgreed() throws Exception {
        withCard();
        // In tab1 mode with a card already bound, the field shows that card, and submitting
        // confirms it.
        final Activity bind = bindCard("tab1");
        assertEquals(CARD, text(bind, R.id.cardEdt));
        bind.findViewById(R.id.btnCommit).performClick();
        waitFor(bind::isFinishing);
        assertEquals("确认成功", ShadowToast.getTextOfLatestToast());

        // In tab2 mode the bound card's bank is prefilled. Typing another number and submitting
        // first asks whether to unbind and replace the card, and agreeing submits the new one.
        final Activity replace = bindCard("tab2");
        assertEquals("招商银行", text(replace, R.id.bankName));
        type(replace, R.id.cardEdt, OTHER);
        replace.findViewById(R.id.btnCommit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前已有绑定的银行卡,是否解绑并替换当前银行卡", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(replace::isFinishing);
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
    }
}
