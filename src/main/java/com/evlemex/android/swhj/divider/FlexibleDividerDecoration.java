/*
 * Draws one divider per attached child of a RecyclerView, in a paint mode or a drawable mode
 * chosen once in the constructor from the Builder's providers. A subclass computes each divider's
 * rectangle in getDividerBounds; onDraw asks the providers what to draw there for that adapter
 * position. sizeProvider is only stored here for subclasses to read. The Builder collects the
 * providers, and checkBuilderParams rejects one that has both a paint and a drawable.
 */
package com.evlemex.android.swhj.divider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the divider decorations: a subclass places each divider and reserves its space (in
 * getItemOffsets(Rect, int, RecyclerView)), this class draws it with a paint or a drawable (the
 * theme's list divider unless a provider is set).
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Set in the constructor and never changed afterwards; onDraw branches on it for every child.
     */
    protected enum DividerType {
        DRAWABLE, PAINT
    }

    public interface PaintProvider {
        Paint dividerPaint(int position, RecyclerView parent);
    }

    public interface DrawableProvider {
        Drawable dividerDrawable(int position, RecyclerView parent);
    }

    public interface SizeProvider {
        int dividerSize(int position, RecyclerView parent);
    }

    /**
     * In PAINT mode paintProvider is set and drawableProvider is null. In DRAWABLE mode
     * drawableProvider is never null and paintProvider is null.
     */
    protected DividerType dividerType;
    protected PaintProvider paintProvider;
    protected DrawableProvider drawableProvider;
    protected SizeProvider sizeProvider;

    protected FlexibleDividerDecoration(Builder builder) {
        sizeProvider = builder.sizeProvider;
        // A paint provider takes priority. A builder holding both providers gets paint mode here;
        // checkBuilderParams is what rejects that combination.
        if (builder.paintProvider != null) {
            dividerType = DividerType.PAINT;
            paintProvider = builder.paintProvider;
        } else {
            dividerType = DividerType.DRAWABLE;
            drawableProvider = builder.drawableProvider;
            if (drawableProvider == null) {
                TypedArray a = builder.context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                // The theme divider is read once, and the same Drawable is returned for every
                // position. That is why onDraw sets its bounds before each draw.
                final Drawable divider = a.getDrawable(0);
                a.recycle();
                drawableProvider = new DrawableProvider() {
                    @Override
                    public Drawable dividerDrawable(int position, RecyclerView parent) {
                        return divider;
                    }
                };
            }
        }
    }

    /**
     * Returns the rectangle for the divider of child at adapter position, in the parent's
     * coordinates. In paint mode its two corners are the end points of a line.
     */
    protected abstract Rect getDividerBounds(int position, RecyclerView parent, View child);

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // A child that is being removed reports NO_POSITION; skipping it keeps invalid
            // positions away from the subclass and the providers.
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            Rect bounds = getDividerBounds(position, parent, child);
            if (dividerType == DividerType.DRAWABLE) {
                Drawable drawable = drawableProvider.dividerDrawable(position, parent);
                drawable.setBounds(bounds);
                drawable.draw(c);
            } else {
                // The line runs from the top-left to the bottom-right corner, so a straight line
                // needs a degenerate rectangle. For example, bounds (0, 100, 500, 100) draw a
                // 500-pixel horizontal line; its thickness comes from the paint.
                c.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, paintProvider.dividerPaint(position, parent));
            }
        }
    }

    /**
     * The type parameter T lets subclass builders name their own type.
     */
    public static class Builder<T extends Builder> {
        private final Context context;
        private PaintProvider paintProvider;
        private DrawableProvider drawableProvider;
        private SizeProvider sizeProvider;

        /**
         * The context is used only when neither provider is set, to read the theme's divider.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /** A paint and a drawable cannot both be given. */
        protected void checkBuilderParams() {
            if (paintProvider != null && drawableProvider != null) {
                throw new IllegalArgumentException("Use setPaint or setDrawable, not both");
            }
        }
    }
}
