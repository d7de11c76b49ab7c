package com.prilelia.playgroundsmap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout that arranges its children from left to right and wraps them into new lines like a paragraph of text.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Both spacings are read as dimension attributes and so are already converted to pixels.
     */
    private int horizontalSpacing; // In pixels!
    private int verticalSpacing; // In pixels!


    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 0 and 3 are positions in R.styleable.FlowLayout. A missing attribute yields 0.
        TypedArray tra = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try {
            horizontalSpacing = tra.getDimensionPixelSize(0, 0);
            verticalSpacing = tra.getDimensionPixelSize(3, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even when reading throws.
            tra.recycle();
        }
    }

    @Override
    protected FlowLayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p.width, p.height);
    }

    /**
     * onMeasure and onLayout cast every child's params to FlowLayoutParams. Rejecting other types
     * makes ViewGroup convert them, keeping only width and height.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children at the positions computed by the last onMeasure. Without a measure pass
        // first, they land at 0,0.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View c = getChildAt(i);

            FlowLayoutParams lp = (FlowLayoutParams) c.getLayoutParams();

            // Set child view position.
            c.layout(lp.posX, lp.posY, lp.posX + c.getMeasuredWidth(), lp.posY + c.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 300 with 10px padding gives maxWidth 290. With 100px children and spacing
        // 20, they sit at x=10 and x=130; a third would end at 350 > 290, so it wraps and maxX
        // becomes 250 - 20 = 230.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // Wrapping, including wrapping requested by newLine, only happens when the width is
        // bounded. Under UNSPECIFIED all children stay on one line.
        boolean widthBounded = (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED);

        int curY = getPaddingTop();
        int curX = getPaddingLeft();
        int maxX = 0;

        // Boolean value telling whether last FlowLayoutParams added to line requested a new-line afterwards. If so, must start a new line and
        // cannot put another child view on the same line.
        boolean requiresNewLine = false;
        int lineHeight = 0;
        int spacing = 0;

        final int count = this.getChildCount();

        for (int i = 0; i < count; i++) {
            final View c = this.getChildAt(i);
            this.measureChild(c, widthMeasureSpec, heightMeasureSpec);

            FlowLayoutParams lp = (FlowLayoutParams) c.getLayoutParams();

            // Start a new line if that was requested or child view requires much width and therefore must be moved to a new line.
            // Note that if requiresNewLine is false, constraint must be applied to avoid lining up children too far for screen.
            // A child too wide for any line stays on an empty line instead of leaving a blank one.
            if ((requiresNewLine || (curX > getPaddingLeft() && curX + c.getMeasuredWidth() > maxWidth)) && widthBounded) {
                curY += lineHeight + this.verticalSpacing;
                // -spacing so that width does not include spacing at the end of a line.
                maxX = Math.max(maxX, curX - spacing);
                curX = getPaddingLeft();
                lineHeight = 0;
            }

            spacing = this.horizontalSpacing;
            // Only a positive per-child spacing overrides the layout default. The -1 "unset" value
            // and the 0 from the size-only constructor both fall back.
            if (lp.spacing > 0) {
                spacing = lp.spacing;
            }

            // Set position.
            lp.posX = curX;
            lp.posY = curY;

            // Advance current horizontal Location
            curX += c.getMeasuredWidth() + spacing;

            // Increase height of line based on child view. Result is max height of all child views on current line.
            lineHeight = Math.max(lineHeight, c.getMeasuredHeight());

            // requiresNewLine is set, to reuse in next loop step.
            requiresNewLine = lp.newLine;
        }
        // Width of the last line without its trailing spacing.
        maxX = Math.max(maxX, curX - spacing);

        // maxX already includes the left padding. In the example above the width is 230 + 10 =
        // 240, before resolveSize clamps it to the spec.
        int measureWidth = maxX + getPaddingRight();
        // Top of the last line plus its height. With no children, lineHeight stays 0 and this is
        // just top plus bottom padding.
        int measureHeight = curY + lineHeight + getPaddingBottom();

        setMeasuredDimension(
                resolveSize(measureWidth, widthMeasureSpec),
                resolveSize(measureHeight, heightMeasureSpec)
        );
    }

    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        /**
         * Written by onMeasure and read by onLayout.
         */
        int posX, posY;
        public int spacing;
        public boolean newLine;

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray tra = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                // -1 marks "not set"; see the > 0 check in onMeasure.
                spacing = tra.getDimensionPixelSize(1, -1);
                newLine = tra.getBoolean(0, false);
            } finally {
                tra.recycle();
            }
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
