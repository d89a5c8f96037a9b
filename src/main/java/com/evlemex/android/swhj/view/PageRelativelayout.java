/*
 * Paints its own background behind the RelativeLayout children: first a solid dark fill, then a
 * diagonal two-color linear gradient over the whole view.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PageRelativelayout extends RelativeLayout {

    public PageRelativelayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default, so clearing this flag in every constructor is what
        // lets the gradient be drawn.
        setWillNotDraw(false);
    }
    public PageRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public PageRelativelayout(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing before the first layout, when the width is still zero.
        if(getWidth()>0){
            // The gradient runs from the top-left corner to about 67.6% of the width and 51% of
            // the height. For a 1000x800 view it ends at (676, 408), and CLAMP keeps the end color
            // beyond that point.
            LinearGradient mLinearGradient = new LinearGradient(0, 0, getWidth()*0.676f,getHeight()*.51f,new int[]{0xffccc7a6,0xff314d5c},null, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setColor(0xff314d5c);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(mLinearGradient);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
