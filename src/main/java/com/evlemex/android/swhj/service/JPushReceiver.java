/*
 * Handles three push broadcast actions and ignores any others. A registration broadcast only
 * stores the id. A custom message or a shown notification becomes a Message row in the local
 * database, with its title and text read from the extras that fit its kind. After the insert the
 * unread flag is set and an event is posted on the default EventBus.
 */
package com.evlemex.android.swhj.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlemex.android.swhj.db.EvleMexDbManager;
import com.evlemex.android.swhj.dto.Message;
import com.evlemex.android.swhj.event.MessageEvent;
import com.evlemex.android.swhj.utils.PrefsUtils;

import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;

/**
 * JPush's broadcasts: keeps the registration id under "reg_id", and saves a pushed message or
 * notification for the user, marks it unread and tells MainActivity ("message_arrived").
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
            PrefsUtils.putString(context, "reg_id", intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
                || JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            // Notifications carry their title and text in different extras from custom messages,
            // so this flag picks the keys. A missing extra leaves that field null.
            boolean notification = JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action);
            Message message = new Message();
            message.setTitle(intent.getStringExtra(notification ? JPushInterface.EXTRA_NOTIFICATION_TITLE : JPushInterface.EXTRA_TITLE));
            message.setDesc(intent.getStringExtra(notification ? JPushInterface.EXTRA_ALERT : JPushInterface.EXTRA_MESSAGE));
            message.setStatus(0);
            // The time is when the broadcast arrived, as a millisecond string, the same format the
            // welcome message uses.
            message.setTime(System.currentTimeMillis() + "");
            // The message is filed under whoever is signed in now, or under an empty string when
            // no username is saved.
            message.setUsername(PrefsUtils.getString(context, "username", ""));
            message.setCode("");
            message.setUrl("");
            // A new manager is opened for each broadcast and closed straight after the single
            // insert.
            EvleMexDbManager dbManager = new EvleMexDbManager(context);
            dbManager.insert(message);
            dbManager.closeDB();
            PrefsUtils.putBoolean(context, "is_unread_message", true);
            // Posted last, after the insert and the flag, so a subscriber that reads the database
            // or the flag on this event sees the new state.
            EventBus.getDefault().post(new MessageEvent.Builder("message_arrived").build());
        }
    }
}
