/*
 * Shows at most one red tip bar at a time, in a PopupWindow pinned to the top edge of a given
 * view, and dismisses it after a delay. The popup and the close timer are static and shared by all
 * callers. Each new tip first closes the previous one and cancels its pending close, and the timer
 * runs on the main looper.
 */
package com.evlemex.android.swhj.utils;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tip bar shown along the top of a view for a while.
 */
public final class TipsUtils {

    /**
     * Set by showTopTipsinView and cleared by closeTips; null while no tip is open.
     */
    private static PopupWindow tip;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Runnable CLOSE = new Runnable() {
        @Override
        public void run() {
            closeTips(false);
        }
    };

    private TipsUtils() {
    }

    public static void showTopTipsinView(View view, String text) {
        showTopTipsinView(view, text, 2000);
    }

    public static void showTopTipsinView(View view, String text, int durationMs) {
        // Closing first also removes any pending CLOSE, so the earlier tip's timer cannot dismiss
        // this new one early.
        closeTips(false);
        TextView textView = new TextView(view.getContext());
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.parseColor("#E64340"));
        textView.setGravity(Gravity.CENTER);
        // 8 dp converted to pixels, e.g. 8 * 2.0 density = 16 px.
        int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        tip = new PopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] loc = new int[2];
        // Only the y position in the window is used; x is 0 because the bar spans the full width.
        view.getLocationInWindow(loc);
        try {
            // A failure to show is swallowed and the close is still scheduled.
            tip.showAtLocation(view, Gravity.TOP, 0, loc[1]);
        } catch (Exception ignored) {
        }
        HANDLER.postDelayed(CLOSE, durationMs);
    }

    public static void closeTips(boolean animate) {
        // Cancelling the timer here means a manual close leaves no stale callback behind.
        HANDLER.removeCallbacks(CLOSE);
        if (tip != null) {
            try {
                tip.dismiss();
            } catch (Exception ignored) {
            }
            tip = null;
        }
    }
}
