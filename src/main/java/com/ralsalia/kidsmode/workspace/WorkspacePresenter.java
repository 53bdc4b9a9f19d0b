/*
 * Keeps the workspace's pages in step across three places: an ordered list of screen ids, a map
 * from id to CellLayout, and the View's child pages. insertScreen writes all three at the same
 * index, and bindScreenIds and clearScreens build the pages through it. A page keyed by -201
 * serves as a trailing empty screen. convertLastScreenToEmpty relabels the last removable page
 * with that id, snapToEmptyScreen animates it away, and addScreen turns it into a real screen with
 * a new model id. Most changes are refused while the controller is locked, and removals,
 * conversions and addScreen save the id order through controller.saveScreenIds.
 */
package com.ralsalia.kidsmode.workspace;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;

import com.ralsalia.kidsmode.common.IterableLongSparseArray;
import com.ralsalia.kidsmode.launcher.BaseLauncherPresenter;
import com.ralsalia.kidsmode.model.LauncherModel;
import com.ralsalia.kidsmode.view.CellLayout;

import java.util.ArrayList;

public class WorkspacePresenter implements WorkspaceContract.Presenter {
    private WorkspaceContract.View view;
    protected LauncherModel model;
    protected BaseLauncherPresenter controller;
    protected Context context;
    /**
     * Map from screen id to its layout; it must hold the same ids as screenIds, which alone
     * carries the page order.
     */
    protected IterableLongSparseArray<CellLayout> screenLayouts = new IterableLongSparseArray<>();
    protected ArrayList<Long> screenIds = new ArrayList<>();
    /**
     * Removal of the -201 screen set up by animateEmptyScreen; it runs and is cleared when the
     * animation ends, or is dropped early by removeEmptyScreens when that keeps a layout as the
     * empty screen.
     */
    private Runnable pendingSnap;
    /**
     * Set when removeEmptyScreens is called mid-scroll, so resumePendingRemoval can repeat the
     * call once scrolling stops.
     */
    private boolean deferRemoval = false;


    public WorkspacePresenter(WorkspaceContract.View view, LauncherModel model, BaseLauncherPresenter controller, Context context){
        this.view = view;
        this.model = model;
        this.controller = controller;
        // The presenter registers itself with the controller and then with the view, and both hold
        // this instance from here on.
        this.controller.attachWorkspacePresenter(this);
        this.context = context;
        this.view.setPresenter(this);
    }

    public long[] getDefaultScreenIds() {
        return new long[] { 0 };
    }

    @Override
    public void addDefaultScreen() {
        // The default id 0 always goes in at index 0, before the view is told.
        long screenId = getDefaultScreenId();
        insertScreen(screenId,0);
        view.onDefaultScreenAdded();
    }

    @Override
    public void bindScreenIds(ArrayList<Long> orderedScreenIds){
        // getCurrentScreenIndex returns 0, so index 0 of the ordered ids is skipped and must
        // already be filled, for example by the default screen. With ids [0, 5, 7], 5 is inserted
        // at 1 and 7 at 2. ArrayList.add(index) needs each index to be at most the current size,
        // so the skipped slot has to be present first.
        int currentScreenIndex = getCurrentScreenIndex();
        final int count = orderedScreenIds.size();
        for (int i = 0; i < count; i++) {
            if (i == currentScreenIndex) {
                continue;
            }
            long screenId = orderedScreenIds.get(i);
            insertScreen(screenId, i);
        }

        // Add the empty screen
        if (!view.isWorkspaceEmpty()) {
            view.setupEmptyScreen();
        }
    }

    public boolean isDefaultScreen(long screenId) {
        return screenId == 0;
    }

    public long getDefaultScreenId() {
        return 0;
    }

    @Override
    public void addCustomScreen() {
        // Add the empty screen if it is missing
        if (!screenLayouts.containsKey(-201L)) {
            // The -201 screen is added at the view's new-screen index only when absent, so
            // repeated calls add it once.
            long screenId = -201L;
            addScreenWithId(screenId);
        }
    }

    public void snapToScreen(final int delay, final boolean animate) {
        // When locked, nothing is scheduled or snapped.
        if (controller.isLocked()) return;
        if (delay > 0) {
            view.postDelayedAction(new Runnable() {
                public void run() {
                    snapToEmptyScreen(animate);
                }
            }, delay);
        } else {
            snapToEmptyScreen(animate);
        }
    }

