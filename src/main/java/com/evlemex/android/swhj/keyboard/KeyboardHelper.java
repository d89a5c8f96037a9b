package com.evlemex.android.swhj.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window and reports when the soft keyboard opens or closes.
 */
public class KeyboardHelper {

    public interface KeyboardListener {
        void onKeyboardChanged(boolean visible, int height);
    }

    private KeyboardListener listener;
    private boolean visible;

    public KeyboardHelper(Activity activity) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getHeight() - frame.bottom;
                // The keyboard is taken as open when it covers more than a quarter of the window.
                boolean nowVisible = height > root.getHeight() / 4;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    if (listener != null) {
                        listener.onKeyboardChanged(visible, visible ? height : 0);
                    }
                }
            }
        });
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }
}
