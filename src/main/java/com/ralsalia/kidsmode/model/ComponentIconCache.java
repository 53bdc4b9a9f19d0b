/*
 * Caches activity icons per component and style. On a miss, the icon is loaded from the package
 * manager, turned into a bitmap and scaled to a square of iconSize.
 */
package com.ralsalia.kidsmode.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.ralsalia.kidsmode.IconConfig;
import com.ralsalia.kidsmode.common.BitmapUtils;

import java.util.HashMap;

/**
 * Activity icons from the package manager, scaled to the icon size and kept per component and style.
 */
public class ComponentIconCache {
    private final Context context;
    private final HashMap<String, Bitmap> icons = new HashMap<>();

    public ComponentIconCache(Context context) {
        this.context = context;
    }

    /**
     * Null when the component is not installed.
     */
    public synchronized Bitmap getIcon(ComponentName componentName, IconConfig iconConfig, int style) {
        // For example, com.a/com.a.Main with style 1 gives the key "com.a/com.a.Main#1". The icon
        // size is not part of the key, so later calls get whatever size was loaded first.
        String key = componentName.flattenToString() + "#" + style;
        Bitmap icon = icons.get(key);
        if (icon == null) {
            try {
                icon = BitmapUtils.scaleBitmap(BitmapUtils.drawableToBitmap(
                        context.getPackageManager().getActivityIcon(componentName)),
                        iconConfig.iconSize, iconConfig.iconSize);
            } catch (PackageManager.NameNotFoundException e) {
                // Misses for components that are not installed are not cached, so a later call
                // tries the lookup again.
                return null;
            }
            icons.put(key, icon);
        }
        return icon;
    }
}
