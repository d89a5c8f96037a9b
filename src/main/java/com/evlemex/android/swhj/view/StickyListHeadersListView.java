/*
 * Wraps a plain ListView in a frame and lays one extra header view over its top. Sections are runs
 * of consecutive positions with equal header ids. setAdapter wraps the caller's
 * StickyListHeadersAdapter so each row is a vertical LinearLayout with the section header above
 * the item view, but only when the row begins a section. On every scroll, updateHeader takes the
 * header of the first visible row and rebinds or swaps the pinned view when the section id
 * changes. It then slides the header up by its overlap with the next section's first row.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView with section headers: each section's first row shows its header, and the header of
 * the topmost section stays pinned at the top until the next one pushes it away.
 */
public class StickyListHeadersListView extends FrameLayout {

    public interface OnStickyHeaderChangedListener {
        void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId);
    }

    public interface OnStickyHeaderOffsetChangedListener {
        void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset);
    }

    /** Adapter of the rows plus their section headers. */
    public interface StickyListHeadersAdapter extends ListAdapter {
        View getHeaderView(int position, View convertView, ViewGroup parent);

        long getHeaderId(int position);
    }

    private final ListView list;
    private StickyListHeadersAdapter adapter;
    private View header;
    /**
     * A null value makes the next updateHeader rebind the pinned header even when the id would
     * match.
     */
    private Long headerId;
    /**
     * Last offset reported, so the offset listener hears only changes.
     */
    private int headerOffset;
    private OnStickyHeaderChangedListener headerChangedListener;
    private OnStickyHeaderOffsetChangedListener offsetChangedListener;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        // Added first, so the pinned header, added later, draws above the list.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll reruns the pinned-header logic.
                updateHeader();
            }
        });
    }

    public void setOnStickyHeaderChangedListener(OnStickyHeaderChangedListener listener) {
        headerChangedListener = listener;
    }

    public void setOnStickyHeaderOffsetChangedListener(OnStickyHeaderOffsetChangedListener listener) {
        offsetChangedListener = listener;
    }

    public void setSelection(int position) {
        list.setSelection(position);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setAdapter(final StickyListHeadersAdapter adapter) {
        this.adapter = adapter;
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            // Observers go to the caller's adapter, so its notifyDataSetChanged refreshes this
            // list.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is the section header (first row of a section only) above the item.
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.VERTICAL);
                }
                // A recycled row with two children had a header, and its last child is the item
                // view; both are passed back to the caller for reuse.
                View oldHeader = row.getChildCount() == 2 ? row.getChildAt(0) : null;
                View oldItem = row.getChildCount() > 0 ? row.getChildAt(row.getChildCount() - 1) : null;
                row.removeAllViews();
                // For example, header ids 1, 1, 2 put a header on positions 0 and 2 only.
                if (isSectionStart(position)) {
                    row.addView(adapter.getHeaderView(position, oldHeader, row));
                }
                row.addView(adapter.getView(position, oldItem, row));
                return row;
            }
        });
        // Forgets the pinned section so updateHeader binds it fresh from the new adapter.
        headerId = null;
        updateHeader();
    }

    private boolean isSectionStart(int position) {
        // Position 0 always starts a section; any other position starts one where its header id
        // differs from the row before.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private void updateHeader() {
        // With nothing to pin, an existing header is hidden rather than removed, so it can be
        // reused later.
        if (adapter == null || adapter.getCount() == 0 || list.getChildCount() == 0) {
            if (header != null) {
                header.setVisibility(GONE);
            }
            return;
        }
        int first = list.getFirstVisiblePosition();
        long id = adapter.getHeaderId(first);
        if (headerId == null || headerId != id) {
            // The current pinned view is offered for reuse; if the adapter returns that same view,
            // it stays in place and only its content changes.
            View newHeader = adapter.getHeaderView(first, header, this);
            if (newHeader != header) {
                if (header != null) {
                    removeView(header);
                }
                header = newHeader;
                // Added after the list so it covers the list's top; being clickable, it keeps taps
                // from reaching the rows beneath it.
                addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                header.setClickable(true);
            }
            headerId = id;
            if (headerChangedListener != null) {
                headerChangedListener.onStickyHeaderChanged(this, header, first, id);
            }
        }
        header.setVisibility(VISIBLE);
        // The next section's first row pushes the pinned header up.
        int offset = 0;
        // Height from the header's last measure pass.
        int height = header.getMeasuredHeight();
        // Searches the visible rows below the first for the first one that starts a section, since
        // only that row can push the pinned header.
        for (int i = 1; i < list.getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isSectionStart(position)) {
                int top = list.getChildAt(i).getTop();
                // With a header 60 px tall and the next section's row top at 40 px, the offset is
                // 20, so the header moves up 20 px and its bottom meets that row.
                if (top < height) {
                    offset = height - top;
                }
                break;
            }
        }
        header.setTranslationY(-offset);
        if (offset != headerOffset) {
            headerOffset = offset;
            if (offsetChangedListener != null) {
                offsetChangedListener.onStickyHeaderOffsetChanged(this, header, offset);
            }
        }
    }
}
