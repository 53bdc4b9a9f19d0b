/*
 * A fixed grid of countX by countY equal cells that is one home screen page. Each child fills
 * exactly one cell, named by the cellX and cellY in its CellLayout.LayoutParams. Measuring takes
 * the size it is given and splits it evenly into cells. Layout then places each child by
 * multiplying its cell coordinates by the cell size.
 */
package com.ralsalia.kidsmode.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the workspace: a grid of equal cells, each child filling the cell in its
 * LayoutParams. The grid holds its shortcuts itself.
 */
public class CellLayout extends ViewGroup {
    private final int countX;
    private final int countY;

    /**
     * countX and countY are the divisors in cellWidth and cellHeight, so a zero count throws
     * ArithmeticException on the first measure.
     */
    public CellLayout(Context context, int countX, int countY) {
        super(context);
        this.countX = countX;
        this.countY = countY;
    }

    /**
     * Returns the page itself, so a caller counting this result's children counts the page's
     * shortcuts.
     */
    public CellLayout getShortcutsAndWidgets() {
        return this;
    }

    /**
     * The child in that cell, or null when it is free.
     */
    public View getChildAt(int cellX, int cellY) {
        // Scans children in add order and returns the first match, so if two children share a
        // cell, the earlier one wins. Every child must carry CellLayout.LayoutParams, as
        // addViewToCell gives it, or the cast throws.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.cellX == cellX && lp.cellY == cellY) {
                return child;
            }
        }
        return null;
    }

    public void addViewToCell(View child, int cellX, int cellY) {
        addView(child, new LayoutParams(cellX, cellY));
    }

    private int cellWidth() {
        // Integer division drops leftover pixels, which stay empty at the end edge: 1000 px across
        // 3 columns gives 333-px cells and 1 spare pixel.
        return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / countX;
    }

    private int cellHeight() {
        return (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / countY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // cellWidth reads getMeasuredWidth, so it is only correct after setMeasuredDimension
        // above.
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth(), MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = cellWidth();
        int cellHeight = cellHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // For example, cellX 2 with 270-px cells and 16-px left padding puts the child at 556.
            // Coordinates are not bounds-checked.
            int left = getPaddingLeft() + lp.cellX * cellWidth;
            int top = getPaddingTop() + lp.cellY * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;

        public LayoutParams(int cellX, int cellY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }
}
