/*
 * Robolectric tests for the message list reached from the main screen's message icon. They cover
 * its welcome message and promotions, its contact panel, the promotion page links, and the push
 * broadcasts that save messages and light the unread icon. The unread state lives in two places
 * that outlast a single screen: the "is_unread_message" preference and the static
 * AppConfig.hasNewPromotion flag. Tests that check the icon set one or both of these before
 * starting MainActivity. The static helpers messageIcon and promotions wrap the steps that several
 * tests repeat.
 */
package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.evlemex.android.swhj.dto.Message;
import com.evlemex.android.swhj.fragment.MessagePictureFragment;
import com.evlemex.android.swhj.utils.AppConfig;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading messages and promotions, and the contact panel beside them. */
public class MessagesTest extends JobTestBase {

    @Test
    public void messageIconOpensTheWelcomeMessageAndPromotionsAndClearsTheUnreadDot() throws Exception {
        signIn("13800138000");
        MainActivity main = start(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_message));
        // The default passed here is true, so this passes only if the click has already stored
        // false under the key; if the key were missing the read would give true.
        assertFalse(PrefsUtils.getBoolean(main, "is_unread_message", true));
        // getNextStartedActivity hands over the intent the click queued, and it is reused to start
        // the list so whatever extras the menu put on it reach the screen.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());

        final Activity messages = start(MessageListActivity.class, open);
        // The list is filled from the server asynchronously, so the wait polls until the "最新活动"
        // tab label appears before any other text is read.
        waitFor(() -> texts(messages.getWindow().getDecorView()).contains("最新活动"));
        List<String> shown = texts(messages.getWindow().getDecorView());
        assertTrue(shown.contains("邀请好友得优惠券"));
        assertTrue(shown.contains(messages.getString(R.string.welcome_message_title)));

        messages.findViewById(R.id.message_contact_hotline).performClick();
        // Runs whatever the contact-panel click posted to the main looper, so the hotline, WeChat
        // and barcode views can be clicked next.
        shadowOf(Looper.getMainLooper()).idle();
        messages.findViewById(R.id.hotline).performClick();
        // The hotline click starts an activity whose data is a tel: URI holding the number.
        assertEquals("tel:01234567890", shadowOf(messages).getNextStartedActivity().getData().toString());
        messages.findViewById(R.id.weiXinId).performClick();
        // The WeChat id row copies its text to the system clipboard instead of starting anything.
        assertEquals("example_wechat_id", ((ClipboardManager) messages.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Storage permission is granted before the barcode click, so the save runs with write
        // access and the success toast is the one expected.
        shadowOf(messages.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        messages.findViewById(R.id.barcode).performClick();
        assertEquals(messages.getString(R.string.save_to_phone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promotionsArrivingAfterHomeWasPressedShowOnReturn() throws Exception {
        signIn("13800138000");
        ActivityController<MessageListActivity> controller;
        // the server answers once the screen has been left
        synchronized (server) {
            controller = Robolectric.buildActivity(MessageListActivity.class).setup();
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        final MessageListActivity messages = controller.get();
        // A non-empty fragment list shows the delayed reply was applied while the screen was
        // stopped.
        waitFor(() -> !messages.getSupportFragmentManager().getFragments().isEmpty());
        controller.start().resume();
        // After start and resume, idling the main looper lets the restored fragments draw before
        // the text check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(messages.getWindow().getDecorView()).contains("最新活动"));
    }

    /** The drawable the message icon of MainActivity's menu shows. */
    static int messageIcon(MainActivity main) {
        // Idling first lets any pending menu rebuild finish, so the icon read is current;
        // getCreatedFromResId gives the drawable resource id the icon was loaded from.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.toolbar.getMenu().findItem(R.id.action_message).getIcon()).getCreatedFromResId();
    }

    /** MessageListActivity opened from the message icon, on its 最新活动 tab. */
    static MessageListActivity promotions(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_message);
        final MessageListActivity messages = start(MessageListActivity.class, shadowOf(main).getNextStartedActivity());
        // The tab switch is only clicked once the tab labels exist, and the idle that follows lets
        // the switch take effect before the screen is returned.
        waitFor(() -> texts(messages.getWindow().getDecorView()).contains("最新活动"));
        messages.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    @Test
    public void seeingThePromotionsClearsTheNewPromotionDot() throws Exception {
        // The flag is static, so it is cleared first; the wait below then proves that starting
        // MainActivity is what sets it.
        AppConfig.hasNewPromotion = false;
        signIn("13800138000");
        MainActivity main = start(MainActivity.class);
        waitFor(() -> AppConfig.hasNewPromotion);
        assertEquals(R.drawable.icon_tongzhi_news, messageIcon(main));
        promotions(main);
        // Forces the toolbar menu to be rebuilt so the icon reflects the flag after the promotions
        // were seen.
        main.invalidateOptionsMenu();
        assertEquals(R.drawable.icon_tongzhi_nonews, messageIcon(main));
    }

    @Test
    public void aPromotionOpensItsPageOnTheServer() throws Exception {
        signIn("13800138000");
        MessageListActivity messages = promotions(start(MainActivity.class));
        // The promotion pages are children of the first top-level fragment; only a
        // MessagePictureFragment's root view is a ListView, and its first row is clicked with no
        // row view.
        for (Fragment page : messages.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (page instanceof MessagePictureFragment) {
                ((ListView) page.getView()).performItemClick(null, 0, 0);
            }
        }
        String link = shadowOf(messages).getNextStartedActivity().getStringExtra("web_activity_link");
        // The link is passed as the failure message; it must start at the test server's address
        // with the platform query and end with the invite route.
        assertTrue(link, link.startsWith(server.url() + "/?platform=android&"));
        assertTrue(link, link.endsWith("#/spread/invite"));
    }

    @Test
    public void aPushedMessageIsSavedAndLightsTheUnreadDot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn("13800138000");
        // Unread is cleared and a lastPromotion value of Long.MAX_VALUE is stored under the
        // phone-prefixed key; together with the cleared flag this gives the no-news icon checked
        // next.
        PrefsUtils.putBoolean(app, "is_unread_message", false);
        PrefsUtils.putLong(app, "13800138000lastPromotion", Long.MAX_VALUE);
        AppConfig.hasNewPromotion = false;
        MainActivity main = start(MainActivity.class);
        assertEquals(R.drawable.icon_tongzhi_nonews, messageIcon(main));

        // One custom message and one notification are broadcast, each with its own title and body
        // extras, so both receiver paths are exercised.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_TITLE, "还款提醒").putExtra(JPushInterface.EXTRA_MESSAGE, "您的借款明天到期"));
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "审核通过").putExtra(JPushInterface.EXTRA_ALERT, "请尽快签约"));
        assertEquals(R.drawable.icon_tongzhi_news, messageIcon(main));
        assertTrue(PrefsUtils.getBoolean(app, "is_unread_message", false));
        List<Message> saved = AppUtils.getSavedMessages(app, "13800138000");
        // The saved list puts the most recent first: the notification sent second is at index 0
        // and the custom message at index 1.
        assertEquals("审核通过", saved.get(0).getTitle());
        assertEquals("请尽快签约", saved.get(0).getDesc());
        assertEquals("您的借款明天到期", saved.get(1).getDesc());
    }

    @Test
    public void theRegistrationIdJPushHandsOverIsKept() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "1a0018970a"));
        // The broadcast is handled on the main looper, so it is idled before the stored "reg_id"
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1a0018970a", PrefsUtils.getString(app, "reg_id", ""));
    }
}
