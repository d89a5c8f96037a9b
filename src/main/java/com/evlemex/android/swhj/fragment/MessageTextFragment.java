/*
 * Shows the signed-in user's saved messages as a plain two-line list, read once each time the view
 * is created. When nothing is stored, a single generated welcome message is shown instead. Each
 * message becomes a title/desc row for a SimpleAdapter, and the click listener looks the message
 * up by the same position in the same list, so rows and messages must stay in step. Tapping a
 * message with a non-empty url opens it in WebViewActivity; other taps do nothing.
 */
package com.evlemex.android.swhj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.WebViewActivity;
import com.evlemex.android.swhj.dto.Message;
import com.evlemex.android.swhj.utils.AppUtils;
import com.evlemex.android.swhj.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统消息: the user's saved messages; one with a url opens it.
 */
public class MessageTextFragment extends Fragment {

    /** The welcome message shown while the user has none saved. */
    public Message createDefaultMessage(Context context, String username) {
        // Built fresh on each call, with the current time as a millisecond string and an empty
        // url, so tapping the welcome row opens nothing.
        Message message = new Message();
        message.setTitle(context.getString(R.string.welcome_message_title));
        message.setDesc(context.getString(R.string.welcome_message_desc));
        message.setStatus(0);
        message.setTime(System.currentTimeMillis() + "");
        message.setUsername(username);
        message.setCode("need_alert_dialog");
        message.setUrl("");
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty string stands in when no username is stored, and the saved messages are fetched
        // with that value.
        String username = PrefsUtils.getString(getActivity(), "username", "");
        List<Message> saved = AppUtils.getSavedMessages(getActivity(), username);
        // A null result is treated like an empty list, so the user still sees the welcome message.
        final List<Message> messages = saved != null ? saved : new ArrayList<Message>();
        if (messages.size() == 0) {
            // The welcome message is only added to this in-memory list; nothing here writes it to
            // storage.
            messages.add(createDefaultMessage(getActivity(), username));
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Message message : messages) {
            // The keys must match the adapter's from array: title fills text1 and desc fills
            // text2.
            Map<String, String> row = new HashMap<>();
            row.put("title", message.getTitle());
            row.put("desc", message.getDesc());
            rows.add(row);
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "desc"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes messages directly, which holds because rows were built from
                // this list in the same order and the ListView has no header views.
                Message message = messages.get(position);
                if (!TextUtils.isEmpty(message.getUrl())) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("web_activity_link", message.getUrl());
                    intent.putExtra("web_activity_title", message.getTitle());
                    startActivity(intent);
                }
            }
        });
        return listView;
    }
}
