/*
 * A RecyclerView that wraps any adapter it is given in an inner adapter, which puts header views
 * before the wrapped items and footer views after them. The wrapper is built on the same
 * headerViews and footerViews lists this view holds, so later changes to those lists show up
 * without rebuilding it. The RecyclerView's own observer reaches the wrapped adapter because the
 * wrapper forwards observer registration to it. Headers and footers get fixed negative view types,
 * and each of those types builds its holder from the first view in its list.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class XCRecyclerView extends RecyclerView {


    /**
     * These lists are handed to the wrapper by reference, so adding a footer here changes what the
     * wrapper reports.
     */
    private ArrayList<View> headerViews = new ArrayList<>();
    private ArrayList<View> footerViews = new ArrayList<>();
    /**
     * The adapter last passed to setAdapter; dataObserver is registered on it, and it may be null.
     */
    private Adapter innerAdapter;

    /**
     * Assigned in setAdapter before dataObserver is registered, so it is set by the time any event
     * arrives.
     */
    private Adapter headerFooterAdapter;

    /**
     * Passes each event from the wrapped adapter to the wrapper with the same positions, not
     * shifted by the header count. With one header, an insert at inner position 0 is reported as
     * position 0.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            headerFooterAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            headerFooterAdapter.notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            headerFooterAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            headerFooterAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }
    };

    public XCRecyclerView(Context context) {
        this(context,null);
    }

    public XCRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XCRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    private void initView(Context context) {

    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detaches the relay from the previous adapter so it stops forwarding that adapter's
        // events.
        if (innerAdapter != null) {
            innerAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        this.innerAdapter = adapter;
        // A new wrapper is built on every call; a null adapter gives a wrapper with only header
        // and footer rows.
        headerFooterAdapter = new HeaderFooterAdapter(headerViews,footerViews,adapter);
        // RecyclerView unregisters its observer from the old wrapper and registers it on the new
        // one. Both calls are forwarded to the wrapped adapters.
        super.setAdapter(headerFooterAdapter);
        // The observer is registered on the wrapped adapter directly, when there is one.
        if (innerAdapter != null) {
            innerAdapter.registerAdapterDataObserver(dataObserver);
        }
    }

    /**
     * Keeps at most one footer, because the list is cleared before adding. The refresh goes
     * through the wrapped adapter, which carries the RecyclerView's observer; with no adapter set,
     * nothing is redrawn.
     */
    public void addFooterView(View view) {
        footerViews.clear();
        footerViews.add(view);
        if (innerAdapter != null) {
            innerAdapter.notifyDataSetChanged();
        }
    }

    // View types: -101 header, -102 footer, -103 position outside the wrapped adapter
    private class HeaderFooterAdapter extends Adapter<ViewHolder> {

        private Adapter adapter;
        private List<View> headerViews;
        private List<View> footerViews;

        public HeaderFooterAdapter(List<View> headerViews,List<View> footerViews,Adapter adapter){
            this.adapter = adapter;
            this.headerViews = headerViews;
            this.footerViews = footerViews;
        }

        public int getHeaderCount() {
            return headerViews.size();
        }

        public int getFooterCount(){
            return footerViews.size();
        }

        /**
         * Headers occupy positions 0 to headerCount - 1.
         */
        public boolean isHeaderPosition(int position) {
            return position >= 0 && position < headerViews.size();
        }

        public boolean isFooterPosition(int position) {
            // Footers occupy the last footerCount positions. With 1 header, 3 items and 1 footer
            // the count is 5, so only position 4 is a footer.
            return position < getItemCount() && position >= getItemCount() - footerViews.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every header position gets type -101, so only headerViews.get(0) is ever wrapped;
            // footers work the same way with -102.
            if (viewType == -101) {
                return new HeaderFooterViewHolder(headerViews.get(0));
            } else if (viewType == -102) {
                return new HeaderFooterViewHolder(footerViews.get(0));
            } else {
                // All other types, including -103, are created by the wrapped adapter.
                return adapter.onCreateViewHolder(parent, viewType);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Header and footer holders need no binding, since they show fixed views.
            if (isHeaderPosition(position)) {
            } else if (isFooterPosition(position)) {
            } else {
                // Maps the outer position to the wrapped adapter's position; with one header,
                // outer position 3 binds inner item 2.
                int rePosition = position - getHeaderCount();
                int itemCount = adapter.getItemCount();
                if (adapter != null && rePosition < itemCount) {
                    // Logs every bind at verbose level.
                    Log.v("czm", "rePosition/itemCount=" + rePosition + "/" + itemCount);
                    adapter.onBindViewHolder(holder, rePosition);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Headers, footers and a null adapter all return -1, which is RecyclerView's no-id
            // value.
            if (adapter != null) {
                if (position >= getHeaderCount()) {
                    int rePosition = position - getHeaderCount();
                    if (rePosition < adapter.getItemCount()) {
                        return adapter.getItemId(rePosition);
                    }
                }
            }
            return -1L;
        }

        @Override
        public int getItemViewType(int position) {

            if (isHeaderPosition(position)) {
                return -101;
            } else if (isFooterPosition(position)) {
                return -102;
            } else {
                // Same header offset as in binding: with 2 headers, position 5 asks the wrapped
                // adapter about item 3.
                int adjPosition = position - getHeaderCount();
                int adapterCount = adapter.getItemCount();
                if (adjPosition < adapterCount) {
                    return adapter.getItemViewType(adjPosition);
                }
            }
            // Reached only when a position is neither a header, a footer nor inside the wrapped
            // range.
            return -103;
        }

        @Override
        public int getItemCount() {
            if (adapter != null) {
                // The total is headers plus footers plus wrapped items, which sets where footers
                // start.
                return getHeaderCount() + getFooterCount() + adapter.getItemCount();
            } else {
                return getHeaderCount() + getFooterCount();
            }
        }

        @Override
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (adapter != null) {
                adapter.registerAdapterDataObserver(observer);
            }
        }

        @Override
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            if (adapter != null) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            // Headers and footers use the default handling; every other holder is passed to the
            // wrapped adapter.
            int type = holder.getItemViewType();
            if (type == -101) {
                super.onViewAttachedToWindow(holder);
            } else if (type == -102) {
                super.onViewAttachedToWindow(holder);
            } else {
                adapter.onViewAttachedToWindow(holder);
            }
        }

        /**
         * Plain holder around a header or footer view that is given to it.
         */
        private class HeaderFooterViewHolder extends ViewHolder{

            public HeaderFooterViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

    /**
     * Reads the same list the wrapper uses, so it matches the wrapper's header count.
     */
    public int getHeaderViewsCount() {
        return headerViews.size();
    }
    public int getFooterViewsCount() {
        return footerViews.size();
    }
}
