/*
 * An animation that changes a view's layout height on each frame, moving in a straight line from
 * fromHeight to toHeight, and then requests a new layout.
 */
package com.evlemex.android.swhj.dto;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Animates a view's height from fromHeight to toHeight
public class ExpandAnimation extends Animation {

    private int fromHeight;
    private int toHeight;
    private View view;

    public ExpandAnimation(int fromHeight, int toHeight, View view) {
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        // The view must have layout params by the time the animation runs, since each frame writes
        // their height.
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from 0 to 200 at interpolatedTime 0.25 gives 50; the cast truncates, so 0.333
        // gives 66.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's bounds change during the run.
        return true;
    }
}
