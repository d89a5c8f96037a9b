/*
 * Shows the device's contacts sorted by pinyin in a list with sticky section headers, a letter
 * sidebar for jumping to a section, and a filter box. initViews finds the views, initData reads
 * and sorts the contacts and builds the adapter, and bindData wires the listeners. bindData uses
 * the adapter, so initData must run before it. Typing re-filters the full list through
 * matchesQuery on every change. Tapping a contact returns its name and phone to the caller and
 * closes the screen.
 */
package com.evlemex.android.swhj;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evlemex.android.swhj.adapter.ContactAdapter;
import com.evlemex.android.swhj.dto.ContactInfo;
import com.evlemex.android.swhj.utils.ContactReader;
import com.evlemex.android.swhj.utils.PinyinComparator;
import com.evlemex.android.swhj.utils.PinyinUtils;
import com.evlemex.android.swhj.view.ClearEditText;
import com.evlemex.android.swhj.view.SideBar;
import com.evlemex.android.swhj.view.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsActivity extends UmengActivity implements StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

    private ClearEditText filterEdit;
    private StickyListHeadersListView listView;
    private SideBar sideBar;
    private ContactAdapter adapter;
    private Toolbar toolbar;
    private TextView title;
    /**
     * The full list, read once and sorted in initData. An empty query hands this same list, not a
     * copy, to the adapter.
     */
    private List<ContactInfo> contacts;
    private PinyinComparator comparator;
    /**
     * Always true here; it gates the header fade in onStickyHeaderOffsetChanged.
     */
    private boolean fadeHeaders = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.layout_contacts);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.title);
        listView = (StickyListHeadersListView) findViewById(R.id.country_lvcountry);
        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
    }

    /**
     * 搜索时对联系人进行过滤
     */
    private void filterContacts(String filterString) {
        // With an empty query the whole contact list is passed on. Otherwise a new list holds only
        // the contacts that matchesQuery accepts.
        List<ContactInfo> filterDateList = new ArrayList<ContactInfo>();
        if (TextUtils.isEmpty(filterString)) {
            filterDateList = contacts;
        } else {
            filterDateList.clear();
            for (ContactInfo contact : contacts) {
                if(matchesQuery(contact.getName(),filterString)){
                    filterDateList.add(contact);
                }
            }
        }
        // Sorting with the same comparator keeps the matches in the order the section headers and
        // sidebar expect.
        Collections.sort(filterDateList, comparator);
        adapter.updateList(filterDateList);
    }

    @Override
    void initData() {
        contacts = new ContactReader().readContacts(this);
        comparator = new PinyinComparator();
        Collections.sort(contacts, comparator);
        adapter = new ContactAdapter(this, contacts);
    }

    /**
     * Takes each query character in turn. A character found anywhere in the raw name passes
     * without using anything up. Otherwise it must appear in the rest of the pinyin, which is then
     * cut after that point, so later pinyin letters must come after earlier ones. The result is
     * true only when the last character passes, so an empty query returns false. For example, if
     * getPinyin gave "zhangsan", the query "zs" matches: 'z' is found at 0, leaving "hangsan", and
     * 's' is found there. The query "sz" fails, because after 's' only "an" is left.
     */
    private boolean matchesQuery(String name, String query) {
        String restContactDisplayName = PinyinUtils.getPinyin(name);
        for (int i = 0; i < query.length(); i++) {
            String subString = query.substring(i, i + 1);
            if(name.contains(subString)) {
                if(i == query.length() - 1) {
                    return true;
                }
            } else if(restContactDisplayName.contains(subString)) {
                restContactDisplayName = restContactDisplayName.substring(restContactDisplayName.indexOf(subString) + 1, restContactDisplayName.length());
                if(i == query.length() - 1) {
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    void bindData() {
        toolbar.setTitle("");
        title.setText("联系人");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.TouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // -1 means no contact falls under that letter, so the list stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView.setOnStickyHeaderChangedListener(this);
        listView.setOnStickyHeaderOffsetChangedListener(this);
        listView.setAdapter(adapter);
        // a tapped contact goes back to the screen that asked for one
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the item from the adapter, so a filtered list still maps the tap to the
                // right contact.
                ContactInfo contact = (ContactInfo) parent.getItemAtPosition(position);
                setResult(RESULT_OK, new Intent().putExtra("name", contact.getName()).putExtra("phone", contact.getPhone()));
                finish();
            }
        });

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a full scan of the contacts on every keystroke.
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // Restores full opacity when a new header becomes sticky, undoing any fade left on it.
        header.setAlpha(1);
    }

    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        if (fadeHeaders && Build.VERSION.SDK_INT >= 11) {
            // The alpha falls as the header is pushed. For example, an offset of 30 on a 60-pixel
            // header gives 1 - 0.5 = 0.5. View.setAlpha needs API 11.
            header.setAlpha(1.0f - (offset / (float) header.getMeasuredHeight()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A tap on home is consumed here. Other items go to the base class.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
