/*
 * Draws a translucent upper half-ring along the bottom of the view, with a white arc over it that
 * runs from the left end clockwise by progress degrees. setProgress clamps the value to 0..180 but
 * does not redraw; refreshProgress has to be called to show it. maxProgress is only stored and
 * returned.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Half-circle gauge of the credit limit; the progress is the swept angle, 0..180 degrees.
 */
public class IndicatorView extends View {

    private int maxProgress;
    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        // e.g. 200 becomes 180 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(180, progress));
    }

    public void refreshProgress() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke scales with width but is never below 4 px; e.g. 300 px wide gives 10.
        float stroke = Math.max(4, getWidth() / 30f);
        // The radius fits the half-ring into half the width and the full height, less one stroke.
        float radius = Math.min(getWidth() / 2f, getHeight()) - stroke;
        float cx = getWidth() / 2f;
        // The centre sits half a stroke above the bottom so the ring's ends are not cut off at the
        // bottom edge.
        float cy = getHeight() - stroke / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#4dffffff"));
        // Start angle 180 is the leftmost point, and a positive sweep runs clockwise over the top
        // toward the right.
        canvas.drawArc(oval, 180, 180, false, paint);
        paint.setColor(Color.WHITE);
        canvas.drawArc(oval, 180, progress, false, paint);
    }
}
