package com.ralsalia.kidsmode;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class KidsModeUtils {

    /**
     * The app's one preferences file, the one PreferenceUtils reads.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceUtils.getPrefs(context);
    }

    /**
     * Today's date, e.g. "2026-12-16"; the usage tables store it to tell a new day.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Today's 1-based weekday in PeriodSlots.WEEK_DAYS order: Monday is 1, Sunday is 7.
     */
    public static int getCurrentDayIndex() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return (dayOfWeek + 5) % 7 + 1;
    }

    public static boolean isValidDayIndex(int dayIndex) {
        return dayIndex >= 1 && dayIndex <= PeriodSlots.WEEK_DAYS.length;
    }

    /**
     * The column name of a valid 1-based weekday.
     */
    public static String toDayKey(int dayIndex) {
        return PeriodSlots.WEEK_DAYS[dayIndex - 1];
    }

    /**
     * The title without leading and trailing spaces; null stays null.
     */
    public static String processTitle(CharSequence title) {
        return title != null ? title.toString().trim() : null;
    }

    /**
     * The bitmap as PNG bytes, the form the launcher store keeps icons in.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Maps coord, a point in the descendant, in place into the root's coordinates through every
     * view's position and transform on the way, and returns the scale they add up to. The root's
     * own scroll is taken off only when includeRootScroll is set.
     */
    public static float getDescendantCoordWithScale(View descendant, View root, int[] coord,
            boolean includeRootScroll) {
        float[] point = {coord[0], coord[1]};
        float scale = 1.0f;
        View view = descendant;
        while (view != root) {
            view.getMatrix().mapPoints(point);
            scale *= view.getScaleX();
            View parent = (View) view.getParent();
            point[0] += view.getLeft() - (parent != root || includeRootScroll ? parent.getScrollX() : 0);
            point[1] += view.getTop() - (parent != root || includeRootScroll ? parent.getScrollY() : 0);
            view = parent;
        }
        coord[0] = Math.round(point[0]);
        coord[1] = Math.round(point[1]);
        return scale;
    }
}
