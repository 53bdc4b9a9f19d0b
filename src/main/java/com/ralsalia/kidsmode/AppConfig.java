package com.ralsalia.kidsmode;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads the icons of launcher items at the size of its IconConfig; subclasses give their own look.
 */
public class AppConfig {
    protected Context context;
    protected IconConfig iconConfig;

    public AppConfig(Context context, IconConfig iconConfig) {
        this.context = context;
        this.iconConfig = iconConfig;
    }

    /**
     * The given icon is the fallback when the component has no icon of its own.
     */
    protected Bitmap loadComponentIcon(Bitmap icon, ComponentName componentName) {
        return icon;
    }
}
