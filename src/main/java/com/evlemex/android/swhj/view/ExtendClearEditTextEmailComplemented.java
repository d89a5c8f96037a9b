/*
 * Adds a clear icon to an AutoCompleteTextView: the layout's right drawable or a delete mipmap,
 * hidden at start. A tap released over the icon while it is shown empties the text. The touch is
 * still passed on to normal handling.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import com.evlemex.android.swhj.R;

/**
 * Email field that completes the domain from its adapter and has a clear icon on the right.
 */
public class ExtendClearEditTextEmailComplemented extends AutoCompleteTextView {

    private Drawable clearIcon;

    public ExtendClearEditTextEmailComplemented(Context context) {
        this(context, null);
    }

    public ExtendClearEditTextEmailComplemented(Context context, AttributeSet attrs) {
        // Passing autoCompleteTextViewStyle keeps the default look that a style of 0 would drop.
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.ic_delete_n);
        }
        // Bounds are set for both the layout icon and the fallback, since setCompoundDrawables
        // draws with the bounds it is given.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Hidden until a caller uses setClearIconVisible(true); nothing in this class shows it.
        setClearIconVisible(false);
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], visible ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap on the visible icon clears the text.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()
                && event.getX() < getWidth() - getPaddingRight()) {
            // The hit zone lies strictly between the icon's left edge and the right padding, e.g.
            // width 500, padding 16 and an icon 48 wide give 436 < x < 484.
            setText("");
        }
        // The event is not consumed here, so the widget still handles the same UP.
        return super.onTouchEvent(event);
    }
}
