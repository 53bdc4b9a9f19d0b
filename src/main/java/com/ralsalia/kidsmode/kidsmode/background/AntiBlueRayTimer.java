/*
 * Keeps the display's blue-light filter on while the repository's anti-blue-ray setting is on.
 * start() switches the filter on at once and then re-applies it on a Timer thread. stop() cancels
 * that timer and switches the filter off. The enabled flag makes repeated start() or stop() calls
 * do nothing.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import com.ralsalia.kidsmode.display.AntiBlueRayController;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;

import java.util.Timer;
import java.util.TimerTask;

public class AntiBlueRayTimer {

    private KidsModeRepository dataStore;
    private AntiBlueRayController antiBlueRayController;
    private Timer timer;
    /**
     * True from a successful start() until the next stop(); applyAntiBlueRay() only acts while it
     * is set.
     */
    private boolean enabled = false;

    AntiBlueRayTimer(BackgroundService service) {
        dataStore = service.getDataStore();
        antiBlueRayController = AntiBlueRayController.getInstance(service);
    }

    void start() {
        // Nothing happens unless the anti-blue-ray switch is on.
        if (!dataStore.isAntiBlueRayOn()) {
            return;
        }

        if (enabled) {
            return;
        }
        enabled = true;

        applyAntiBlueRay();
        timer = new Timer();
        // The first run comes 10000 ms after start and then every 10000 ms, turning the filter
        // back on whenever it is found off.
        timer.schedule(new AntiBlueRayTask(), 10000, 10000);
    }

    synchronized void stop() {
        if (!enabled) {
            return;
        }
        enabled = false;

        timer.cancel();
        timer.purge();
        timer = null;
        // The filter is switched off only if it is currently on.
        if (antiBlueRayController.isEnabled()) {
            antiBlueRayController.setEnabled(false);
        }
    }

    // Runs under the same lock as stop(), so a task already running when stop() comes can't
    // switch the filter back on after it.
    private synchronized void applyAntiBlueRay() {
        if (enabled && !antiBlueRayController.isEnabled()) {
            antiBlueRayController.setEnabled(true);
        }
    }

    private class AntiBlueRayTask extends TimerTask {

        @Override
        public void run() {
            applyAntiBlueRay();
        }
    }
}
