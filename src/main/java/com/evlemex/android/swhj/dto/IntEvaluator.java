/*
 * Interpolates linearly between two Numbers and truncates to int; for example, going from 10 to 20
 * at fraction 0.99 gives 19.
 */
package com.evlemex.android.swhj.dto;

import android.animation.TypeEvaluator;

public class IntEvaluator implements TypeEvaluator {

    @Override

    public Object evaluate(float fraction, Object startValue, Object endValue) {

        int startInt = ((Number) startValue).intValue();

        return (int)(startInt + fraction * (((Number) endValue).intValue() - startInt));

    }

}
