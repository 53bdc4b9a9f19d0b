/*
 * Wraps a resolved launcher activity, reading its label once at construction and rebuilding its
 * component name from the activity info on each call.
 */
package com.ralsalia.kidsmode.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

/**
 * An app's launcher activity, as the package manager resolves it for the current user.
 */
public class AppEntry {
    private final ResolveInfo info;
    private final CharSequence label;

    public AppEntry(Context context, ResolveInfo info) {
        this.info = info;
        // Loaded once here so getLabel never queries the package manager again.
        label = info.loadLabel(context.getPackageManager());
    }

    /**
     * The calling process's user, not taken from the ResolveInfo.
     */
    public ResultCallback getUser() {
        return ResultCallback.myUserHandle();
    }

    public CharSequence getLabel() {
        return label;
    }

    public ComponentName getComponentName() {
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    public ApplicationInfo getApplicationInfo() {
        return info.activityInfo.applicationInfo;
    }
}
