/*
 * start packs the package name plus either availableTimeLength or a period string into an intent.
 * onCreate and onNewIntent read the same extras, load the app's launcher icon, and call
 * updateTimeViews, which chooses the message and formats it with the app label. Back is consumed
 * and sends the user to the kids-mode launcher.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import java.util.List;

/**
 * Activity for showing under following cases:
 * 1. app exceeds the limits of (timer) usage duration
 * 2. using app in invalid usage period
 */
public class TimeLimitsActivity extends Activity {

    private static final String TAG = "TimeLimitsActivity";
    private static final String PARAM_AVAILABLE_TIME_LENGTH = "PARAM_AVAILABLE_TIME_LENGTH";
    private static final String PARAM_PACKAGE = "PARAM_PACKAGE";
    private static final String PARAM_TIME_PERIOD = "PARAM_TIME_PERIOD";
    String packageName;
    /**
     * -1 means the extra was absent, and updateTimeViews treats any value not above 0 the same
     * way.
     */
    long availableTimeLength = -1;
    String timePeriod = "";
    TextView timeoutView;
    TextView invalidPeriodView;
    ImageView appIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        packageName = intent.getStringExtra(PARAM_PACKAGE);
        // A missing period extra yields null, which TextUtils.isEmpty treats like an empty string.
        availableTimeLength = intent.getLongExtra(PARAM_AVAILABLE_TIME_LENGTH, -1);
        timePeriod = intent.getStringExtra(PARAM_TIME_PERIOD);
        Log.d(TAG, "onCreate: ["+packageName+","+availableTimeLength+","+timePeriod+"]");

        // requestWindowFeature must be called before setContentView, so the title is removed
        // before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Content lays out behind the status bar, which is made fully transparent.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_time_limits);
        timeoutView = (TextView)findViewById(R.id.tv_timeout);
        invalidPeriodView = (TextView)findViewById(R.id.tv_invalid_period);
        appIcon = (ImageView)findViewById(R.id.appIcon);

        // The icon depends on packageName, so the extras must be read before this call.
        loadLauncherInfo(packageName);
        updateTimeViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance receives a new intent, every field is overwritten, and absent
        // extras reset them to -1 or null instead of keeping the old values.
        packageName = intent.getStringExtra(PARAM_PACKAGE);
        availableTimeLength = intent.getLongExtra(PARAM_AVAILABLE_TIME_LENGTH, -1);
        timePeriod = intent.getStringExtra(PARAM_TIME_PERIOD);
        Log.d(TAG, "onNewIntent: ["+packageName+","+availableTimeLength+","+timePeriod+"]");

        loadLauncherInfo(packageName);
        updateTimeViews();
    }

    private void loadLauncherInfo(final String packageName) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);

        // Queries the package's launcher activities, and when several exist the first one supplies
        // the icon. If none is found the error is only logged and the previous icon stays.
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(mainIntent, 0);
        if (infos != null && infos.size() >= 1) {
            updateAppIcon(infos.get(0));
        }else{
            Log.e(TAG, "not found: ["+packageName+"]");
        }
    }

    private void updateAppIcon(final ResolveInfo info) {
        if (info == null) {
            Log.e(TAG, "updateAppUi: info is null");
            return;
        }
        // AppItem needs an AppConfig to produce the icon bitmap, and the argument passed here is
        // used as it stands.
        final AppConfig appConfig = ServiceLocator.getInstance().getAppConfig(2);

        AppItem item = new AppItem(this, info, appConfig);
        appIcon.setImageBitmap(item.getItemIcon(this));
    }

    private void updateTimeViews() {
        // Time length wins over period. A positive length shows only the timeout text; otherwise a
        // non-empty period shows the unavailable text plus the allowed period; otherwise both
        // texts are hidden. For example, start with length 0 stores 0, which is not above 0, and
        // with no period extra both views hide.
        if (availableTimeLength > 0) {
            timeoutView.setVisibility(View.VISIBLE);
            timeoutView.setText(String.format(getResources().getString(
                    R.string.timeout_today), getAppLabel(packageName)));
            invalidPeriodView.setVisibility(View.GONE);
        }else if (!TextUtils.isEmpty(timePeriod)) {
            timeoutView.setVisibility(View.VISIBLE);
            timeoutView.setText(String.format(getResources().getString(
                    R.string.not_available_period), getAppLabel(packageName)));
            invalidPeriodView.setVisibility(View.VISIBLE);
            invalidPeriodView.setText(String.format(getResources().getString(
                    R.string.available_period), timePeriod));
        }else {
            timeoutView.setVisibility(View.GONE);
            invalidPeriodView.setVisibility(View.GONE);
        }
    }

    private String getAppLabel(String packageName) {
        String appName = "";
        try {
            PackageManager pm = this.getPackageManager();
            // An unknown package lands in the catch, so the message is formatted with an empty
            // label.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            appName = packageInfo.applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppName NameNotFoundException:" + e);
        }

        return appName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back and switching to the launcher keeps the user from going back through this
        // screen to the app it covers.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KidsModeNavigator.switchToLauncher(this, KidsModeActivity.class);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    public static void start(Context context, String packageName, long availableTimeLength, String timePeriod) {
        Intent intent = new Intent(context, TimeLimitsActivity.class);
        // NEW_TASK is needed because the caller is the background service, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAM_PACKAGE, packageName);
        // Only one mode is stored: any length other than -1 takes priority and the period is
        // dropped. For example, start(ctx, pkg, -1, period) with a non-empty period stores only
        // the period, and with neither value nothing is started.
        if (-1 != availableTimeLength) {
            intent.putExtra(PARAM_AVAILABLE_TIME_LENGTH, availableTimeLength);
        } else if (timePeriod != null && !"".equals(timePeriod)){
            intent.putExtra(PARAM_TIME_PERIOD, timePeriod);
        } else {
            Log.e(TAG, "startActivity: availableTimeLength:" + availableTimeLength + ", timePeriodStr:" + timePeriod);
            return;
        }

        context.startActivity(intent);
    }
}
