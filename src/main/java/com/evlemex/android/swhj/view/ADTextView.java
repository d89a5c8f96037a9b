/*
 * Draws a list of two-part AdEntity entries itself in place of the TextView text: each entry's
 * front in the view's text colour and its back in orange right after it. With at least two
 * entries, a ticker holds each entry for 3000 ms. It then raises shift from 0 toward 1 in steps of
 * 0.1 every 30 ms, moving the current entry up and the next one in from below. When shift reaches
 * 1, index advances. setmTexts restarts this cycle and detaching from the window stops it.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evlemex.android.swhj.dto.AdEntity;

import java.util.List;

/**
 * One-line carousel: shows each entry in turn (its back half highlighted) and scrolls the next
 * one in from below every 3 seconds.
 */
public class ADTextView extends TextView {

    private List<AdEntity> mTexts;
    private int index;
    /** Scroll progress of the change to the next entry, 0..1. */
    private float shift;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            shift += 0.1f;
            if (shift >= 1f) {
                shift = 0;
                // Wraps to the first entry after the last, e.g. with 3 entries index goes 0, 1, 2,
                // 0.
                index = (index + 1) % mTexts.size();
                // Once a switch completes, the new entry stays still for 3000 ms before the next
                // scroll starts.
                postDelayed(this, 3000);
            } else {
                postDelayed(this, 30);
            }
            invalidate();
        }
    };

    public ADTextView(Context context) {
        super(context);
    }

    public ADTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmTexts(List<AdEntity> texts) {
        mTexts = texts;
        index = 0;
        shift = 0;
        removeCallbacks(ticker);
        // A single entry never scrolls, so no ticker is posted for it; the removeCallbacks above
        // stops any cycle left from a previous list.
        if (texts != null && texts.size() > 1) {
            postDelayed(ticker, 3000);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTexts == null || mTexts.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        paint.setTextSize(getTextSize());
        // Baseline that centres the text vertically: the middle of the view, offset by the
        // midpoint of ascent (negative) and descent.
        float base = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        // The current entry rises by shift view-heights; at shift 0.5 it sits half the height
        // above its resting line.
        drawEntry(canvas, mTexts.get(index), base - shift * getHeight());
        if (shift > 0) {
            // The next entry starts one height below and reaches the resting baseline as shift
            // reaches 1, when it becomes the current entry.
            drawEntry(canvas, mTexts.get((index + 1) % mTexts.size()), base + (1 - shift) * getHeight());
        }
    }

    private void drawEntry(Canvas canvas, AdEntity entity, float y) {
        String front = entity.getFront() == null ? "" : entity.getFront();
        paint.setColor(getCurrentTextColor());
        canvas.drawText(front, getPaddingLeft(), y, paint);
        paint.setColor(Color.parseColor("#ff8a00"));
        // The back text starts where the measured front ends; a null part is drawn as an empty
        // string.
        canvas.drawText(entity.getBack() == null ? "" : entity.getBack(),
                getPaddingLeft() + paint.measureText(front), y, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the ticker so it does not keep reposting itself after the view leaves the window.
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
