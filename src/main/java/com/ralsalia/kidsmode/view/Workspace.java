/*
 * The home screen's CellLayout pages, laid out at one workspace width apart and shown by
 * horizontal scroll offset. A drag moves the scroll directly, clamped to the pages. Release picks
 * a page and snapToPage starts a FlingScroller run toward it. computeScroll advances that run on
 * each frame; when it ends, it commits nextPage into currentPage and tells the presenter through
 * resumePendingRemoval. The presenter field stays null until setPresenter is called, and the touch
 * handlers, getScreenWithId and setupEmptyScreen all use it.
 */
package com.ralsalia.kidsmode.view;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralsalia.kidsmode.GridSize;
import com.ralsalia.kidsmode.launcher.BaseLauncherPresenter;
import com.ralsalia.kidsmode.launcher.LauncherContract;
import com.ralsalia.kidsmode.model.LauncherModel;
import com.ralsalia.kidsmode.ui.FlingScroller;
import com.ralsalia.kidsmode.workspace.WorkspaceContract;
import com.ralsalia.kidsmode.workspace.WorkspacePresenter;

/**
 * The home screen's pages side by side, one screen wide each; a horizontal swipe or fling turns
 * the page. Its context must be the launcher screen, whose grid sizes the pages.
 */
public class Workspace extends ViewGroup implements WorkspaceContract.View {
    private static final int SNAP_DURATION = 300;
    private WorkspaceContract.Presenter presenter;
    private final FlingScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastMotionX;
    private boolean dragging;
    /**
     * currentPage is the page showing at rest; onLayout scrolls back to it whenever no snap is
     * running.
     */
    private int currentPage;
    /**
     * -1 means no snap is pending. Otherwise it holds the target of the running snap until
     * computeScroll commits it.
     */
    private int nextPage = -1;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new FlingScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Creates this view's presenter, which registers with the controller and with this view.
     */
    public void bindController(BaseLauncherPresenter controller, LauncherModel model) {
        // The new presenter is not kept here; it reaches this view only through setPresenter.
        new WorkspacePresenter(this, model, controller, getContext());
    }

    @Override
    public void setPresenter(Object presenter) {
        this.presenter = (WorkspaceContract.Presenter) presenter;
    }

