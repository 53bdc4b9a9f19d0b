package com.ralsalia.kidsmode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.data.ShortcutInfo;

/**
 * Loads the icons of launcher items at the size of its IconConfig; subclasses give their own look.
 */
public class AppConfig {
    protected Context context;
    protected IconConfig iconConfig;
    private Bitmap defaultIcon;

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

    /**
     * The component's icon in this config's style, or the system's default activity icon.
     */
    public Bitmap getIcon(ComponentName componentName) {
        return loadComponentIcon(getDefaultIcon(), componentName);
    }

    /**
     * Sets the item's icon for the intent's component; usingFallbackIcon tells whether it is the
     * default icon. Icons are always loaded at full resolution.
     */
    public void loadIcon(ShortcutInfo info, Intent intent, ResultCallback user, boolean useLowRes) {
        Bitmap fallback = getDefaultIcon();
        Bitmap icon = loadComponentIcon(fallback, intent.getComponent());
        info.setIcon(icon);
        info.usingFallbackIcon = icon == fallback;
        info.usingLowResIcon = false;
    }

    private synchronized Bitmap getDefaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = BitmapUtils.scaleBitmap(BitmapUtils.drawableToBitmap(
                    context.getPackageManager().getDefaultActivityIcon()),
                    iconConfig.iconSize, iconConfig.iconSize);
        }
        return defaultIcon;
    }
}
