package com.ralsalia.kidsmode.compat;

import android.content.Context;

/**
 * Labels of launcher items as the system reads them out, badged for the item's user.
 */
public class IconCache {
    private final Context context;

    private IconCache(Context context) {
        this.context = context;
    }

    public static IconCache get(Context context) {
        return new IconCache(context);
    }

    public CharSequence getDescription(CharSequence label, ResultCallback user) {
        return context.getPackageManager().getUserBadgedLabel(label, user.getUser());
    }
}
