package com.ralsalia.kidsmode;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;
import com.tcl.kidsmode.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class KidsModeUtils {

    /**
     * Set while views animate their outlines, so that the outline animator does not invalidate.
     */
    public static boolean skipInvalidate = false;

    /**
     * "00" to "23" and "00" to "59": the labels of the hour and minute pickers.
     */
    public static final String[] hourLabels = numberLabels(24);
    public static final String[] minuteLabels = numberLabels(60);

    private static String[] numberLabels(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.US, "%02d", i);
        }
        return labels;
    }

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

    public static boolean isRtl(Resources res) {
        return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True when begin (hour, minute) comes before end.
     */
    public static boolean isValidRange(int beginHour, int beginMinute, int endHour, int endMinute) {
        return beginHour * 60 + beginMinute < endHour * 60 + endMinute;
    }

    /**
     * The letter a contact's sort key files it under: its first letter in upper case, or "#".
     */
    public static String formatSortKey(String sortKey) {
        if (TextUtils.isEmpty(sortKey)) {
            return "#";
        }
        char first = Character.toUpperCase(sortKey.charAt(0));
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    /**
     * The MD5 of the PIN as 32 hex digits: the form the PIN is stored and compared in.
     */
    public static String hashPassword(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(password.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The PIN screens' own background behind their content.
     */
    public static void setupActivity(Activity activity) {
        activity.getWindow().setBackgroundDrawableResource(R.color.pwd_bg);
    }

    /**
     * First-run setup ends with the first kid account.
     */
    public static boolean isSetupRequired(Context context) {
        return KidsModeManager.getInstance().getKidsAccountId() <= 0;
    }

    /**
     * Kids mode is on from the home's start of it, which saves the kid it works for, until the PIN
     * exits it; the saved kid outlives the process.
     */
    public static boolean isKidsModeActive(Context context) {
        return KidsModeManager.getInstance().getWorkingAccountId() != 0;
    }


    /**
     * Closes the app's screens and opens the device's own home.
     */
    public static void stopKidsMode(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_finish_app"));
        KidsModeNavigator.goHome(context);
    }

    /**
     * The activity the HOME intent opens by default; null while the system would ask.
     */
    public static ComponentName getDefaultHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public static boolean isDefaultLauncher(Context context, ComponentName component) {
        return component.equals(getDefaultHome(context));
    }

    /**
     * True when one of this app's activities is the default home.
     */
    public static boolean isDefaultLauncher(Context context) {
        ComponentName home = getDefaultHome(context);
        return home != null && context.getPackageName().equals(home.getPackageName());
    }

    /**
     * Forgets this app as the preferred home, so the HOME intent asks again.
     */
    public static void resetDefaultLauncher(PackageManager packageManager) {
        packageManager.clearPackagePreferredActivities(ServiceLocator.getAppContext().getPackageName());
    }

    public static void showHomeChooser(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    /**
     * Under 200 MB free where the app keeps its data.
     */
    public static boolean isLowStorage(Context context) {
        return context.getFilesDir().getUsableSpace() < 200L * 1024 * 1024;
    }


    /**
     * Puts the chosen wallpaper behind the home screen.
     */
    public static void applySettings(Activity activity) {
        activity.getWindow().setBackgroundDrawableResource(WallpaperActivity.getWallpaperRes(activity));
    }

    /**
     * A left-right mirror image of the bitmap.
     */
    public static Bitmap mirrorBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap toRoundedBitmap(Bitmap bitmap, int radius) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return rounded;
    }

    /**
     * The overlay, stretched to the base's size, drawn over a copy of the base.
     */
    public static Bitmap overlayBitmaps(Bitmap base, Bitmap overlay) {
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(overlay, base.getWidth(), base.getHeight(), true), 0, 0, null);
        return result;
    }
}
