/*
 * Draws three faint dots and a white cursor dot at position cIndex plus a fractional offset, so
 * the cursor can sit between dots. Drag calls nudge offset by the dragged distance relative to the
 * view width, and restore snaps it back. moveForward and moveBackward set the new page and animate
 * offset from the old drawn position to 0 over 200 ms. isMoving is set during that animation, and
 * drag calls are ignored while it is set.
 */
package com.evlemex.android.swhj.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator of the three guide pages: a cursor over a row of dots that follows finger drags
 * and slides to the selected page.
 */
public class CursorView extends View {

    private static final int COUNT = 3;

    /** True while the cursor slides to a new page. */
    public boolean isMoving;

    private int cIndex;
    /** Drag offset of the cursor in dot spacings, -1..1. */
    private float offset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CursorView(Context context) {
        super(context);
    }

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getcIndex() {
        return cIndex;
    }

    public void dragForward(int index, float distance) {
        drag(index, distance);
    }

    public void dragBackward(int index, float distance) {
        drag(index, -distance);
    }

    private void drag(int index, float distance) {
        // Ignored while animating, for a page outside 0..2, or before layout, when a width of 0
        // would divide by zero.
        if (isMoving || index < 0 || index >= COUNT || getWidth() == 0) {
            return;
        }
        // A drag across the whole width moves the cursor one dot.
        offset = Math.max(-1f, Math.min(1f, offset + distance / getWidth()));
        invalidate();
    }

    public void restore() {
        offset = 0;
        invalidate();
    }

    public void moveForward(int index, boolean immediately) {
        moveTo(index, immediately);
    }

    /**
     * Same as moveForward: the direction of the slide comes from the sign of from - index.
     */
    public void moveBackward(int index, boolean immediately) {
        moveTo(index, immediately);
    }

    private void moveTo(final int index, boolean immediately) {
        if (index < 0 || index >= COUNT) {
            return;
        }
        // Captures where the cursor is drawn now, drag offset included, so the slide starts there
        // without a jump.
        final float from = cIndex + offset;
        cIndex = index;
        offset = 0;
        if (immediately) {
            invalidate();
            return;
        }
        isMoving = true;
        // Animating offset from from - index to 0, with cIndex already set, keeps the drawn
        // position continuous: a cursor on page 0 dragged to 0.3 and moved to page 1 starts at
        // offset -0.7, that is, still at 0.3.
        ValueAnimator animator = ValueAnimator.ofFloat(from - index, 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets exactly to 0 and clears isMoving so drags are accepted again.
                offset = 0;
                isMoving = false;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius fits both the height and a quarter of each of three equal width slots, and
        // dots sit 4 radii apart; e.g. 600 x 100 gives radius 50 and spacing 200.
        float radius = Math.min(getHeight() / 2f, getWidth() / (COUNT * 4f));
        float spacing = radius * 4;
        // Centres the row: with width 600 and spacing 200, startX = 300 - 200 = 100, so the dots
        // are at 100, 300 and 500.
        float startX = getWidth() / 2f - spacing * (COUNT - 1) / 2;
        float y = getHeight() / 2f;
        paint.setColor(Color.parseColor("#66ffffff"));
        for (int i = 0; i < COUNT; i++) {
            canvas.drawCircle(startX + spacing * i, y, radius, paint);
        }
        paint.setColor(Color.WHITE);
        // Drawn last so it covers the dot beneath it; a fractional position puts it between dots.
        canvas.drawCircle(startX + spacing * (cIndex + offset), y, radius, paint);
    }
}
