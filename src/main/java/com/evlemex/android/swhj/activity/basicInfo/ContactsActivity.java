/*
 * Lists the phone's contacts, sorted by ContactComparator, in a list with sticky section headers.
 * A letter side bar jumps to a section, and a filter box narrows the list by name or pinyin.
 * loadContacts must run before setupViews because setupViews attaches the adapter that
 * loadContacts creates. Each filter change re-sorts a subset of the full list and hands it to the
 * same adapter.
 */
package com.evlemex.android.swhj.activity.basicInfo;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.evlemex.android.swhj.R;
import com.evlemex.android.swhj.adapter.ContactsAdapter;
import com.evlemex.android.swhj.base.BaseActivity;
import com.evlemex.android.swhj.dto.ContactInfo;
import com.evlemex.android.swhj.utils.ContactComparator;
import com.evlemex.android.swhj.utils.ContactLoader;
import com.evlemex.android.swhj.utils.PinyinUtils;
import com.evlemex.android.swhj.view.ClearEditText;
import com.evlemex.android.swhj.view.SideBar;
import com.evlemex.android.swhj.view.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsActivity extends BaseActivity implements StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    private SideBar sideBar;
    private StickyListHeadersListView contactsListView;

    private List<ContactInfo> contacts;

    private ContactsAdapter contactsAdapter;

    private ClearEditText filterEdit;

    private ContactComparator comparator;

    private Toolbar toolbar;
    private TextView titleTv;
    private TextView overlayText;

    /**
     * Never changed in the code shown, so header fading is always on.
     */
    private boolean fadeHeaders = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_contacts);

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        toolbar = (Toolbar) findViewById(R.id.id_appBar);
        titleTv = (TextView) findViewById(R.id.title);
        contactsListView = (StickyListHeadersListView) findViewById(R.id.country_lvcountry);
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);

        loadContacts();
        setupViews();
    }

    /**
     * An empty filter reuses the full contacts list itself and drops the list allocated above. A
     * non-empty filter builds a new list of matches from the full list, so earlier filtering never
     * narrows the next search.
     */
    private void filterContacts(String filter) {
        List<ContactInfo> current = new ArrayList<ContactInfo>();

        if (TextUtils.isEmpty(filter)) {
            current = contacts;
        } else {
            current.clear();
            for (ContactInfo contact : contacts) {
                if (matchesFilter(contact.getName(), filter)) {
                    current.add(contact);
                }
            }
        }

        Collections.sort(current, comparator);
        contactsAdapter.setData(current);
    }

    /**
     * Loads and sorts once; the adapter starts out showing the full sorted list.
     */
    void loadContacts() {
        contacts = new ContactLoader().load(this);
        comparator = new ContactComparator();
        Collections.sort(contacts, comparator);

        contactsAdapter = new ContactsAdapter(this, contacts);
    }

    /**
     * Each filter character is first looked for in the raw name, which consumes nothing. Otherwise
     * it is searched in the remaining pinyin, and everything up to and including the first hit is
     * dropped, so pinyin letters must appear in order. If toPinyin gave "zhangsan", "zs" matches
     * ('z' leaves "hangsan", then 's' is found), while "sz" fails ('s' leaves "an"). It returns
     * true only on reaching the last character, so an empty filter yields false.
     */
    private boolean matchesFilter(String value, String filter) {
        //逐字匹配：先在原名中查找，否则按顺序在拼音中查找
        String valuePinyin = PinyinUtils.toPinyin(value);
        for (int i = 0; i < filter.length(); i++) {
            String pinyin = filter.substring(i, i + 1);
            if (value.contains(pinyin)) {
                if (i == filter.length() - 1) {
                    return true;
                }
            } else if (valuePinyin.contains(pinyin)) {
                int position = valuePinyin.indexOf(pinyin);
                valuePinyin = valuePinyin.substring(position + 1, valuePinyin.length());
                if (i == filter.length() - 1) {
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    void setupViews() {
        toolbar.setTitle("");
        titleTv.setText("联系人");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = contactsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactsListView.setSelection(position);
                }
            }
        });

        contactsListView.setOnStickyHeaderChangedListener(this);
        contactsListView.setOnStickyHeaderOffsetChangedListener(this);
        contactsListView.setAdapter(contactsAdapter);

        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters again on every keystroke, including deletions back to empty, which
                // restores the full list.
                filterContacts(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // A header that has just become sticky is reset to full opacity, because the offset fading
        // below may have left it partly transparent.
        header.setAlpha(1);
    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (fadeHeaders && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Alpha is 1 minus the offset divided by the header height: an offset of 10 on a
            // 40-pixel header gives 0.75, and 0 gives 1. setAlpha needs API level 11, hence the
            // Honeycomb check.
            header.setAlpha(1 - (offset / (float) header.getMeasuredHeight()));
        }
    }
}