    public CellLayout getScreenWithId(long screenId) {
        return presenter.getScreenLayout(screenId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Each page gets exactly the workspace size minus padding, whatever its own layout params
        // say.
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(
                width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int pageHeightSpec = MeasureSpec.makeMeasureSpec(
                height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(pageWidthSpec, pageHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // The stride is the full width, padding included, so page i's scroll position is i
            // times getWidth. With a width of 1080, page 2 starts at 2160 plus the left padding.
            int left = i * getWidth() + getPaddingLeft();
            page.layout(left, getPaddingTop(), left + page.getMeasuredWidth(),
                    getPaddingTop() + page.getMeasuredHeight());
        }
        // Realigns to currentPage after a size change, but only when no snap is running, so a
        // relayout never jumps a snap mid-way.
        if (scroller.isFinished()) {
            scrollTo(currentPage * getWidth(), 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.update()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (nextPage != -1) {
            currentPage = nextPage;
            nextPage = -1;
            presenter.resumePendingRemoval();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both handlers feed the tracker, so the release velocity also covers moves seen before
        // this view took the gesture.
        trackMotion(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastMotionX = ev.getX();
            // A press during a running snap catches the page at once and is kept from the
            // children.
            dragging = !scroller.isFinished();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(ev.getX() - lastMotionX) > touchSlop && presenter.canScroll()) {
            dragging = true;
            // Restarting from here keeps the page from jumping by the touch slop.
            lastMotionX = ev.getX();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackMotion(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                // Keeping the down lets this view receive the later moves when no child took the
                // press.
                return true;
            case MotionEvent.ACTION_MOVE:
                // This also starts a drag when onInterceptTouchEvent never ran for these moves.
                // Because && binds tighter than ||, it reads: already dragging, or (past slop and
                // scrolling allowed).
                if (dragging || Math.abs(ev.getX() - lastMotionX) > touchSlop && presenter.canScroll()) {
                    dragging = true;
                    // With 3 pages 1080 px wide, scroll is held within 0 to 2160; with no pages it
                    // stays 0.
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // Moving the finger left lowers x and raises scroll, which shows the next
                    // page.
                    int x = (int) (getScrollX() + lastMotionX - ev.getX());
                    scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
                    lastMotionX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    // Nearest page: a scroll of 1700 at a width of 1080 is 1.57, which rounds to
                    // page 2. Math.max(1, …) avoids division by zero before the first layout.
                    int page = Math.round((float) getScrollX() / Math.max(1, getWidth()));
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // A fling overrides the nearest page. Positive velocity (finger moving
                        // right) goes one page back from getNextPage, negative one page forward.
                        // So a fling moves at most one page from the settled or targeted page;
                        // snapToPage clamps the result.
                        page = velocity > 0 ? getNextPage() - 1 : getNextPage() + 1;
                    }
                    snapToPage(page, SNAP_DURATION);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void trackMotion(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Clearing on each down keeps an earlier gesture's speed out of this one.
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    public void snapToPage(int page, int duration) {
        // With no pages the upper bound is -1, and the outer max still yields page 0.
        page = Math.max(0, Math.min(getChildCount() - 1, page));
        nextPage = page;
        // The scroller gets the remaining distance: from 1700 to page 2 at a width of 1080, that
        // is 460.
        scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, duration);
        // Invalidating makes the next draw call computeScroll, which drives the animation.
        invalidate();
    }

    @Override
    public void setCurrentPage(int page) {
        // Cancelling the snap and clearing nextPage stops computeScroll from later overriding this
        // page or calling resumePendingRemoval.
        scroller.abortAnimation();
        nextPage = -1;
        currentPage = Math.max(0, Math.min(getChildCount() - 1, page));
        scrollTo(currentPage * getWidth(), 0);
    }

    @Override
    public int getNextPage() {
        return nextPage != -1 ? nextPage : currentPage;
    }

    @Override
    public boolean isScrolling() {
        return dragging || !scroller.isFinished();
    }

    @Override
    public void addScreenView(CellLayout screenLayout, int insertIndex) {
        addView(screenLayout, insertIndex);
    }

    @Override
    public void removeScreenView(CellLayout screenLayout) {
        removeView(screenLayout);
        // Keeps currentPage within the remaining pages. The realigning scroll happens in onLayout.
        currentPage = Math.min(currentPage, Math.max(0, getChildCount() - 1));
    }

    @Override
    public void removeAllScreenViews() {
        removeAllViews();
        setCurrentPage(0);
    }

    @Override
    public int getFirstScreenIndex() {
        return 0;
    }

    @Override
    public int getNewScreenIndex() {
        // New screens are appended, so their index equals the current count.
        return getChildCount();
    }

    @Override
    public int getScreenCount() {
        return getChildCount();
    }

    /**
     * The default page is the last one that must always stay.
     */
    @Override
    public int getLastScreenIndex() {
        return getFirstScreenIndex();
    }

    @Override
    public boolean isWorkspaceEmpty() {
        // True also when there are no pages. A single page holding any child makes it false.
        for (int i = 0; i < getChildCount(); i++) {
            if (!isRemovableScreen((CellLayout) getChildAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CellLayout createScreenLayout() {
        // The grid's columns and rows become the page's countX and countY.
        GridSize grid = ((LauncherContract.LauncherView) getContext()).getGridSize();
        return new CellLayout(getContext(), grid.columns, grid.rows);
    }

    @Override
    public void postDelayedAction(Runnable r, long delay) {
        postDelayed(r, delay);
    }

    @Override
    public boolean isRemovableScreen(CellLayout screenLayout) {
        return screenLayout.getShortcutsAndWidgets().getChildCount() == 0;
    }

    @Override
    public boolean isScreenLocked(CellLayout screenLayout) {
        return false;
    }

    /**
     * The trailing empty page takes dropped items, so it is there only while items may be dragged.
     */
    @Override
    public void setupEmptyScreen() {
        if (presenter.isDragAllowed()) {
            presenter.addCustomScreen();
        }
    }

    @Override
    public void animateScreenToIndex(CellLayout empty, int delay, int duration,
            AnimatorListenerAdapter listenerAdapter) {
        // Only fades the given page to transparent after the delay; it is neither moved nor
        // removed here. The listener hears when the fade ends.
        empty.animate().alpha(0).setStartDelay(delay).setDuration(duration).setListener(listenerAdapter);
    }

    @Override
    public void startBinding() {
    }

    @Override
    public void finishBinding() {
    }

    @Override
    public void onDefaultScreenAdded() {
    }

    @Override
    public void onEmptyScreenRemoved() {
    }
}
