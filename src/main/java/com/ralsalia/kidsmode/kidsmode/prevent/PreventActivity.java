/*
 * This is the full-screen blocking screen that ObserverService starts, with the blocked app's
 * package and class in the extras PARAM_PACKAGE and PARAM_CLASS. It shows a title with the app's
 * label and the icon of its matching launcher activity. When the running instance receives another
 * intent, onNewIntent re-reads the extras and redraws both. The add-apps button goes through
 * password confirmation to the whitelist screen, and Back goes to the kids mode launcher instead
 * of the blocked app.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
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
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppActivity;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import java.util.List;

public class PreventActivity extends Activity {

    String pkgName;
    String className;
    TextView titleView;
    ImageView appIconView;
    TextView addAppsButton;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Intent intent = getIntent();
        // Either extra may be absent and read as null; getAppLabel's failure path and
        // updateTitle's catch then decide the title.
        pkgName = intent.getStringExtra("PARAM_PACKAGE");
        className = intent.getStringExtra("PARAM_CLASS");

        Log.d(TAG, "onCreate: [" + pkgName + "," + className + "]");

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // Together with the transparent status bar, this lets the layout draw under the status
        // bar.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.layout_prevent);
        addAppsButton = (TextView) findViewById(R.id.add_apps_btn);
        addAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes at once, so leaving the password screen does not return
                // here.
                ConfirmPwdActivity.launchInsideClass(PreventActivity.this,
                        WhiteListAppActivity.class.getName());
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_prevent_title);
        // Both calls write into views, so they must run after the findViewById lookups.
        updateTitle();
        appIconView = (ImageView) findViewById(R.id.appIcon);
        findAndShowApp(pkgName, className);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pkgName = intent.getStringExtra("PARAM_PACKAGE");
        className = intent.getStringExtra("PARAM_CLASS");

        Log.d(TAG, "onNewIntent: [" + pkgName + "," + className + "]");
        findAndShowApp(pkgName, className);
        updateTitle();
    }
    private static final String TAG = "PreventActivity";

    /**
     * Find the appropriate ResolveInfo according to the className
     * @param pkgName String
     * @param className String
     */
    private void findAndShowApp(String pkgName, String className) {
        ResolveInfo info = null;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkgName);
        PackageManager packageManager = this.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,
                0);
        // Nothing resolves for an unknown package or one without a launcher activity, so no icon
        // is shown.
        if (resolveInfos == null || resolveInfos.size() < 1) {
            Log.e(TAG, "not found: [" + pkgName + ", " + className + "]" );
            appIconView.setImageDrawable(null);
            return;
        } else if (resolveInfos.size() > 1) {
            for (int i = 0; i < resolveInfos.size(); i++) {
                info = resolveInfos.get(i);
                if (info.activityInfo.name.equals(className)) {
                    break;
                }
            }
        } else {
            info =  resolveInfos.get(0);
        }
        showAppIcon(info);
    }
    private void showAppIcon(ResolveInfo info) {
        if (info == null) {
            Log.e(TAG, "updateAppUi: info is null");
            return;
        }
        // The icon is built through AppItem with a config from ServiceLocator, so it matches how
        // apps are drawn elsewhere.
        AppConfig appConfig =
                ServiceLocator.getInstance().getAppConfig(2);
        AppItem appItem = new AppItem(this, info, appConfig);
        appIconView.setImageBitmap(appItem.getItemIcon(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns to the kids mode launcher instead of the blocked app.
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

    private void updateTitle() {
        try {
            // Any exception, such as a format error, falls back to the unformatted title string.
            String title = String.format(getString(R.string.prevent_title), getAppLabel(pkgName));
            titleView.setText(title);
        } catch (Exception e) {
            titleView.setText(getString(R.string.prevent_title));
        }
    }

    private String getAppLabel(String pkgName) {
        String appLabel = "";
        try {
            PackageManager packageManager = getPackageManager();
            // An unknown package is logged and gives an empty label, so the title is formatted
            // with "".
            appLabel = packageManager.getPackageInfo(pkgName, 0)
                    .applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppName NameNotFoundException:" + e);
        }
        return appLabel;
    }
}
