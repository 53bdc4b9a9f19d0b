package com.ralsalia.kidsmode.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.ralsalia.kidsmode.compat.AppEntry;
import com.ralsalia.kidsmode.compat.ResultCallback;

/**
 * An installed app with a launcher activity.
 */
public class AppInfo extends ItemInfo {
    /** Set in flags for an app that is not part of the system image. */
    public static final int DOWNLOADED_FLAG = 1;
    /** Set in flags for a system app that has been updated. */
    public static final int UPDATED_SYSTEM_APP_FLAG = 2;

    public Intent intent;
    public int flags;
    public int isDisabled;

    public static Intent makeLaunchIntent(Context context, AppEntry appEntry, ResultCallback user) {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(appEntry.getComponentName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    public static int initFlags(AppEntry appEntry) {
        int appFlags = appEntry.getApplicationInfo().flags;
        int flags = 0;
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
        } else if ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            flags |= UPDATED_SYSTEM_APP_FLAG;
        }
        return flags;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }
}
