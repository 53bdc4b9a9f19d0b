/*
 * Stores the Application in a static field for code lacking a Context.
 */
package com.ralsalia.kidsmode;

import android.app.Application;

public class KidsModeApplication extends Application {

    private static KidsModeApplication instance;

    /**
     * Null before onCreate runs.
     */
    public static KidsModeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
