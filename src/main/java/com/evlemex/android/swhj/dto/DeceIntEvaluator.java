/*
 * Interpolates linearly between two Numbers for animations and returns an int.
 */
package com.evlemex.android.swhj.dto;

import android.animation.TypeEvaluator;

public class DeceIntEvaluator implements TypeEvaluator {

    @Override

    public Object evaluate(float fraction, Object startValue, Object endValue) {

        int startInt = ((Number) startValue).intValue();

        int endInt=((Number) endValue).intValue();
        // The sum is truncated, so going from 0 to 10 at fraction 0.55 gives 5.
        int current = (int) (startInt + fraction * (endInt - startInt));

        return current;

    }

}
