package com.evlemex.android.swhj.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Form field with a clear icon; same widget as library.widget.ClearEditText.
 */
public class ExtendClearEditText extends library.widget.ClearEditText {

    public ExtendClearEditText(Context context) {
        super(context);
    }

    public ExtendClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
