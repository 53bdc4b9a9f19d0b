/*
 * Warns when the device is held lying face-up above the user, using the accelerometer. Each sensor
 * event is turned into a Z angle by Vector, and isLyingDown requires 10 consecutive readings of at
 * least 140 before it reports true. The first such result shows the warm reminder popup and sets
 * kids mode running. The next reading below 140 dismisses it and clears that flag. stop dismisses
 * an open popup and unregisters the listener.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.KidsModeManager;

public class LyingDownProtection implements SensorEventListener {
    private static final String TAG = "LyingDownProtection";

    private BackgroundService service;
    private SensorManager sensorManager;
    private Sensor sensor;
    private float angle;
    private boolean running = false;
    /**
     * Number of consecutive readings at or above 140; any lower reading resets it to 0.
     */
    private int lyingCount = 0;
    private boolean showing = false;
    private KidsModeManager protectionManager;

    LyingDownProtection(BackgroundService service) {
        this.service = service;
        protectionManager = KidsModeManager.getInstance();
    }

    void start() {
        if (running) {
            return;
        }

        running = true;
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Without an accelerometer no listener is registered, but running still becomes true so
        // start is not retried.
        if (sensor != null) {
            sensorManager.registerListener(LyingDownProtection.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void stop() {
        if (!running) {
            return;
        }

        running = false;
        // Dismisses an open popup, so stopping does not leave the warning on screen.
        if (showing) {
            showing = false;
		PopupActivity.dismissWarmReminderDialog(service);
		protectionManager.setKidsModeRunning(false);
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        angle = new Vector(event.values[0], event.values[1], event.values[2]).getZAngle();

        // showing makes the popup calls happen once per change of posture, not on every event.
        if (isLyingDown(angle)) {
            if (!showing) {
                Log.d(TAG, "onSensorChanged: show");
                showing = true;
                PopupActivity.showWarmReminderDialog(service);
		protectionManager.setKidsModeRunning(true);
            }
        } else {
            if (showing) {
                Log.d(TAG, "onSensorChanged: dismiss");
                showing = false;
            	PopupActivity.dismissWarmReminderDialog(service);
            	protectionManager.setKidsModeRunning(false);
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private boolean isLyingDown(float angle) {
        boolean lyingDown = false;

        // Example: nine readings at 150 then one at 130 resets the count and shows nothing; the
        // tenth consecutive reading at 140 or more returns true, as does every later one until a
        // lower reading.
        if (140 <= angle) {
            lyingCount++;
            if (10 <= lyingCount) {
                lyingDown = true;
            }
        } else {
            lyingCount = 0;
        }
        return lyingDown;
    }
}
