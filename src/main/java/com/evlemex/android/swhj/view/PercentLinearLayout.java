/*
 * Lets children of a LinearLayout take sizes given as percentages of this layout. Each child's
 * LayoutParams reads the percent attributes when it is inflated. onMeasure has the helper rewrite
 * the children's widths and heights from the parent's measure specs before the normal LinearLayout
 * pass. onLayout then has it put the original values back, so the next measure starts again from
 * the XML sizes.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.percent.PercentLayoutHelper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children may size themselves with the percent attributes
 * (app:layout_widthPercent, ...), as in PercentRelativeLayout.
 */
public class PercentLinearLayout extends LinearLayout {

    /**
     * Bound to this layout, the helper walks its children and acts only on those whose params
     * implement PercentLayoutParams.
     */
    private final PercentLayoutHelper percentLayoutHelper = new PercentLayoutHelper(this);

    public PercentLinearLayout(Context context) {
        super(context);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        percentLayoutHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When a child came out smaller than its content needs and the helper changed its params,
        // a second pass measures again with the new values.
        if (percentLayoutHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restoring after layout rather than after measure keeps the percent values in force for
        // the whole layout pass.
        percentLayoutHelper.restoreOriginalParams();
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflated children get this class's params so their percent attributes are read; plain
        // LinearLayout params would carry no percent info for the helper.
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParams {
        private PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            percentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Lets layout_width or layout_height be left out in XML when a percent is given; a
            // missing one becomes 0 instead of failing inflation.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
