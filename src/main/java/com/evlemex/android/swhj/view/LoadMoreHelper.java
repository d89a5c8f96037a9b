/*
 * Adds a scroll listener to the given list that calls the listener each time a downward scroll
 * leaves the list unable to scroll further down.
 */
package com.evlemex.android.swhj.view;

import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when a list is scrolled down to its end.
 */
public class LoadMoreHelper {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void attach(final OnLoadMoreListener listener, XCRecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // dy > 0 skips upward scrolls and passes with no movement; several scroll events
                // can arrive at the end, so the listener has to tolerate repeated calls.
                if (dy > 0 && !view.canScrollVertically(1)) {
                    listener.onLoadMore();
                }
            }
        });
    }
}
