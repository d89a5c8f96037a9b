/*
 * Interpolates linearly between two Numbers as floats; for example, going from 2 to 6 at fraction
 * 0.25 gives 3.0.
 */
package com.evlemex.android.swhj.dto;

import android.animation.TypeEvaluator;

public class FloatEvaluator implements TypeEvaluator {

    @Override

    public Object evaluate(float fraction, Object startValue, Object endValue) {

        float startFloat = ((Number) startValue).floatValue();

        return startFloat + fraction * (((Number) endValue).floatValue() - startFloat);

    }

}