    public void clearScreens() {
        // Remove all the screens and re-build.
        view.startBinding();
        // View, id list and layouts are all emptied before the default screen is re-added, since
        // insertScreen throws on an id that still exists.
        view.removeAllScreenViews();
        screenIds.clear();
        screenLayouts.clear();
        addDefaultScreen();
        view.finishBinding();
    }

    @Override
    public void removeEmptyScreens(){
        if (controller.isLocked()) return;

        // Until scrolling is finished, we can't remove empty screen
        if (view.isScrolling()) {
            deferRemoval = true;
            return;
        }

        final ArrayList<Long> screenToRemove = new ArrayList<Long>();
        // 1. First search for all empty screens in screenLayouts.
        for (int i = 0, count = screenLayouts.size(); i < count; i++) {
            long screenId = screenLayouts.keyAt(i);
            // The default screen (id 0) is never collected, whatever the view reports about
            // removability.
            if (!isDefaultScreen(screenId) && view.isRemovableScreen(screenLayouts.get(screenId))) {
                screenToRemove.add(screenId);
            }
        }

        // 2. Then we remove all empty screens in screenLayouts.
        int newCurrentPage = view.getNextPage();
        int leftToScan = view.getLastScreenIndex() + 1;
        int screensRemoved = 0;
        for (Long screenId: screenToRemove) {
            final CellLayout cl = screenLayouts.get(screenId);
            // The index is read before screenIds.remove, after which indexOfScreen would return
            // -1. Each index is taken against the list as already shortened by earlier passes of
            // this loop.
            final int index = indexOfScreen(screenId);
            screenLayouts.remove(screenId);
            screenIds.remove(screenId);

            // The page is removed while the view still holds more pages than leftToScan, or when
            // the empty screen -201 already exists. Otherwise its layout is kept under -201 as the
            // empty screen and any pending snap is dropped.
            if (view.getScreenCount() > leftToScan || screenLayouts.containsKey(-201L)) {
                // Counts removed pages that lie left of the target page, so the page can be
                // shifted back. Example: if two removed pages lie left of next page 3, the current
                // page becomes 1.
                if (view.getFirstScreenIndex() + index < newCurrentPage) screensRemoved++;
                view.removeScreenView(cl);
            } else {
                // Otherwise keep the layout as the empty screen.
                pendingSnap = null;
                screenLayouts.put(-201L, cl);
                screenIds.add(-201L);
            }
        }

        // 3. Once screens removed, save the ids.
        if (!screenToRemove.isEmpty()) controller.saveScreenIds(screenIds);

        // 4. Restore the new position of current page.
        if (screensRemoved >= 0) view.setCurrentPage(newCurrentPage - screensRemoved);
    }

    private void snapToEmptyScreen(final boolean animate) {
        convertLastScreenToEmpty();
        if (hasEmptyScreen()) {
            // Page position of the empty screen in the view: its list index offset by the view's
            // first screen index.
            final int emptyIndex = view.getFirstScreenIndex() + indexOfScreen(-201L);
            final int nextPage = view.getNextPage();
            // If the workspace is heading to the empty screen, it snaps one page back with
            // duration 400 and the empty screen animates after the same 400 delay. Otherwise it
            // stays on its page and the empty screen animates at once.
            if (nextPage == emptyIndex) {
                view.snapToPage(nextPage - 1, 400);
                animateEmptyScreen(400,150, animate);
            } else {
                view.snapToPage(nextPage, 0);
                animateEmptyScreen(0,150, animate);
            }
        } else if (animate){
            removeEmptyScreens();
        }
    }

    @Override
    public void resumePendingRemoval() {
        // Acts only when removeEmptyScreens was put off by a scroll.
        if (deferRemoval) {
            removeEmptyScreens();
            deferRemoval = false;
        }
    }

    public boolean isLoading() {
        return false;
    }

    public boolean hasEmptyScreen(){
        int screenCount = view.getScreenCount();
        int firstScreenIndex = view.getFirstScreenIndex();
        int availableScreenCount = screenCount - firstScreenIndex;
        // The -201 layout counts as an empty screen only when the view has more than one page from
        // its first screen index on. Example: 3 pages with first index 1 give 2 available, so
        // true; 2 pages with first index 1 give false.
        return screenLayouts.containsKey(-201L) && availableScreenCount > 1;
    }

