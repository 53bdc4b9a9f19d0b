/*
 * Keeps one shared controller that adds a tinted overlay window when enabled and removes it when
 * disabled. setEnabled records the flag at once and posts the window change to the main looper. As
 * a result filterView is only read and written on the main thread, while isEnabled can answer from
 * any thread.
 */
package com.ralsalia.kidsmode.display;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/**
 * The anti-blue-ray filter: a warm, see-through window over the whole screen while enabled.
 * Calls may come from any thread; the window is changed on the main thread.
 */
public class AntiBlueRayController {
    private static AntiBlueRayController instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View filterView;
    private volatile boolean enabled;

    private AntiBlueRayController(Context context) {
        // The application context is held because the single instance outlives any activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized AntiBlueRayController getInstance(Context context) {
        if (instance == null) {
            instance = new AntiBlueRayController(context);
        }
        return instance;
    }

    /**
     * The filter needs leave to draw over other apps.
     */
    public static boolean isSupported(Context context) {
        // Before API 23 the overlay permission is granted at install, and Settings.canDrawOverlays
        // exists only from API 23.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Repeated calls with the same value do nothing extra: applyFilter adds a view
                // only when none exists and removes one only when it does.
                applyFilter(enabled);
            }
        });
    }

    private void applyFilter(boolean on) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (on && filterView == null) {
            filterView = new View(context);
            // ARGB orange at alpha 0x40, about a quarter opaque.
            filterView.setBackgroundColor(0x40FF9800);
            // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; the flags make the
            // window neither focusable nor touchable, so keys and touches pass through to the apps
            // below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(filterView, params);
        } else if (!on && filterView != null) {
            windowManager.removeView(filterView);
            filterView = null;
        }
    }
}
