/*
 * Reports a scroll change of an ObservableScrollView with its new and old coordinates.
 */
package com.evlemex.android.swhj.callback;

import com.evlemex.android.swhj.view.ObservableScrollView;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
