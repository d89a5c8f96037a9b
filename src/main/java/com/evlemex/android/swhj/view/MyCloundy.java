package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A white cloud of overlapping circles, drawn with an adjustable alpha (0..255).
 */
public class MyCloundy extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    public MyCloundy(Context context) {
        this(context, null);
    }

    public MyCloundy(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setmAlpha(float alpha) {
        this.alpha = (int) alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The parts are drawn opaque in a layer, so their overlaps do not look denser.
        int save = canvas.saveLayerAlpha(0, 0, w, h, alpha);
        canvas.drawCircle(w * 0.3f, h * 0.62f, h * 0.3f, paint);
        canvas.drawCircle(w * 0.5f, h * 0.45f, h * 0.4f, paint);
        canvas.drawCircle(w * 0.72f, h * 0.6f, h * 0.32f, paint);
        canvas.drawRect(w * 0.3f, h * 0.6f, w * 0.72f, h * 0.92f, paint);
        canvas.restoreToCount(save);
    }
}
