// Stand-in for CircleProgressView (at.grabner.circleprogress.CircleProgressView), not served by Maven Central.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring showing value/max, or a turning bar while spinning; c() spins, b() stops. */
public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float maxValue = 100, value;
    private int spinBarColor = Color.BLUE;
    private boolean spinning;
    private float spinAngle;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setValueAnimated(float value) {
        // Sets the value at once and redraws. The real CircleProgressView animates from the old
        // value to the new one.
        setValue(value);
    }

    public void setSpinBarColor(int color) {
        spinBarColor = color;
        invalidate();
    }

    /** Starts spinning. */
    public void c() {
        spinning = true;
        invalidate();
    }

    /** Stops spinning. */
    public void b() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(spinBarColor);
        if (spinning) {
            canvas.drawArc(oval, spinAngle, 60, false, paint);
            spinAngle = (spinAngle + 6) % 360;
            postInvalidateDelayed(16);
        } else if (maxValue > 0) {
            canvas.drawArc(oval, -90, 360 * value / maxValue, false, paint);
        }
    }
}
