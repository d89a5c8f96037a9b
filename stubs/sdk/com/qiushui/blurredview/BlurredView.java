// Stand-in for BlurredView (com.qiushui.blurredview.BlurredView), not served by Maven Central.
package com.qiushui.blurredview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** An image with a blurred copy over it; the level (0-100) is the copy's opacity. */
public class BlurredView extends FrameLayout {

    private final ImageView originView;
    private final ImageView blurredView;

    public BlurredView(Context context) {
        this(context, null);
    }

    public BlurredView(Context context, AttributeSet attrs) {
        super(context, attrs);
        originView = new ImageView(context);
        blurredView = new ImageView(context);
        originView.setScaleType(ImageView.ScaleType.FIT_XY);
        blurredView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(originView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(blurredView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBlurredLevel(0);
    }

    public void setBlurredImg(Bitmap bitmap) {
        originView.setImageBitmap(bitmap);
        // blur by shrinking and stretching back with filtering
        int w = Math.max(1, bitmap.getWidth() / 8), h = Math.max(1, bitmap.getHeight() / 8);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        blurredView.setImageBitmap(Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true));
    }

    public void setBlurredImg(BitmapDrawable drawable) {
        setBlurredImg(drawable.getBitmap());
    }

    public void setBlurredLevel(int level) {
        blurredView.setAlpha(Math.max(0, Math.min(100, level)) / 100f);
    }
}
