/*
 * Shows the parent settings screen: a list of settings rows built by KidsSettingsAdapter, a corner
 * button that closes the screen, and a window background from WallpaperActivity that is refreshed
 * when a local wallpaper-change broadcast arrives. While any guide flag in the "NewbieGuide"
 * preferences is unset, list scrolling is locked and highlight popups are shown over guided rows
 * one at a time. Guides are shown through the handler: the first resume waits for the header's
 * layout and then a 100 ms delay, while later resumes post at once. Each popup's callbacks set
 * that guide's flag and move on to the next guide.
 */
package com.ralsalia.kidsmode.kidsmode.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.kidsmode.a.GuideHighlight;
import com.ralsalia.kidsmode.kidsmode.a.GuidePopup;
import com.ralsalia.kidsmode.kidsmode.a.HighlightGuidePopup;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

public class KidsSettingsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "KidsSettingsActivity";
    ImageView cornerButton;
    MyListView settingsList;
    KidsSettingsAdapter adapter;

    private int statusBarHeight;

    /**
     * The popup currently on screen; showNextGuide checks it so a second popup is never stacked
     * over a visible one.
     */
    private HighlightGuidePopup guideDialog;
    /**
     * True until the first resume that still needs a guide; it decides between waiting for layout
     * and posting the guide message at once.
     */
    private boolean firstLaunch = true;

    private View headerView;

    private BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private SharedPreferences guidePrefs;

    /**
     * Runs on every global layout of the header. Removing any pending message before re-posting it
     * with a 100 ms delay means a burst of layout passes shows the guide only once, after layout
     * has settled. The listener stays registered until a later onResume removes it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            handler.removeMessages(MSG_SHOW_GUIDE);
            Message msg = handler.obtainMessage(MSG_SHOW_GUIDE);
            handler.sendMessageDelayed(msg, 100);
        }
    };

    private static final int MSG_SHOW_GUIDE = 1001;
    /**
     * Built without a Looper during field setup, so it uses the creating thread's looper, and
     * showNextGuide runs on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_GUIDE:
                    showNextGuide();
                    break;
            }
        }
    };
    private KidsModeRepository settingsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventLogger.logEvent("kl_goto_parent_control");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_primary);

        statusBarHeight = getStatusBarHeight();

        Log.d(TAG, "onCreate: ");
        // The same lookup runs again in WallpaperChangeReceiver, so the background follows later
        // wallpaper changes.
        final int background = WallpaperActivity.getSettingsWallpaperRes(this);
        getWindow().setBackgroundDrawableResource(background);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsalia.kidsmode.CHANGE_WALLPAPER");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(wallpaperReceiver, intentFilter);

        settingsData = new KidsModeRepository(this);
        // Seeds default settings when no account settings are stored yet.
        if (settingsData.getAccountSettings() == null) {
            settingsData.addDefaultSettings();
        }

        cornerButton = (ImageView) findViewById(R.id.corner_btn);
        settingsList = (MyListView) findViewById(R.id.lv_settings);
        if (KidsModeUtils.isRtl(getResources())) {
            cornerButton.setRotation(180);
        }
        cornerButton.setOnClickListener(this);
        adapter = new KidsSettingsAdapter(this);
        settingsList.setAdapter(adapter);

        // Scrolling starts locked, and onResume decides whether to unlock it. The header added
        // next becomes list child 0, which showNextGuide relies on when it maps guide indices to
        // rows.
        settingsList.setScrollable(false);
        headerView = View.inflate(this, R.layout.list_view_header, null);
        View footerView = View.inflate(this, R.layout.list_view_footer, null);
        settingsList.addHeaderView(headerView);
        settingsList.addFooterView(footerView);
        // The adapter opens the same preferences file, so both classes read the same guide flags.
        guidePrefs = getSharedPreferences("NewbieGuide", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // Scrolling is allowed only once every guide flag is set.
        settingsList.setScrollable(!needsGuide());
        if (needsGuide()) {
            Log.d(TAG, "onResume: send MSG_SHOW_GUIDE");

            // On the first resume the rows have no positions yet, so the guide waits for the
            // header's layout. Later resumes, such as returning from a screen opened by a
            // highlight click, remove the listener and post the guide at once.
            if (firstLaunch) {
                firstLaunch = false;
                headerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                headerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                handler.removeMessages(MSG_SHOW_GUIDE);
                Message msg = handler.obtainMessage(MSG_SHOW_GUIDE);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns true at the first guide key whose flag is unset. With zero guide items it returns
     * false. It uses the same test as the adapter's hasUnseenGuide.
     */
    private boolean needsGuide() {
        boolean result = false;
        for (int i = 0; i < adapter.getGuideCount(); i++) {
            if (!guidePrefs.getBoolean(adapter.getGuidePref(i), false)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Walks the guide indices in order, skips those already marked seen, and shows one popup for
     * the first unseen guide, then stops. For example, with three guide items and only the first
     * seen, i = 0 is skipped and the popup highlights list child 2. Because the method is
     * synchronized, overlapping calls from the handler and the popup callbacks run one at a time.
     */
    private synchronized void showNextGuide() {
        // A posted message can arrive after the activity has started finishing, and then no popup
        // must be shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (guideDialog != null && guideDialog.getPopupWindow() != null
                && guideDialog.getPopupWindow().isShowing()) {
            Log.d(TAG, "showGuide: already show. return.");
            return;
        }
        for (int i = 0; i < adapter.getGuideCount(); i++) {

            // list child 0 is the header, so item i sits at child i + 1
            final int next = i + 1;
            if (guidePrefs.getBoolean(adapter.getGuidePref(i), false)) {
                // Reaching the last index here means every earlier flag was also set, because the
                // loop stops at the first unset one. Only then is scrolling unlocked.
                if (i == adapter.getGuideCount() - 1) {
                    settingsList.setScrollable(true);
                }
                continue;
            }

            // getChildAt indexes visible children, so child i + 1 matches guide item i only while
            // the list sits at the top and guide items lead the list. The scroll lock keeps the
            // list at the top.
            View v = settingsList.getChildAt(next);

            int cornerRadius = getResources().getDimensionPixelSize(R.dimen.settings_item_radius);
            GuideHighlight guideHighlight = new GuideHighlight(v, GuideHighlight.HighlightShape.ROUND_RECTANGLE);
            if (cornerRadius > 0) {
                guideHighlight.setRadius(cornerRadius);
            }

            // Passes the status bar height measured in onCreate to the highlight.
            guideHighlight.setStatusBarOffset(statusBarHeight);

            // The popup gets a freshly inflated copy of the row from createItemView, not the live
            // row. Both callbacks mark guide next - 1, which equals i, as seen. Exit then shows
            // the next guide at once. A highlight click instead runs the live row's action.
            guideDialog = new HighlightGuidePopup(this, adapter.getGuideLayoutResId(i), new GuidePopup.GuideListener() {
                @Override
                public void onExitClick() {
                    guidePrefs.edit().putBoolean(adapter.getGuidePref(next - 1), true).commit();
                    showNextGuide();
                }

                @Override
                public void onHighlightClick() {
                    guidePrefs.edit().putBoolean(adapter.getGuidePref(next - 1), true).commit();
                    // The live child is passed because handleItemClick reads the ViewHolder tag
                    // set by the adapter. No next guide is shown here; it comes from onResume when
                    // this screen resumes.
                    KidsSettingsActivity.this.adapter.handleItemClick(settingsList.getChildAt(next));
                }
            }, guideHighlight, createItemView(i));
            guideDialog.show(v, Gravity.CENTER, 0, 0);

            break;
        }
    }

    /**
     * Builds a standalone row for item i, binding it the same way as the adapter's getView and
     * bindItemState, for use as the popup's copy of the row. Changes to the adapter's row binding
     * need repeating here.
     */
    private View createItemView(int i) {
        ArrayList<KidsSettingsItem> items = adapter.getItems();
        View result = LayoutInflater.from(this).inflate(R.layout.kids_settings_item, null);
        TextView titleView;
        ImageView iconView;
        TextView descView;
        Switch switchView;
        ImageView nextArrowView;
        titleView = (TextView) result.findViewById(R.id.tv_title);
        iconView = (ImageView) result.findViewById(R.id.iv_icon);
        descView = (TextView) result.findViewById(R.id.tv_desc);
        switchView = (Switch) result.findViewById(R.id.btn_switch);
        nextArrowView = (ImageView) result.findViewById(R.id.iv_next);
        items.get(i).getTitleResId();
        titleView.setText(items.get(i).getTitleResId());
        iconView.setImageResource(items.get(i).getIconResId());

        if (items.get(i).hasDes()) {
            descView.setText(items.get(i).getDescResId());
            descView.setVisibility(View.VISIBLE);
        } else {
            descView.setVisibility(View.GONE);
        }

        if (items.get(i).hasSwitch()) {
            switchView.setVisibility(View.VISIBLE);
        } else {
            switchView.setVisibility(View.GONE);
        }

        if (items.get(i).hasNext()) {
            nextArrowView.setVisibility(View.VISIBLE);
            if (KidsModeUtils.isRtl(getResources())) {
                nextArrowView.setRotation(180);
            }
        } else {
            nextArrowView.setVisibility(View.GONE);
        }

        // The rest reminder description is a format string, filled here with
        // REST_REMINDER_INTERVAL (30).
        if (R.string.rest_reminder_title == items.get(i).getTitleResId()) {
            String formatedDesc = String.format(getString(R.string.rest_reminder_desc), KidsSettingsAdapter.REST_REMINDER_INTERVAL);
            descView.setText(formatedDesc);
        }

        KidsSettingsItem citem = items.get(i);
        if (!citem.hasSwitch()) {
            return result;
        }

        boolean checked = false;
        // Reads each switch's state from the repository by title id. A switch row with any other
        // title stays unchecked.
        switch (citem.getTitleResId()) {
            case R.string.block_message_title:
                checked = settingsData.isBlockMessageOn();
                break;

            case R.string.rest_reminder_title:
                checked = settingsData.isRestReminderOn();
                break;

            case R.string.anti_blue_ray_title:
                checked = settingsData.isAntiBlueRayOn();
                break;

            case R.string.charge_protection_title:
                checked = settingsData.isChargeProtectionOn();
                break;
        }

        switchView.setChecked(checked);
        return result;
    }


    /**
     * Looks up the platform dimension "status_bar_height". It returns 0 when that resource is not
     * found.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        Log.d(TAG, "getStatusBarHeight: " + statusBarHeight);
        return statusBarHeight;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            // The corner button only closes this screen.
            case R.id.corner_btn:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: ");
    }

    /**
     * Re-reads the settings wallpaper resource on each broadcast and applies it as the window
     * background, so an open settings screen follows wallpaper changes.
     */
    private class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            final int background = WallpaperActivity.getSettingsWallpaperRes(context);
            getWindow().setBackgroundDrawableResource(background);
        }
    }
}
