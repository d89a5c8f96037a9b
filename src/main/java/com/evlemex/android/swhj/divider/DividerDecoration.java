/*
 * Draws the theme's list divider after each visible child of a RecyclerView and reserves the same
 * space as an item offset, so drawing and layout agree. Orientation 0 draws a horizontal line
 * under each child across the padded width. Any other value draws a vertical line right of each
 * child across the padded height. If the theme has no divider, nothing is drawn or reserved.
 */
package com.evlemex.android.swhj.divider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The theme's list divider between items: orientation 0 draws lines below the rows of a vertical
 * list, 1 draws lines right of the columns of a horizontal list.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    public DividerDecoration(Context context, int orientation) {
        // The divider is read once here, so a later theme change is not seen by this instance.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Example: a child whose bottom is 300 with a divider of intrinsic height 2 gets
            // bounds from 300 to 302, exactly the 2 pixels that getItemOffsets added under it.
            if (orientation == 0) {
                int top = child.getBottom();
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight();
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The null check must match the one in onDraw, so no space is reserved for a divider that
        // is never drawn.
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == 0) {
            // Only a bottom offset (or a right offset below) is set, so the last item also gets a
            // trailing divider and the first item has none before it.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
