package com.fendedex.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A collection of Views such that the length of the laid out line is less than or equal to the
 * maxLength. */
final class FlowLine {
    // views included in this line, in layout order
    private final List<View> views = new ArrayList<>();
    // start and end of the last view along the main axis
    private int lineStart = 0;
    private int lineEnd = 0;
    // largest cross size for all views in this line
    private int crossSize = 0;
    // largest cross size not including the largest margins
    private int maxCrossSize = 0;
    private final int maxLength;
    private final LayoutConfiguration layoutConfig;
    private int totalMain = 0;
    private int spacing = 0;

    public FlowLine(int maxLength, LayoutConfiguration layoutConfig) {
        this.maxLength = maxLength;
        this.layoutConfig = layoutConfig;
    }

    /**
     * Appends the view at the end, so the line length grows by its leading space plus its length.
     */
    public final void addView(View view) {
        insertView(views.size(), view);
    }

    public final void insertView(int index, View view) {
        FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) view.getLayoutParams();
        views.add(index, view);
        // The line start and end cover only the view just inserted, placed after the previous
        // lineEnd, whatever index is passed. For example, if lineEnd is 100 and the view has
        // leading space 8 and length 40, the start is 108 and the end is 148.
        lineStart = lineEnd + lp.getLeadingSpace();
        lineEnd = lineStart + lp.getLength();
        crossSize = Math.max(crossSize, lp.getCrossLength() + lp.getCrossMargin());
        maxCrossSize =  Math.max(maxCrossSize, lp.getCrossLength());
    }

    public final boolean canFit(View view) {
        int length;
        // orientation 0 lays views out horizontally
        if (layoutConfig.getOrientation() == 0) {
            length = view.getMeasuredWidth();
        } else {
            length = view.getMeasuredHeight();
        }
        // The measured main-axis size is checked against maxLength. Leading space is left out, so
        // a line can end up longer than maxLength after insertion.
        return length + lineEnd <= maxLength;
    }

    public final int getTotalMain() {
        return totalMain;
    }

    public final int getCrossSize() {
        return crossSize;
    }

    public final int getLineStart() {
        return lineStart;
    }

    public final int getSpacing() {
        return spacing;
    }

    public final List<View> getViews() {
        return views;
    }

    public final void setCrossSize(int crossSize) {
        // The margin part of the cross size is kept. For example, with crossSize 30 and
        // maxCrossSize 24, calling setCrossSize(50) sets maxCrossSize to 44.
        int innerSize = this.crossSize - maxCrossSize;
        this.crossSize = crossSize;
        maxCrossSize = crossSize - innerSize;
    }

    public final void setLineStart(int lineStart) {
        // The span from lineStart to lineEnd is kept, and both points shift together.
        int length = lineEnd - this.lineStart;
        this.lineStart = lineStart;
        lineEnd = length + lineStart;
    }

    public final void addTotalMain(int totalMain) {
        this.totalMain += totalMain;
    }

    public final void addSpacing(int spacing) {
        this.spacing += spacing;
    }
}
