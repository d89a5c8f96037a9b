package com.evlemex.android.swhj.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span drawn in its own colors, pressed colors while touched (see LinkMovementHelper).
 */
public class ColorClickableSpan extends ClickableSpan {

    private final int normalColor;
    private final int pressedColor;
    private final int pressedBackground;
    boolean pressed;

    public ColorClickableSpan(int normalColor, int pressedColor, int pressedBackground) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.pressedBackground = pressedBackground;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(pressed ? pressedColor : normalColor);
        ds.bgColor = pressed ? pressedBackground : 0;
        ds.setUnderlineText(false);
    }
}
