/*
 * List adapter that shows each invited friend as one centred grey TextView built from that
 * friend's map. The row text joins the map's values with four spaces, so the map the caller
 * supplies decides which values appear and in what order.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of invited friends who have borrowed; each row shows the values of one friend's map.
 */
public class FriendListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Map<String, String>> friends;

    public FriendListAdapter(Context context, ArrayList<Map<String, String>> friends) {
        this.context = context;
        this.friends = friends;
    }

    @Override
    public int getCount() {
        // The list must be non-null when the adapter is used.
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 12, 0, 12);
            view.setTextColor(Color.parseColor("#666666"));
        }
        StringBuilder text = new StringBuilder();
        for (Object value : friends.get(position).values()) {
            // The separator goes only before the second and later values; for example values "A"
            // and "500" give "A    500".
            text.append(text.length() > 0 ? "    " : "").append(value);
        }
        view.setText(text);
        return view;
    }
}
