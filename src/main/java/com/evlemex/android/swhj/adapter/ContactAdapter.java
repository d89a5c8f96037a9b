/*
 * Adapter for a sticky-header contact list: each row shows a contact's name and phone, and each
 * header shows the upper-case first letter of the name's pinyin. Rows with the same header id
 * share one header, so the list passed in should already be ordered by that pinyin.
 * getPositionForSection lets an index bar jump to the first row of a letter.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.ContactInfo;
import com.evlemex.android.swhj.utils.PinyinUtils;
import com.evlemex.android.swhj.view.StickyListHeadersListView;

import java.util.List;

/**
 * Contacts sorted by pinyin, grouped under their initial letter (# for other names).
 */
public class ContactAdapter extends BaseAdapter implements StickyListHeadersListView.StickyListHeadersAdapter {

    private final Context context;
    private List<ContactInfo> contacts;

    public ContactAdapter(Context context, List<ContactInfo> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    /**
     * Stores the new list reference without copying it, then redraws.
     */
    public void updateList(List<ContactInfo> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /** First position whose initial is the given letter, or -1. */
    public int getPositionForSection(char section) {
        // Linear scan that computes the pinyin of each row in turn; because letters are grouped,
        // the first match is where that letter's section begins.
        for (int i = 0; i < getCount(); i++) {
            if (getHeaderId(i) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getHeaderId(int position) {
        String pinyin = PinyinUtils.getPinyin(contacts.get(position).getName());
        // A null or empty pinyin, or a first character outside A–Z after upper-casing, becomes
        // '#'; for example "zhang" gives 'Z' (90) and a leading digit gives '#' (35).
        char c = pinyin == null || pinyin.isEmpty() ? '#' : Character.toUpperCase(pinyin.charAt(0));
        return c >= 'A' && c <= 'Z' ? c : '#';
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : row(14, Color.parseColor("#f2f2f2"));
        // The header id is a char code, so casting it back gives the letter to show.
        view.setText(String.valueOf((char) getHeaderId(position)));
        return view;
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : row(16, Color.WHITE);
        ContactInfo contact = contacts.get(position);
        // A null phone shows only the name; otherwise the name and phone are separated by two
        // spaces.
        view.setText(contact.getPhone() == null ? contact.getName() : contact.getName() + "  " + contact.getPhone());
        return view;
    }

    private TextView row(int textSize, int background) {
        TextView view = new TextView(context);
        // Converts 10dp to pixels; the left padding is 1.5 times that, for example 30px becomes
        // 45px on a 3x screen.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        view.setPadding(pad * 3 / 2, pad, pad, pad);
        view.setTextSize(textSize);
        view.setTextColor(Color.parseColor("#333333"));
        view.setBackgroundColor(background);
        return view;
    }
}
