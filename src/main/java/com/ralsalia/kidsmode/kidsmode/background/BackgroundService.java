/*
 * Android service that hosts the kids-mode features: usage timer, rest reminder, charge
 * protection, lying-down protection, anti blue ray and app time limit. Each feature object is
 * built in onCreate with this service, and reads shared state back through getDataStore() and
 * getNotificationViewBuilder(). Callers use the static helpers, which send an intent whose action
 * onStartCommand switches on. START_SERVICE starts every feature and sets the manager's pin flag,
 * and every other action is refused while that flag is clear. The first handled action puts the
 * service in the foreground, and NotificationContent then calls onStateChanged to repost the
 * notification on the high or low channel.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;

public class BackgroundService extends Service
        implements NotificationContent.UpdateListener {

    /**
     * The same id is used by startForeground, by notify in onStateChanged and by cancel in
     * hideForegroundNotification, so every update replaces the one foreground notification.
     */
    private static final int FOREGROUND_ID = 16755217;
    /**
     * The high channel is chosen when heads-up or vibration is requested, and the low channel
     * otherwise; see buildChannelNotification.
     */
    private static final String HIGH_PRIORITY_CHANNEL_ID = "kid_mode_notification_high_priority";
    private static final String LOW_PRIORITY_CHANNEL_ID = "kid_mode_notification_low_priority";

    private static final String ACTION_SERVICE_START = "START_SERVICE";
    private static final String ACTION_APP_TIME_LIMIT_START = "start_app_time_limit_timer";
    private static final String ACTION_APP_TIME_LIMIT_STOP = "stop_app_time_limit_timer";
    private static final String ACTION_USAGE_TIME_START = "START_USAGE_TIMER";
    private static final String ACTION_USAGE_TIME_STOP = "STOP_USAGE_TIMER";
    private static final String ACTION_USAGE_TIME_RESET = "RESET_USAGE_TIMER";
    private static final String ACTION_REST_REMINDER_START = "START_REST_REMINDER";
    private static final String ACTION_REST_REMINDER_STOP = "STOP_REST_REMINDER";
    private static final String ACTION_CHARGE_PROTECTION_START = "STAR_CHARGE_PROTECTION";
    private static final String ACTION_CHARGE_PROTECTION_STOP = "STOP_CHARGE_PROTECTION";
    private static final String ACTION_ANTI_BLUE_RAY_START = "START_ANTI_BLUE_RAY";
    private static final String ACTION_ANTI_BLUE_RAY_STOP = "STOP_ANTI_BLUE_RAY";

    private KidsModeManager kidModeManager;
    private KidsModeRepository dataStore;
    private NotificationManager notificationManager;
    private NotificationContent notificationViewBuilder;

    private UsageTimer usageTimer;
    private RestReminder restReminderTimer;
    private ChargeProtection chargeProtectionController;
    private AntiBlueRayTimer antiBlueRayTimer;
    private AppTimeLimitTimer appTimeLimitController;
    private LyingDownProtection lyingDownProtection;

    /**
     * Off and on durations in milliseconds, as Android reads vibration patterns: wait 400, vibrate
     * 400, wait 400, vibrate 400. It is used only on the high channel when vibration is on.
     */
    private long[] vibratePattern = new long[] {400, 400, 400, 400};

    /**
     * True between startForeground and stopForeground; it keeps startForeground to a single call
     * and stops onStateChanged from posting before the service is in the foreground.
     */
    private boolean foregroundShown = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BackgroundService", "onCreate: ");

        kidModeManager = KidsModeManager.getInstance();
        // dataStore and the notification builder must exist before the feature objects are built,
        // because constructors such as AntiBlueRayTimer's read getDataStore() straight away.
        dataStore = new KidsModeRepository(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationViewBuilder = new NotificationContent(this, this);

        usageTimer = new UsageTimer(this);

        restReminderTimer = new RestReminder(this);

        chargeProtectionController = new ChargeProtection(this);

        lyingDownProtection = new LyingDownProtection(this);

        antiBlueRayTimer = new AntiBlueRayTimer(this);

        appTimeLimitController = new AppTimeLimitTimer(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BackgroundService", "onDestroy ");

        // Clearing the pin flag means that any later intent other than START_SERVICE makes a new
        // instance stop itself at once.
        kidModeManager.setPinRequired(false);

        // Every feature is stopped before the foreground notification is removed, so no timer is
        // left running once the service is gone.
        usageTimer.stopWork();
        restReminderTimer.stop();
        chargeProtectionController.stop();
        lyingDownProtection.stop();
        antiBlueRayTimer.stop();
        appTimeLimitController.stopWork();
        hideForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android can restart a sticky service with a null intent; nothing is started then, and
        // the service is not asked to restart again.
        if (null == intent || null == intent.getAction()) {
            Log.d("BackgroundService", "onStartCommand, no action");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d("BackgroundService", "onStartCommand: action:" + action);

        // Only START_SERVICE can open the service. For example, STOP_ANTI_BLUE_RAY sent while the
        // pin flag is false makes the service stop itself instead of being handled.
        if (!kidModeManager.getPinRequired() && !ACTION_SERVICE_START.equals(action)) {
            Log.d("BackgroundService", "service is no started, reject other action");
            stopSelf();
            return START_NOT_STICKY;
        }

        switch (action) {
            case ACTION_SERVICE_START:
                usageTimer.startWork();
                restReminderTimer.start();
                chargeProtectionController.start();
                lyingDownProtection.start();
                antiBlueRayTimer.start();
                appTimeLimitController.startWork();

                // The pin flag is set only after every feature has been started, and it is what
                // lets the single-feature actions below through.
                kidModeManager.setPinRequired(true);
                break;

            case ACTION_USAGE_TIME_START:
                usageTimer.startWork();
                break;
            case ACTION_USAGE_TIME_STOP:
                usageTimer.stopWork();
                break;
            case ACTION_USAGE_TIME_RESET:
                usageTimer.resetTime();
                break;

            case ACTION_APP_TIME_LIMIT_START:
                appTimeLimitController.startWork();
                break;
            case ACTION_APP_TIME_LIMIT_STOP:
                appTimeLimitController.stopWork();
                break;

            case ACTION_REST_REMINDER_START:
                restReminderTimer.start();
                break;
            case ACTION_REST_REMINDER_STOP:
                restReminderTimer.stop();
                break;

            case ACTION_CHARGE_PROTECTION_START:
                chargeProtectionController.start();
                break;
            case ACTION_CHARGE_PROTECTION_STOP:
                chargeProtectionController.stop();
                break;
            case ACTION_ANTI_BLUE_RAY_START:
                antiBlueRayTimer.start();
                break;
            case ACTION_ANTI_BLUE_RAY_STOP:
                antiBlueRayTimer.stop();
                break;

            // An unknown action returns before the foreground notification is shown and asks for
            // no restart.
            default:
                Log.d("BackgroundService", "onStartCommand, unknown action: " + action);
                return START_NOT_STICKY;

        }
        // Any handled action, including a stop action, reaches this point. The notification is
        // posted only on the first call and is not rebuilt afterwards.
        showForegroundNotification();
        return START_STICKY;
    }

    public static void startService(Context context) {
        sendAction(context, ACTION_SERVICE_START);
    }

    public static void startAppLimitService(Context context) {
        sendAction(context, ACTION_APP_TIME_LIMIT_START);
    }

    public static void startRestReminder(Context context) {
        sendAction(context, ACTION_REST_REMINDER_START);
    }

    public static void startChargeProtection(Context context) {
        sendAction(context, ACTION_CHARGE_PROTECTION_START);
    }

    public static void startAntiBlueRay(Context context) {
        sendAction(context, ACTION_ANTI_BLUE_RAY_START);
    }

    public static void resetUsageTimer(Context context) {
        sendAction(context, ACTION_USAGE_TIME_RESET);
    }

    public static void stopAppLimitService(Context context) {
        sendAction(context, ACTION_APP_TIME_LIMIT_STOP);
    }

    public static void stopRestReminder(Context context) {
        sendAction(context, ACTION_REST_REMINDER_STOP);
    }

    public static void stopChargeProtection(Context context) {
        sendAction(context, ACTION_CHARGE_PROTECTION_STOP);
    }

    public static void stopAntiBlueRay(Context context) {
        sendAction(context, ACTION_ANTI_BLUE_RAY_STOP);
    }

    /**
     * Stopping the service runs onDestroy, which stops every feature and clears the pin flag.
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, BackgroundService.class));
    }

    /**
     * startService creates the service if it is not running, so onCreate runs before
     * onStartCommand receives this action.
     */
    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    public KidsModeRepository getDataStore() {
        return dataStore;
    }

    public NotificationContent getNotificationViewBuilder() {
        return notificationViewBuilder;
    }

    /**
     * Heads-up, vibration and ongoing are all true, so on Android O and later the first
     * notification always goes to the high-priority channel.
     */
    private void showForegroundNotification() {
        if (!foregroundShown) {
            startForeground(FOREGROUND_ID, buildNotification(
                    notificationViewBuilder.buildViews(),
                    R.drawable.ic_notification_stabus_bar,
                    true,
                    true,
                    true)
            );
            foregroundShown = true;
        }
    }

    private void hideForegroundNotification() {
        if (foregroundShown) {
            // stopForeground(true) already removes the notification; the flag is cleared so that a
            // later START_SERVICE can post it again.
            stopForeground(true);
            foregroundShown = false;
            notificationManager.cancel(FOREGROUND_ID);
        }
    }

    private Notification buildNotification(
            RemoteViews content,
            int iconId,
            boolean heads,
            boolean vibrate,
            boolean ongoing) {
        // From Android O a notification must name a channel, so the channel path handles those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return buildChannelNotification(content, iconId, heads, vibrate, ongoing);
        }

        // Before Android O, importance comes from the notification's own priority, and heads-up
        // comes from a full-screen flag with no intent plus default sound, vibration and lights.
        Notification.Builder builder = new Notification.Builder(this)
                .setContent(content)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setSmallIcon(iconId);

        if (heads) {
            builder.setFullScreenIntent(null, true);
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildChannelNotification(
            RemoteViews content,
            int iconId,
            boolean heads,
            boolean vibrate,
            boolean ongoing
    ) {
        String channelId;
        // Either flag selects the high channel. onStateChanged(false) passes false for both, which
        // gives the low channel with no lights, sound or vibration.
        boolean isHigh = heads || vibrate;

        if (isHigh) {
            channelId = HIGH_PRIORITY_CHANNEL_ID;
        } else {
            channelId = LOW_PRIORITY_CHANNEL_ID;
        }
        // The channel is recreated on every build. Android keeps a channel's existing importance
        // and sound once it has been created, so only its name can change through these calls.
        NotificationChannel channel = new NotificationChannel(
                channelId,
                getString(R.string.kids_mode_notification_name),
                isHigh ? NotificationManager.IMPORTANCE_HIGH :
                        NotificationManager.IMPORTANCE_LOW
        );

        if (isHigh) {
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
        } else {
            channel.enableLights(false);
        }

        // Sound is set only for heads-up, so a vibrate-only request would still use the high
        // channel without a sound being set here.
        if (heads) {
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }

        if (vibrate) {
            channel.enableVibration(true);
            channel.setVibrationPattern(vibratePattern);
        } else {
            channel.enableVibration(false);
        }

        notificationManager.createNotificationChannel(channel);

        // The custom RemoteViews from NotificationContent form the whole collapsed view of the
        // notification.
        return new Notification.Builder(this, channel.getId())
                .setCustomContentView(content)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setSmallIcon(iconId)
                .build();
    }

    /**
     * Called by NotificationContent when its state changes. An alert moves the notification to
     * the high channel, and otherwise it drops to the low one. Nothing is posted before the
     * foreground notification exists.
     */
    @Override
    public void onStateChanged(boolean alert) {
        if (!foregroundShown) {
            return;
        }
        // The alert flag is passed as both heads-up and vibrate, so it alone decides the channel.
        // Ongoing stays true so the notification cannot be swiped away.
        Notification notification = buildNotification(
                notificationViewBuilder.buildViews(),
                R.drawable.ic_notification_stabus_bar,
                alert,
                alert,
                true
        );
        notificationManager.notify(FOREGROUND_ID, notification);
    }
}
