/*
 * onMeasure walks the visible children in order, measures each with its margins, records its sizes
 * in FlowLayout.LayoutParams and adds it to the current FlowLine. It starts a new line when that
 * line is full by count or cannot fit the child, and stacks each new line past the previous one.
 * onLayout then only reads the stored positions and adds padding. The orientation from
 * LayoutConfiguration picks the main axis: lines run left to right when horizontal, top to bottom
 * otherwise.
 */
package com.fendedex.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out in lines, at most cellsize views to a line; a view that does not fit the
 * rest of a line starts the next one.
 */
public class FlowLayout extends ViewGroup {

    private final LayoutConfiguration config;
    /**
     * Rebuilt from scratch on every measure pass.
     */
    private final List<FlowLine> lines = new ArrayList<FlowLine>();
    // no limit until setCellsize is called
    private int cellsize = Integer.MAX_VALUE;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        config = new LayoutConfiguration(context, attrs);
    }

    /**
     * Puts at most n children on a line.
     */
    public void setCellsize(int n) {
        // An n of zero or less acts like 1, since any non-empty line then counts as full.
        // requestLayout makes the next pass measure again with the new limit.
        cellsize = n;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = config.getOrientation() == LinearLayout.HORIZONTAL;
        int mainSpec = horizontal ? widthMeasureSpec : heightMeasureSpec;
        int mainPadding = horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int crossPadding = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        // With an UNSPECIFIED spec the line length has no limit, so only cellsize breaks lines.
        int maxLength = Integer.MAX_VALUE;
        if (MeasureSpec.getMode(mainSpec) != MeasureSpec.UNSPECIFIED) {
            maxLength = MeasureSpec.getSize(mainSpec) - mainPadding;
        }

        lines.clear();
        FlowLine line = new FlowLine(maxLength, config);
        lines.add(line);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (horizontal) {
                lp.leadingSpace = lp.leftMargin;
                lp.length = child.getMeasuredWidth() + lp.rightMargin;
                lp.crossLength = child.getMeasuredHeight();
                lp.crossMargin = lp.topMargin + lp.bottomMargin;
            } else {
                lp.leadingSpace = lp.topMargin;
                lp.length = child.getMeasuredHeight() + lp.bottomMargin;
                lp.crossLength = child.getMeasuredWidth();
                lp.crossMargin = lp.leftMargin + lp.rightMargin;
            }
            // The isEmpty check puts a child longer than maxLength on a line by itself instead of
            // opening empty lines forever. Example: cellsize 2 and five children that all fit give
            // lines of 2, 2 and 1.
            if (!line.getViews().isEmpty() && (line.getViews().size() >= cellsize || !line.canFit(child))) {
                FlowLine next = new FlowLine(maxLength, config);
                // The new line's offset across is the previous line's offset plus its cross size,
                // so the lines stack.
                next.addSpacing(line.getSpacing() + line.getCrossSize());
                lines.add(next);
                line = next;
            }
            line.addView(child);
            line.addTotalMain(lp.leadingSpace + lp.length);
            // The position is read after the child is added to its line.
            lp.mainPosition = line.getLineStart();
            // The leading cross margin moves the child off the line's start.
            lp.crossPosition = line.getSpacing() + (horizontal ? lp.topMargin : lp.leftMargin);
        }

        // The widest line sets the main size.
        int totalMain = 0;
        for (FlowLine l : lines) {
            totalMain = Math.max(totalMain, l.getTotalMain());
        }
        // The last line's offset plus its size gives the total cross size, because each line's
        // offset already includes all the lines before it.
        int totalCross = line.getSpacing() + line.getCrossSize();
        if (horizontal) {
            setMeasuredDimension(resolveSize(totalMain + mainPadding, widthMeasureSpec),
                    resolveSize(totalCross + crossPadding, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(totalCross + crossPadding, widthMeasureSpec),
                    resolveSize(totalMain + mainPadding, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = config.getOrientation() == LinearLayout.HORIZONTAL;
        // GONE children are skipped here as in onMeasure, because their stored positions were not
        // updated.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Positions from onMeasure exclude padding, so it is added here, with the axes swapped
            // for vertical.
            int left = getPaddingLeft() + (horizontal ? lp.mainPosition : lp.crossPosition);
            int top = getPaddingTop() + (horizontal ? lp.crossPosition : lp.mainPosition);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type fail this check, and ViewGroup then converts them through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Used when a child is added without params.
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Keeps width, height and, for margin params such as LinearLayout's, the margins.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        // Plain params bring only width and height; the margins start at zero.
        return new LayoutParams(p);
    }

    /**
     * Margin params plus the sizes FlowLine reads; onMeasure fills them from the measured child
     * before the child is added to its line.
     */
    static class LayoutParams extends ViewGroup.MarginLayoutParams {
        private int leadingSpace;
        private int length;
        private int crossLength;
        private int crossMargin;
        // position along and across the lines, without padding
        private int mainPosition;
        private int crossPosition;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        int getLeadingSpace() {
            return leadingSpace;
        }

        int getLength() {
            return length;
        }

        int getCrossLength() {
            return crossLength;
        }

        int getCrossMargin() {
            return crossMargin;
        }
    }
}
