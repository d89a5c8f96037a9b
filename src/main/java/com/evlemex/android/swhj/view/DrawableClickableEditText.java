/*
 * Keeps a right-hand icon that can be shown or hidden: the layout's right compound drawable, or a
 * delete icon given bounds here. A tap on that icon becomes a callback. A touch that ends at or
 * beyond the icon's width from the right padding notifies both registered listeners and is
 * consumed. Every other touch goes to normal EditText handling.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evlemex.android.swhj.R;

/**
 * EditText whose right drawable (a clear icon unless the layout gives one) is clickable.
 */
public class DrawableClickableEditText extends EditText {

    /**
     * Two listener types with the same method; setDrawableRightListener is overloaded to take
     * either, and each is kept in its own field, so both can be set at once.
     */
    public interface DrawableRightListener {
        void onDrawableRightClick(View view);
    }

    public interface OnDrawableRightClickListener {
        void onDrawableRightClick(View view);
    }

    private DrawableRightListener rightListener;
    private OnDrawableRightClickListener rightClickListener;
    private Drawable rightIcon;

    public DrawableClickableEditText(Context context) {
        this(context, null);
    }

    public DrawableClickableEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the default EditText look, which a default style of 0 would
        // drop.
        super(context, attrs, android.R.attr.editTextStyle);
        rightIcon = getCompoundDrawables()[2];
        if (rightIcon == null) {
            rightIcon = getResources().getDrawable(R.drawable.icon_delete);
            // setCompoundDrawables draws with the bounds already set, so the fallback icon gets
            // its intrinsic size here.
            rightIcon.setBounds(0, 0, rightIcon.getIntrinsicWidth(), rightIcon.getIntrinsicHeight());
        }
    }

    public void setDrawableRightListener(DrawableRightListener listener) {
        rightListener = listener;
    }

    public void setDrawableRightListener(OnDrawableRightClickListener listener) {
        rightClickListener = listener;
    }

    public void setDrawableRightVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(d[0], d[1], visible ? rightIcon : null, d[3]);
    }

    public void setClearIcon() {
        setDrawableRightVisible(true);
    }

    public void setClearIconInvisible() {
        setDrawableRightVisible(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        // Only ACTION_UP counts, and only while a right drawable is shown; e.g. width 600, right
        // padding 20 and an icon 40 wide make any x from 540 up a hit.
        if (event.getAction() == MotionEvent.ACTION_UP && right != null
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            if (rightListener != null) {
                rightListener.onDrawableRightClick(this);
            }
            if (rightClickListener != null) {
                rightClickListener.onDrawableRightClick(this);
            }
            // Returning true consumes the UP, so it never reaches the EditText's own touch
            // handling.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
