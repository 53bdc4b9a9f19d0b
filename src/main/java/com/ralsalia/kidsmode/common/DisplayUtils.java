/*
 * Reads display dimensions and orientation: the full physical size through the activity's window
 * manager, and the app-usable size from the resources' display metrics.
 */
package com.ralsalia.kidsmode.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * The whole display, system bars included.
     */
    public static Point getRealSize(Activity activity) {
        Point size = new Point();
        // getRealSize fills the passed Point in place rather than returning a new one.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The area apps draw in.
     */
    public static Point getScreenSize(Context context) {
        // Display metrics leave out system decorations such as the navigation bar, so this can be
        // smaller than getRealSize.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Portrait or landscape, as Configuration.ORIENTATION_*.
     */
    public static int getDisplayMode(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
