/*
 * Replaces BounceInterpolator's curve with three parabolic arcs that reach 1 early and then hold.
 */
package com.evlemex.android.swhj.dto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.BounceInterpolator;

public class MyBounceInterpolator extends BounceInterpolator {

    public MyBounceInterpolator() {
    }

    public MyBounceInterpolator(Context context, AttributeSet attrs) {
    }

    private float bounce(float t) {
        return t * t * 8.0f;
    }

    @Override
    public float getInterpolation(float t) {
        // Stretching t by 1.1226 moves the cutoff to an input of about 0.7225 (0.8111 / 1.1226).
        // From there on, the output stays fixed at 1.
        t *= 1.1226f;
        if (t < 0.3535f) return bounce(t) + 0.0644f;
        else if (t < 0.7408f) return bounce(t - 0.54719f) + 0.7644f;
        else if (t < 0.8111f) return bounce(t - 0.8526f) + 0.9644f;
        else return 1.0f;
    }

}
