package com.evlemex.android.swhj;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evlemex.android.swhj.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading messages and promotions, and the contact panel beside them (jobs.md 26). */
public class MessagesTest extends JobTestBase {

    @Test
    public void messageIconOpensTheWelcomeMessageAndPromotionsAndClearsTheUnreadDot() throws Exception {
        signIn("13800138000");
        MainActivity main = start(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_message));
        assertFalse(PrefsUtils.getBoolean(main, "is_unread_message", true));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), open.getComponent().getClassName());

        final Activity messages = start(MessageListActivity.class, open);
        waitFor(() -> texts(messages.getWindow().getDecorView()).contains("最新活动"));
        List<String> shown = texts(messages.getWindow().getDecorView());
        assertTrue(shown.contains("邀请好友得优惠券"));
        assertTrue(shown.contains(messages.getString(R.string.welcome_message_title)));

        messages.findViewById(R.id.message_contact_hotline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        messages.findViewById(R.id.hotline).performClick();
        assertEquals("tel:01234567890", shadowOf(messages).getNextStartedActivity().getData().toString());
        messages.findViewById(R.id.weiXinId).performClick();
        assertEquals("example_wechat_id", ((ClipboardManager) messages.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        shadowOf(messages.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        messages.findViewById(R.id.barcode).performClick();
        assertEquals(messages.getString(R.string.save_to_phone_success), ShadowToast.getTextOfLatestToast());
    }
}
