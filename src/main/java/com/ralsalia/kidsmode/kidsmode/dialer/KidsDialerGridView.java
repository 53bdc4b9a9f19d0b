/*
 * A grid view that, on each measure, sets its column width to the inner width divided by the
 * column count. It also records a quarter of the inner height as a row height that callers read
 * through getColumnHeight.
 */
package com.ralsalia.kidsmode.kidsmode.dialer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class KidsDialerGridView extends GridView {

    private int columnHeight;

    public KidsDialerGridView(Context context) {
        super(context);
    }

    public KidsDialerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KidsDialerGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KidsDialerGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
    }

    @Override
    public int getColumnWidth() {
        return super.getColumnWidth();
    }

    public int getColumnHeight() {
        return columnHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int itemWidth = width - (getPaddingLeft() + getPaddingRight());
        int itemHeight = height - (getPaddingTop() + getPaddingBottom());
        int itemNumInRow = getNumColumns();
        itemWidth = itemWidth / itemNumInRow;
        // Example: a 1080-pixel width with 45-pixel side padding and 3 columns gives (1080 - 90) /
        // 3 = 330 per column. A 1600-pixel height with no padding gives a column height of 400.
        columnHeight = itemHeight / 4;
        setColumnWidth(itemWidth);
    }

}
