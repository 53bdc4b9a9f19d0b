package com.ralsalia.kidsmode.workspace;

import android.animation.AnimatorListenerAdapter;

import com.ralsalia.kidsmode.PresenterView;
import com.ralsalia.kidsmode.view.CellLayout;

import java.util.ArrayList;

/**
 * Pairs the workspace view and presenter. WorkspacePresenter's constructor links them by passing
 * itself to setPresenter.
 */
public class WorkspaceContract {
    /**
     * Page positions here are view positions. They can be offset from positions in the presenter's
     * screen id list by getFirstScreenIndex.
     */
    public interface View extends PresenterView<Presenter> {
        /**
         * Add a screen view.
         *
         * @param screenLayout The screen layout to add.
         * @param insertIndex The insert index.
         */
        void addScreenView(CellLayout screenLayout, int insertIndex);

        /**
         * Remove a screen view.
         *
         * @param screenLayout The screen layout to remove.
         */
        void removeScreenView(CellLayout screenLayout);

        /**
         * Get the index of the first screen.
         */
        int getFirstScreenIndex();

        /**
         * Get the index of the new screen.
         */
        int getNewScreenIndex();

        /**
         * Get the total number of screens.
         *
         * @return The screen count.
         */
        int getScreenCount();

        /**
         * Set current page.
         *
         * @param nextPage The index of page to set.
         */
        void setCurrentPage(int nextPage);

        /**
         * Whether the workspace is empty.
         *
         * @return True means is empty.
         */
        boolean isWorkspaceEmpty();

        /**
         * Create an empty screen layout view.
         * @return The screen view.
         */
        CellLayout createScreenLayout();

        /**
         * Snap to next page.
         *
         * @param nextPage The index of page to set.
         * @param duration The duration of snap animation.
         */
        void snapToPage(int nextPage, int duration);

        /**
         * Get the position of the next page.
         *
         * @return The index of next page.
         */
        int getNextPage();

        /**
         * Run action with delay duration.
         *
         * @param r The runnable of action.
         * @param deeay The delay duration.
         */
        void postDelayedAction(Runnable r, long deeay);

        /**
         * Whether workspace is scrolling.
         *
         * @return True means is scrolling.
         */
        boolean isScrolling();

        /**
         * Whether the screen can be removed.
         *
         * @param screenLayout The screen to check.
         * @return True means can be removed.
         */
        boolean isRemovableScreen(CellLayout screenLayout);

        /**
         * Whether the screen is locked.
         *
         * @param screenLayout The screen to check.
         * @return True means the screen is locked.
         */
        boolean isScreenLocked(CellLayout screenLayout);

        /**
         * Callback for workspace binding finished.
         */
        void finishBinding();

        /**
         * Callback for workspace start binding.
         */
        void startBinding();

        /**
         * Callback for workspace default screen added.
         */
        void onDefaultScreenAdded();

        /**
         * Animate the screen to the target index.
         *
         * @param empty The screen layout to animate.
         * @param delay The delay duration.
         * @param duration The animation duration.
         * @param listenerAdapter The animation listener.
         */
        void animateScreenToIndex(
                CellLayout empty, int delay, int duration, AnimatorListenerAdapter listenerAdapter);

        /**
         * Callback for empty screen removed.
         */
        void onEmptyScreenRemoved();

        /**
         * Remove all screen views.
         */
        void removeAllScreenViews();

        /**
         * Callback for setup empty screen.
         */
        void setupEmptyScreen();

        /**
         * Get the last screen index.
         *
         * @return The screen index.
         */
        int getLastScreenIndex();
    }

    /**
     * Keeps each screen id bound to one CellLayout and holds the display order of those ids.
     */
    public interface Presenter {
        /**
         * Bind the screen ids to the screen layouts.
         *
         * @param screenIds The screen ids to bind.
         */
        void bindScreenIds(ArrayList<Long> screenIds);

        /**
         * Add a screen view.
         */
        void addDefaultScreen();

        /**
         * Add the empty screen if it does not exist yet.
         */
        void addCustomScreen();

        /**
         * Remove all screen views from workspace.
         */
        void clearScreens();

        /**
         * Remove empty screens from view.
         */
        void removeEmptyScreens();


        /**
         * Remove pending screens when scrolling finished.
         */
        void resumePendingRemoval();

        /**
         * Whether the screen layouts have split empty screen view.
         * @return True means contains empty screen view.
         */
        boolean hasEmptyScreen();

        /**
         * Returns the new screen id, or -1 while the controller is locked. In WorkspacePresenter
         * the empty screen's layout is reused under the new id.
         */
        long addScreen();

        /**
         * Equals getFirstScreenIndex plus getCurrentScreenIndex. For example, 1 + 0 gives page 1.
         */
        int getCurrentPage();

        int getCurrentScreenIndex();

        /**
         * Position in the ordered id list, or -1 when the id is not bound.
         */
        int indexOfScreen(long screenId);

        /**
         * Returns -1 when the position is outside the id list.
         */
        long getScreenId(int lastVisiblePosition);

        CellLayout getScreenLayout(long screenId);

        /**
         * False while the controller is locked.
         */
        boolean canScroll();

        /**
         * Always false in WorkspacePresenter.
         */
        boolean isLoading();
        /**
         * Whether apps are draggable.
         * @return True means draggable.
         */
        boolean isDragAllowed();

        /**
         * Snap away from the empty screen, optionally after a delay.
         * @param delay the delay before snapping; no delay when not positive.
         * @param animation whether to remove empty screens afterwards.
         */
        void snapToScreen(int delay, boolean animation);
    }
}
