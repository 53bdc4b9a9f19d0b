package com.ralsalia.kidsmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;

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
}
