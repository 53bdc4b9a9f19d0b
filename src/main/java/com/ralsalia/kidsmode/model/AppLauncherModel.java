/*
 * Relays LauncherApps package events to the presenter's callbacks. setCallbacks first unregisters
 * any earlier LauncherApps callback, then, for a non-null target, registers a new one on a Handler
 * for the main looper. Every event therefore reaches the presenter on the main thread, with its
 * UserHandle turned into a ResultCallback. Passing null, as onDestroyAnimation does, only
 * unregisters.
 */
package com.ralsalia.kidsmode.model;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.launcher.LauncherContract;

/**
 * The home screen model of the launcher's apps: the store, and the system's news of apps that
 * are added, changed, removed, made (un)available or (un)suspended, handed on to the callbacks on
 * the main thread.
 */
public class AppLauncherModel extends LauncherModel {
    /**
     * At most one registration is held. Replacing it first stops a second setCallbacks from
     * delivering each event twice.
     */
    private LauncherApps.Callback appsCallback;

    public AppLauncherModel(Context context) {
        super(context);
    }

    @Override
    public void setCallbacks(final LauncherContract.Callbacks callbacks) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (appsCallback != null) {
            launcherApps.unregisterCallback(appsCallback);
            appsCallback = null;
        }
        if (callbacks == null) {
            return;
        }
        // callbacks is captured as final, so each registration reports to the target that was
        // passed in that call.
        appsCallback = new LauncherApps.Callback() {
            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                callbacks.onPackageRemoved(packageName, ResultCallback.fromUser(user));
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                callbacks.onPackageAdded(packageName, ResultCallback.fromUser(user));
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                callbacks.onPackageChanged(packageName, ResultCallback.fromUser(user));
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
                callbacks.onPackagesAvailable(packageNames, ResultCallback.fromUser(user), replacing);
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
                callbacks.onPackagesUnavailable(packageNames, ResultCallback.fromUser(user), replacing);
            }

            @Override
            public void onPackagesSuspended(String[] packageNames, UserHandle user) {
                callbacks.onPackagesSuspended(packageNames, ResultCallback.fromUser(user));
            }

            @Override
            public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
                callbacks.onPackagesUnsuspended(packageNames, ResultCallback.fromUser(user));
            }
        };
        // The main-looper Handler moves the system's callbacks onto the main thread, where
        // BaseLauncherPresenter reads its lists under dataLock.
        launcherApps.registerCallback(appsCallback, new Handler(Looper.getMainLooper()));
    }
}
