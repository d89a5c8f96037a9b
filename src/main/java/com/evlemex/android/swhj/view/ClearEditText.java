package com.evlemex.android.swhj.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The search field with a clear icon; same widget as library.widget.ClearEditText.
 */
public class ClearEditText extends library.widget.ClearEditText {

    public ClearEditText(Context context) {
        super(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
