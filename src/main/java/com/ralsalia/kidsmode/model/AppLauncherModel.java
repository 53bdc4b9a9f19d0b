package com.ralsalia.kidsmode.model;

import android.content.Context;

/**
 * The home screen model of the launcher's apps.
 */
public class AppLauncherModel extends LauncherModel {
    public AppLauncherModel(Context context) {
        super(context);
    }
}
