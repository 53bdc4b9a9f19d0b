package com.ralsalia.kidsmode;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Surface;

import java.util.ArrayList;

/**
 * The home screen's grid and the device's layout around it: the system bar insets, the bottom
 * bar's margins, and whether the bar stands at a side (landscape). Listeners hear of every change.
 */
public class GridSize {
    public interface LauncherPresenter {
        void onLauncherLayoutChanged();
    }

    public int columns = 4;
    public int rows = 4;
    public final Rect insets = new Rect();
    public int bottomBarBottomMargin;
    public int bottomBarStartMargin;
    /** Landscape with the device turned so that the bar side is on the left. */
    public boolean isSeascape;
    private boolean landscape;
    private final ArrayList<LauncherPresenter> listeners = new ArrayList<>();

    public GridSize(Activity activity) {
        bottomBarBottomMargin = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        bottomBarStartMargin = bottomBarBottomMargin;
        updateOrientation(activity);
    }

    public boolean isVerticalBarLayout() {
        return landscape;
    }

    public void addLayoutChangeListener(LauncherPresenter listener) {
        listeners.add(listener);
    }

    public void removeLayoutChangeListener(LauncherPresenter listener) {
        listeners.remove(listener);
    }

    /**
     * Re-reads the orientation and rotation, as after a configuration change.
     */
    public void updateOrientation(Activity activity) {
        boolean wasLandscape = landscape;
        boolean wasSeascape = isSeascape;
        landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        isSeascape = landscape
                && activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270;
        if (landscape != wasLandscape || isSeascape != wasSeascape) {
            notifyLayoutChanged();
        }
    }

    public void setInsets(Rect newInsets) {
        if (!insets.equals(newInsets)) {
            insets.set(newInsets);
            notifyLayoutChanged();
        }
    }

    private void notifyLayoutChanged() {
        for (LauncherPresenter listener : new ArrayList<>(listeners)) {
            listener.onLauncherLayoutChanged();
        }
    }
}
