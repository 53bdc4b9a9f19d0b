package com.ralsalia.kidsmode;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new application; the app's process-wide singletons are cleared
 * so that none of them keeps the previous test's context or state.
 */
public class TestApp {
    public static Context reset() {
        clear("com.ralsalia.kidsmode.ServiceLocator", "instance");
        clear("com.ralsalia.kidsmode.kidsmode.KidsModeManager", "instance");
        clear("com.ralsalia.kidsmode.common.PreferenceUtils", "prefs");
        return RuntimeEnvironment.getApplication();
    }

    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
