/*
 * Extends the standard link movement so the ColorClickableSpan under the finger is flagged pressed
 * on touch down and unflagged on up or cancel. The text is redrawn on every event, and click
 * handling stays with LinkMovementMethod.
 */
package com.evlemex.android.swhj.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that marks the touched ColorClickableSpan as pressed.
 */
public class LinkMovementHelper extends LinkMovementMethod {

    /**
     * Kept from the last down so that up or cancel resets the same span, even if the finger has
     * moved off it.
     */
    private ColorClickableSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Layout layout = widget.getLayout();
            // The touch point is moved into layout coordinates by removing the padding and adding
            // the scroll, then mapped to a character offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ColorClickableSpan[] spans = buffer.getSpans(off, off, ColorClickableSpan.class);
            if (spans.length > 0) {
                pressedSpan = spans[0];
                pressedSpan.pressed = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (pressedSpan != null) {
                pressedSpan.pressed = false;
                pressedSpan = null;
            }
            // Clears the selection the base class sets on the link during the touch.
            Selection.removeSelection(buffer);
        }
        widget.invalidate();
        // The base class still runs after the flagging, so the span's click fires on up as usual.
        return super.onTouchEvent(widget, buffer, event);
    }
}
