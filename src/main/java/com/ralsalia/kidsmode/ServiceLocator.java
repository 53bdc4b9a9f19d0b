package com.ralsalia.kidsmode;

import android.app.ActivityManager;
import android.content.Context;

import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;

/**
 * Hands out the app-wide services by key. Key 2 is the kids icon factory.
 */
public class ServiceLocator {

    private static ServiceLocator instance;
    private AppConfig iconFactory;

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public static Context getAppContext() {
        return KidsModeApplication.getInstance();
    }

    /**
     * Built on first use; any other key has no service and gives null.
     */
    public synchronized AppConfig getAppConfig(int key) {
        if (key != 2) {
            return null;
        }
        if (iconFactory == null) {
            Context context = getAppContext();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            iconFactory = new ContactIconFactory(context, new IconConfig(am.getLauncherLargeIconSize()));
        }
        return iconFactory;
    }
}
