/*
 * Makes a LinearLayout take all touches away from its children and act as one button. A press
 * drops its alpha to 0.6. The release restores it and, when the finger is still inside the bounds,
 * runs the handler set by either setHandleDialogListener. Only one handler is kept, so a later
 * call replaces an earlier one.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.evlemex.android.swhj.callback.ActionCallback;
import com.evlemex.android.swhj.callback.OnConfirmListener;

/**
 * A tile that takes every touch of its children: it dims while pressed and a tap calls the
 * host's handler.
 */
public class TouchLinearLayout extends LinearLayout {

    /**
     * Null until a setter is called; a tap before that only changes alpha.
     */
    private Runnable handler;

    public TouchLinearLayout(Context context) {
        super(context);
    }

    public TouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandleDialogListener(final ActionCallback callback) {
        // Both hooks run on each tap, onAction first.
        handler = new Runnable() {
            @Override
            public void run() {
                // Callers override either onAction or execute.
                callback.onAction();
                callback.execute();
            }
        };
    }

    public void setHandleDialogListener(final OnConfirmListener listener) {
        handler = new Runnable() {
            @Override
            public void run() {
                listener.onConfirm();
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting from the first down means child views never receive touches and
        // onTouchEvent here gets the whole gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.6f);
                return true;
            case MotionEvent.ACTION_UP:
                setAlpha(1f);
                // A release outside the view runs nothing, for example at x = -5 after sliding off
                // to the left; the edges count as inside.
                if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0
                        && event.getY() <= getHeight() && handler != null) {
                    handler.run();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                return true;
        }
        // Moves and other actions are consumed as well, so the up event still arrives.
        return true;
    }
}
