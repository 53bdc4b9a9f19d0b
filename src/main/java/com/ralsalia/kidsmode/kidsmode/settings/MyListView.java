/*
 * A ListView whose scrolling can be switched off. When scrollable is false, dispatchTouchEvent
 * consumes ACTION_MOVE events and does not pass them on, so drags do not scroll while down and up
 * events still reach the rows as taps. The settings screen keeps scrolling off while any guide is
 * unseen.
 */
package com.ralsalia.kidsmode.kidsmode.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MyListView extends ListView {

    private boolean scrollable = true;

    public MyListView(Context context) {
        this(context, null);
    }

    public MyListView(Context context, AttributeSet attrs) {
        // Uses the platform list view style as the default, matching a plain ListView inflated
        // from XML.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        if (!isScrollable() && action == MotionEvent.ACTION_MOVE) {
            // Returning true marks the move event as handled, so neither the list nor its children
            // see it.
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
