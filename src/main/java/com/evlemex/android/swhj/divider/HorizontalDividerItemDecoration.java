package com.evlemex.android.swhj.divider;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A {@link RecyclerView.ItemDecoration} that draws a horizontal dividing line below each item.
 */
public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {
    /**
     * Supplies left and right insets for each divider. The Builder default returns 0 on both
     * sides.
     */
    private MarginProvider marginProvider;

    protected HorizontalDividerItemDecoration(Builder builder) {
        super(builder);
        marginProvider = builder.marginProvider;
    }

    /**
     * The divider spans the parent's width, less its padding and the per-position margins, and
     * sits just below the child. Both axes follow the child's translation.
     */
    @Override
    protected Rect getDividerBounds(int position, RecyclerView parent, View child) {
        Rect bounds = new Rect(0, 0, 0, 0);

        // Bounds of child views.
        int translationX = (int) ViewCompat.getTranslationX(child);
        int translationY = (int) ViewCompat.getTranslationY(child);
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        // Example: width 1080, padding 16 on each side, margins 0 and translationX 0 give left 16
        // and right 1064.
        bounds.left = parent.getPaddingLeft()
                + marginProvider.getLeftMargin(position, parent)
                + translationX;
        bounds.right = translationX + (parent.getWidth()
                - parent.getPaddingRight()
                - marginProvider.getRightMargin(position, parent));

        int size = getDividerSize(position, parent);

        // A drawable gets a band exactly `size` pixels tall, starting at the child's bottom plus
        // bottomMargin.
        if (dividerType == DividerType.DRAWABLE) {
            bounds.top = child.getBottom() + params.bottomMargin + translationY;
            bounds.bottom = bounds.top + size;
        } else {
            // Skip 'size' number of pixels, then position the pen in the middle of that skipped
            // space. This way the line is drawn within the bounds returned by #getDividerBounds().
            bounds.top = child.getBottom() + params.bottomMargin + size / 2 + translationY;
            // The rect has zero height. The paint's stroke width is centred on this line. Example:
            // child bottom 200, bottomMargin 0 and size 4 put top at 202, so the stroke covers 200 to
            // 204.
            bounds.bottom = bounds.top;
        }

        return bounds;
    }

    /**
     * Reserves `size` pixels below each item so that the divider does not overlap the next one. No
     * space is reserved on the other sides.
     */
    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        outRect.set(0, 0, 0, getDividerSize(position, parent));
    }

    /**
     * Priority is paint, then size, then drawable. The first non-null provider wins. A stroke
     * width of 2.5f becomes 2.
     */
    private int getDividerSize(int position, RecyclerView parent) {
        if (paintProvider != null) {
            return (int)paintProvider.dividerPaint(position, parent).getStrokeWidth();
        } else if (sizeProvider != null) {
            return sizeProvider.dividerSize(position, parent);
        } else if (drawableProvider != null) {
            return drawableProvider.dividerDrawable(position, parent).getIntrinsicHeight();
        }
        // Reached only when none of the three providers is set.
        throw new RuntimeException("failed to get size");
    }

    public static class Builder extends FlexibleDividerDecoration.Builder<Builder> {
        /**
         * Default margins are zero, so the divider fills the padded width.
         */
        private MarginProvider marginProvider = new MarginProvider() {
            @Override
            public int getLeftMargin(int position, RecyclerView parent) {
                return 0;
            }

            @Override
            public int getRightMargin(int position, RecyclerView parent) {
                return 0;
            }
        };

        public Builder(Context context) {
            super(context);
        }

        /**
         * Builder parameters are checked before the decoration is constructed.
         */
        public HorizontalDividerItemDecoration build() {
            checkBuilderParams();
            return new HorizontalDividerItemDecoration(this);
        }
    }

    /**
     * An interface that provides left and right margin in pixel units for each divider.
     */
    public interface MarginProvider {
        /**
         * Returns left margin in pixel units for horizontal divider.
         *
         * @param position The position of the item within the adapter's data set.
         * @param parent   The RecyclerView which RecyclerView.ItemDecoration is attached to.
         * @return A left margin in pixel units.
         */
        int getLeftMargin(int position, RecyclerView parent);

        /**
         * Returns right margin in pixel units for horizontal divider.
         *
         * @param position The position of the item within the adapter's data set.
         * @param parent   The RecyclerView which RecyclerView.ItemDecoration is attached to.
         * @return A right margin in pixel units.
         */
        int getRightMargin(int position, RecyclerView parent);
    }
}
