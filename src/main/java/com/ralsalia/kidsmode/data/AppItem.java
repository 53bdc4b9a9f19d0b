package com.ralsalia.kidsmode.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.compat.AppEntry;

/**
 * A row of an app list: the app's name, its icon in the given config's style, and whether the
 * row is ticked.
 */
public class AppItem {
    private final AppEntry entry;
    private final AppConfig appConfig;
    private boolean checked;

    public AppItem(Context context, ResolveInfo info, AppConfig appConfig) {
        entry = new AppEntry(context, info);
        this.appConfig = appConfig;
    }

    public String getItemName() {
        return KidsModeUtils.processTitle(entry.getLabel());
    }

    public Bitmap getItemIcon(Context context) {
        return appConfig.getIcon(entry.getComponentName());
    }

    public ComponentName getItemIntentComponent() {
        return entry.getComponentName();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