    public long addScreen(){
        // Returns -1 and changes nothing when locked.
        if (controller.isLocked()) return -1;
        // Reuse the empty screen layout for the new screen id.
        final CellLayout emptyScreen = screenLayouts.get(-201L);
        screenLayouts.remove(-201L);
        screenIds.remove(Long.valueOf(-201L));

        // The new id is appended, so it becomes the last entry in screenIds, and the order is
        // saved at once.
        long newScreenId = model.newScreenId();
        screenLayouts.put(newScreenId, emptyScreen);
        screenIds.add(newScreenId);
        controller.saveScreenIds(screenIds);
        return newScreenId;
    }

    public int indexOfScreen(long screenId){
        // Index in the id list, or -1 when the id is absent; it does not include the view's first
        // screen index offset.
        return screenIds.indexOf(screenId);
    }


    public CellLayout getScreenLayout(long screenId) {
        return screenLayouts.get(screenId);
    }


    public int getCurrentScreenIndex(){
        // Always 0, so getCurrentPage equals the view's first screen index.
        return 0;
    }

    public int getCurrentPage(){
        return view.getFirstScreenIndex() + getCurrentScreenIndex();
    }


    public long getScreenId(int index) {
        // Out-of-range indexes give -1 rather than throwing.
        if (index < 0 || index >= screenIds.size()) return -1;
        return screenIds.get(index);
    }

    @Override
    public boolean canScroll() {
        return !controller.isLocked();
    }

    @Override
    public boolean isDragAllowed() {
        return !controller.isDragLocked();
    }

    private void addScreenWithId(long screenId) {
        // The position comes from the view, not from the size of the id list.
        int insertIndex = view.getNewScreenIndex();
        insertScreen(screenId, insertIndex);
    }

    protected void insertScreen(long screenId, int insertIndex) {
        // Duplicate ids throw, so each id maps to one layout.
        if (screenLayouts.containsKey(screenId)) {
            throw new RuntimeException("Screen id " + screenId + " already exists!");
        }

        CellLayout newScreen = view.createScreenLayout();
        screenLayouts.put(screenId, newScreen);
        // The id list and the view take the new screen at the same index, so list order matches
        // page order after the first screen index.
        screenIds.add(insertIndex, screenId);
        view.addScreenView(newScreen, insertIndex);
    }

    private void animateEmptyScreen(int delay, int duration, final boolean animate){
        final CellLayout emptyScreenView = screenLayouts.get(-201L);
        if (emptyScreenView == null) {
            return;
        }

        // Run at animation end, the removal checks hasEmptyScreen again, because the screen may
        // have been converted or removed in the meantime. When animate is set, it also triggers a
        // removeEmptyScreens pass.
        pendingSnap = new Runnable() {
            public void run() {
                if(hasEmptyScreen()) {
                    screenLayouts.remove(-201L);
                    screenIds.remove(Long.valueOf(-201L));
                    view.removeScreenView(emptyScreenView);
                    if (animate) removeEmptyScreens();
                    view.onEmptyScreenRemoved();
                }
            }
        };
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // removeEmptyScreens may have cleared pendingSnap before the animation ended, and
                // then the empty screen stays.
                if (pendingSnap != null) {
                    pendingSnap.run();
                    pendingSnap = null;
                }
            }
        };
        view.animateScreenToIndex(emptyScreenView,delay, duration, listener);
    }

    /**
     * Convert the last screen view to empty screen, which will be used for
     * maintaining last empty screen view.
     */
    private void convertLastScreenToEmpty() {
        // When locked, no conversion takes place.
        if (controller.isLocked()) return;

        // 1. Check if we already have an empty screen. We don't convert if it already exists.
        if (hasEmptyScreen() || screenIds.size() == 0) return;

        // 2. Prepare to convert the last screen to empty screen.
        final long lastScreenId = screenIds.get(screenIds.size() - 1);
        final CellLayout lastScreenLayout = screenLayouts.get(lastScreenId);
        // Only a removable, unlocked last page is relabelled. Its layout keeps its place at the
        // end, because its id is removed and -201 is appended.
        if (view.isRemovableScreen(lastScreenLayout) && !view.isScreenLocked(lastScreenLayout)) {
            screenLayouts.remove(lastScreenId);
            screenIds.remove(lastScreenId);
            screenLayouts.put(-201L, lastScreenLayout);
            screenIds.add(-201L);
            controller.saveScreenIds(screenIds);
        }
    }
}
