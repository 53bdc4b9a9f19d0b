package com.ralsalia.kidsmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that slides sideways to reveal its actions. The first child is the row content and
 * fills the row; the second holds the actions and waits just past the content's end edge until
 * the row is swept open. Let go past half of the actions' width, the row stays open; otherwise it
 * snaps closed.
 */
public class SweepView extends FrameLayout {
    private final int touchSlop;
    private SweepMoveCallback callback;
    private float downX;
    private float downY;
    private int downScroll;
    private boolean sweeping;

    public SweepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMoveCallback(SweepMoveCallback callback) {
        this.callback = callback;
    }

    /** Snaps the row closed. */
    public void reset() {
        scrollTo(0, 0);
        callback.onSweepEnd();
    }

    /** The scroll that shows the whole actions holder: past the right edge, or the left in RTL. */
    private int openScroll() {
        int width = getChildAt(1).getWidth();
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -width : width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        View actions = getChildAt(1);
        int actionsWidth = actions.getMeasuredWidth();
        int actionsLeft = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -actionsWidth : width;
        getChildAt(0).layout(0, 0, width, height);
        actions.layout(actionsLeft, 0, actionsLeft + actionsWidth, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downScroll = getScrollX();
            sweeping = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startSweepIfSideways(event);
        }
        return sweeping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startSweepIfSideways(event)) {
                    int open = openScroll();
                    int x = downScroll + (int) (downX - event.getX());
                    scrollTo(Math.max(Math.min(x, Math.max(open, 0)), Math.min(open, 0)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sweeping) {
                    sweeping = false;
                    if (Math.abs(getScrollX()) * 2 > Math.abs(openScroll())) {
                        scrollTo(openScroll(), 0);
                    } else {
                        reset();
                    }
                }
                break;
        }
        // The whole gesture is kept, so a sweep can start anywhere on the row.
        return true;
    }

    /**
     * A move that is mostly sideways and past the touch slop starts a sweep: the list stops
     * scrolling, the other rows close and this row's callback hears the start.
     */
    private boolean startSweepIfSideways(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        if (!sweeping && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
            sweeping = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            callback.onOtherSweepsReset();
            callback.onSweepStart();
        }
        return sweeping;
    }

    public interface SweepMoveCallback {
        /** A sweep of this row began. */
        void onSweepStart();

        /** This row is closed again. */
        void onSweepEnd();

        /** This row is being swept, so the others close. */
        void onOtherSweepsReset();
    }
}
