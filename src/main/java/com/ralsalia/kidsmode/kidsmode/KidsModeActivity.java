/*
 * Runs the kids-mode home screen. onCreate loads settings and the wallpaper, registers a local
 * broadcast receiver and a layout listener, and builds the permission helpers. Each onResume
 * passes through a chain of gates: first launch, monkey runs, low storage, lock redirect, and the
 * default-launcher, usage-access and accessibility checks. It stops at the first gate that blocks,
 * and otherwise schedules the newbie guide and shows at most one usage or restriction popup.
 * Clicks and broadcasts are forwarded to the presenter held in presenter. The two guides are shown
 * one at a time through guideHandler messages, gated by guideState and by completion flags in
 * SharedPreferences.
 */
package com.ralsalia.kidsmode.kidsmode;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.GridSize;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.AppInitializer;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.common.PermissionUtils;
import com.ralsalia.kidsmode.kidsmode.a.DialerGuidePopup;
import com.ralsalia.kidsmode.kidsmode.a.GuidePopup;
import com.ralsalia.kidsmode.kidsmode.a.SettingsGuidePopup;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.background.PopupActivity;
import com.ralsalia.kidsmode.kidsmode.background.RestReminder;
import com.ralsalia.kidsmode.kidsmode.background.RestReminderPopupActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.dialer.KidsDialerActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.AccessibilityHelper;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;
import com.ralsalia.kidsmode.kidsmode.prevent.ObserverService;
import com.ralsalia.kidsmode.kidsmode.prevent.UsageAccessHelper;
import com.ralsalia.kidsmode.launcher.BaseLauncherActivity;
import com.ralsalia.kidsmode.launcher.LauncherContract;
import com.ralsalia.kidsmode.model.AppLauncherModel;
import com.ralsalia.kidsmode.model.LauncherModel;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

/**
 * Implements GridSize.LauncherPresenter so that deviceProfile can call onLauncherLayoutChanged,
 * and KidsModeCallback so that the presenter can ask for an app-update broadcast or a wallpaper
 * refresh.
 */
public class KidsModeActivity extends BaseLauncherActivity implements GridSize.LauncherPresenter,
        KidsModeContracts.KidsModeCallback {

    private final static String TAG = "KidsModeActivity";

    /**
     * Delay used to retry showGuide while the settings button has no window token yet, and also
     * the delay used after a layout change.
     */
    private static final int DEFAULT_GUIDE_DELAY = 200;

    /**
     * Name of the private preferences file that holds the two guide flags below; a flag becomes
     * true once its guide has been dismissed or skipped.
     */
    private static final String KIDS_MODE_GUIDE = "NewbieGuide";
    private static final String KIDS_GUIDE_SETTINGS = "KIDS_GUIDE_SETTINGS";
    private static final String KIDS_GUIDE_DIALER = "KIDS_GUIDE_DIALER";
    /**
     * Default used when reading either flag, so a missing key means the guide is still pending.
     */
    private static final boolean KIDS_DEFAULT_FALSE = false;

    private ImageView settingsButton;
    private View guideAnchorView;

    private SettingsGuidePopup settingsGuide;
    private DialerGuidePopup dialerGuide;
    /**
     * Is -1 while no guide has been shown or after the settings guide closes, 1 after the settings
     * guide is shown, and 2 after the dialer guide is shown. The handler calls showGuide only
     * while it is -1.
     */
    private volatile int guideState = -1;
    private KidsModeContracts.Presenter presenter;

    private KidsModeManager kidsModeSettings;
    private KidsModeRepository usageDataManager;
    private SharedPreferences guidePrefs;

    private MessageDialog defaultLauncherDialog;
    private MessageDialog usageTimeUpDialog;
    private LocalBroadcastManager localBroadcastManager;
    private UpdateReceiver updateReceiver;
    private UsageAccessHelper usageAccessGuard;
    private AccessibilityHelper accessibilityGuard;
    /**
     * Wallpaper id last applied by refreshWallpaper. onResume compares it with the stored
     * setting and reapplies only on a change.
     */
    private volatile int appliedWallpaperId;
    /**
     * Side length, in pixels, of the square highlight that the settings guide places over the
     * bottom bar.
     */
    private int bottomBarHeight;
    /**
     * Passed as the last argument when showing the dialer guide; it is 0 when the framework dimen
     * is not found.
     */
    private int statusBarHeight;

    @Override
    public void setPresenter(Object attachedPresenter) {
        attachPresenter((LauncherContract.Callbacks) attachedPresenter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_kids_mode;
    }

    @Override
    protected LauncherModel createModel() {
        return new AppLauncherModel(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Opens the permission screen but does not stop the rest of the setup, so the activity is
        // still fully initialised behind it.
        if (!PermissionUtils.hasStoragePermissions(this)) {
            KidsModeNavigator.openPermissionScreen(this);
        }
        kidsModeSettings = KidsModeManager.getInstance();
        EventLogger.logEvent("kl_click_enter_home");
        usageDataManager = new KidsModeRepository(this);
        // Must follow creation of usageDataManager, which refreshWallpaper reads.
        refreshWallpaper();

        // Must be loaded before disableDialerGuide, which writes to these preferences.
        guidePrefs = getSharedPreferences(KIDS_MODE_GUIDE, MODE_PRIVATE);
        // On devices that are not voice capable, the dialer flag is preset to true, so isNeedGuide
        // and showGuide never offer the dialer guide.
        if(!kidsModeSettings.getVoiceCapable()){
            disableDialerGuide();
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralsalia.kidsmode.UPDATE_APP");
        filter.addAction("com.ralsalia.kidsmode.SWITCH_ACCOUNT");
        filter.addAction("com.ralsalia.kidsmode.CHANGE_WALLPAPER");
        filter.addAction("action_finish_app");
        filter.addAction("ACTION_USAGE_TIME_UP_CHANGED");
        // Registered only with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive; onDestroy unregisters it.
        localBroadcastManager.registerReceiver(updateReceiver, filter);
        bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        // Layout changes then call onLauncherLayoutChanged, which reschedules the guide.
        deviceProfile.addLayoutChangeListener((GridSize.LauncherPresenter) this);
        // Both helpers are created here because onPause and checkRequiredSetup use them without
        // null checks.
        accessibilityGuard = new AccessibilityHelper(this);
        usageAccessGuard = new UsageAccessHelper(this);
        statusBarHeight = getStatusBarHeight();
    }

    private void releaseGuideHandler(){
        // Drops any pending guide message so that the handler cannot call showGuide on a destroyed
        // activity.
        if(guideHandler != null){
            guideHandler.removeMessages(MSG_SHOW_GUIDE);
        }
        guideHandler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: begin");
        AppInitializer.initialize(this);
        // When the entrance screen is shown for a first launch, none of the following checks run
        // until a later resume.
        if(KidsModeNavigator.showEntranceIfFirstLaunch(this, true)){
            return;
        }
        // Reapplies the wallpaper only if the stored one changed since it was last applied.
        if (appliedWallpaperId != usageDataManager.getWallpaperId()) {
            refreshWallpaper();
        }
        // During a monkey test run, leaves for the home screen unless kids mode is already active.
        if (ActivityManager.isUserAMonkey() && !KidsModeUtils.isKidsModeActive(getApplicationContext())) {
            KidsModeNavigator.goHome(getApplicationContext());
            return;
        }
        // Low storage locks the apps and stops here; the next resume with enough storage finds the
        // lock set, clears it and dismisses the dialog.
        if(KidsModeUtils.isLowStorage(this)){
            PopupActivity.showLowStorageDialog(this);
            kidsModeSettings.setAppsLocked(true);
            return;
        }
        if(kidsModeSettings.getAppsLocked()){
            kidsModeSettings.setAppsLocked(false);
            PopupActivity.dismissLowStorageDialog(this);
        }
        if(KidsModeNavigator.redirectIfLocked(this)){
            return;
        }

        // Stops here until the launcher, usage-access and accessibility requirements are all met.
        if(!checkRequiredSetup()){
            return;
        }
        // The guide is scheduled only after every gate above has passed; the handler still skips
        // it if a guide is already on screen.
        postShowGuide(500);
        // For example, 0 or a negative value means the time is used up and the dialog opens, while
        // 120000 skips this branch; the else-if chain shows at most one popup per resume.
        long remainedTime = usageDataManager.getRemainedUsageTime();
        Log.d(TAG, "onResume: remainedTime:" + remainedTime
                + ", mIsShowUsageTimeIsOver:"+isUsageTimeUpDialogShowing()
                +", isUsageTimeUp:"+kidsModeSettings.isUsageTimeUp());
        // -1 means there is no usage time limit
        if (remainedTime != -1L
                && remainedTime <= 0 && !isUsageTimeUpDialogShowing()) {
            kidsModeSettings.setUsageTimeUp(true);
            showUsageTimeUpDialog();

        } else if (isUsageTimeUpDialogShowing()) {
            // do nothing
        } else if(kidsModeSettings.getMainAccountLocked() && !kidsModeSettings.getPinRequired()) {
            // The service is not running yet, so the kid it works for is saved before it starts.
            kidsModeSettings.setWorkingAccountId(kidsModeSettings.getKidsAccountId());
            BackgroundService.startService(this);
        } else if(kidsModeSettings.hasAnyRestriction()) {
            PopupActivity.showBackgroundDialog(this);
        } else if(RestReminder.isResting()){
            RestReminderPopupActivity.showRestReminder(this);
        } else {
            Log.d(TAG, "onResume complete");
        }
    }

    /**
     * Returns true only when kids mode is active or this activity is the default launcher, usage
     * access is granted, and accessibility is enabled. Each failing step shows its own dialog
     * (unless it is already showing) and returns false, so later checks wait for the next resume.
     */
    private boolean checkRequiredSetup(){
        if (!KidsModeUtils.isKidsModeActive(this)
                && !KidsModeUtils.isDefaultLauncher(this, getComponentName())) {
            if (!isDefaultLauncherDialogShowing()) {
                showSetDefaultLauncherDialog();
            }
            return false;
        }

        // Enabled as soon as the launcher check passes, even if a permission check below then
        // fails.
        ObserverService.setKidsModeEnabled(this, true);
        boolean isUsageOpen = usageAccessGuard.isUsageOpen();
        Log.d(TAG, "onResume: isUsageOpen:" + isUsageOpen);
        if (!isUsageOpen) {
            if (!usageAccessGuard.isDialogShowing()) {
                usageAccessGuard.showDialog();
            }
            return false;
        }
        boolean isAccessibilityOpen = accessibilityGuard.isAccessibilityOpen();
        Log.d(TAG, "onResume: isAbOpen:" + isAccessibilityOpen);
        if (!isAccessibilityOpen) {
            if (!accessibilityGuard.isDialogShowing()) {
                accessibilityGuard.showDialog();
            }
            return false;
        }
        EventLogger.logEvent("kl_open_accessibility");
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause:");
        // Dialogs are closed on pause; the gates in onResume recreate any that are still needed.
        dismissDefaultLauncherDialog();
        dismissUsageTimeUpDialog();
        usageAccessGuard.dismissDialog();
        accessibilityGuard.dismissDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        dismissDefaultLauncherDialog();
        dismissUsageTimeUpDialog();
        // Null checks are needed because these fields are nulled here, and onDestroy can run again
        // only on a fresh instance.
        if (usageAccessGuard != null) {
            usageAccessGuard.dismissDialog();
            usageAccessGuard = null;
        }
        if (accessibilityGuard != null) {
            accessibilityGuard.dismissDialog();
            accessibilityGuard = null;
        }
        // Pairs with the registration in onCreate; nulling the field keeps this from unregistering
        // twice.
        if (updateReceiver != null) {
            localBroadcastManager.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        // Stops layout callbacks from reaching a destroyed activity.
        if(deviceProfile != null){
            deviceProfile.removeLayoutChangeListener(this);
            deviceProfile = null;
        }
        // Clears pending guide messages, then nulls the handler.
        releaseGuideHandler();

    }

    @Override
    protected void initViews() {
        super.initViews();
        settingsButton = findViewById(R.id.settings);
        if (settingsButton != null){
            // Both buttons use the activity as their click listener; their ids are handled in
            // handleOnClick.
            settingsButton.setOnClickListener(this);
        }
        ImageView exitButton = findViewById(R.id.exit);
        if(exitButton != null){
            exitButton.setOnClickListener(this);
        }
    }

    @Override
    protected void initController() {
        // The presenter is constructed with this view and the model; the presenter field used by
        // clicks and broadcasts is filled in through attachPresenter.
        new KidsModePresenter(this, getModel());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the permission check from onCreate for intents delivered to the running
        // instance.
        if (!PermissionUtils.hasStoragePermissions(this)) {
            KidsModeNavigator.openPermissionScreen(this);
        }
    }

    @Override
    protected void handleOnClick(View view) {
        // While usage time is up, every click is ignored, including the base class handling.
        if(kidsModeSettings.isUsageTimeUp()){
            Log.d(TAG, "handleOnClick: click in timeout mode, return");
            return;
        }
        super.handleOnClick(view);
        int id = view.getId();
        switch(id){
            case R.id.settings:
                presenter.openSettings();
                break;
            case R.id.exit:
                presenter.exitKidsMode();
                break;
        }
    }

    private void disableDialerGuide(){
        Log.d(TAG, "disableDialerGuide: ");
        // commit writes synchronously, so isNeedGuide sees the flag immediately afterwards.
        guidePrefs.edit().putBoolean(KIDS_GUIDE_DIALER, true).commit();
    }

    /**
     * Returns true while either flag is still false; for example, settings=true and dialer=false
     * gives true, so the dialer guide is still pending.
     */
    private boolean isNeedGuide() {
        boolean needSettingGuide = !guidePrefs.getBoolean(KIDS_GUIDE_SETTINGS, KIDS_DEFAULT_FALSE);
        boolean needCallGuide = guidePrefs.getBoolean(KIDS_GUIDE_DIALER, KIDS_DEFAULT_FALSE);
        needCallGuide = !needCallGuide;
        Log.d(TAG, "isNeedGuide: " + needSettingGuide + ", "+needCallGuide);
        if (needSettingGuide || needCallGuide) {
            return true;
        }
        return false;
    }

    /**
     * While the settings button is not yet attached to a window, it retries after
     * DEFAULT_GUIDE_DELAY, but only while kids mode is active. It shows the settings guide first,
     * and the dialer guide only once the settings flag is set.
     */
    private void showGuide() {
        Log.d(TAG, "showGuide: " + (settingsButton == null) + (guideAnchorView == null));
        if (settingsButton == null || settingsButton.getWindowToken() == null) {
            if(KidsModeUtils.isKidsModeActive(getApplicationContext())){
                postShowGuide(DEFAULT_GUIDE_DELAY);
            }
            return;
        } else if (!isNeedGuide()) {
            return;
        }
        Log.d(TAG, "showGuide: "+guidePrefs.getBoolean(KIDS_GUIDE_DIALER, KIDS_DEFAULT_FALSE));

        if (!guidePrefs.getBoolean(KIDS_GUIDE_SETTINGS, KIDS_DEFAULT_FALSE)){
            showSettingsGuide();
        } else if(!guidePrefs.getBoolean(KIDS_GUIDE_DIALER, KIDS_DEFAULT_FALSE)){
            showDialerGuide();
        }
    }

    /**
     * Returns 0 when nothing is shown (the activity is finishing, or the anchor cell is empty) and
     * 1 when the guide is shown.
     */
    private int showDialerGuide(){
        if(isFinishing() || isDestroyed()){
            return 0;
        }
        // Anchors on the item at cell (0,0) of the workspace screen with id 0.
        guideAnchorView = getWorkspace().getScreenWithId(0L).getShortcutsAndWidgets().getChildAt(0,0);
        if(guideAnchorView == null){
            return 0;
        }
        dialerGuide = new DialerGuidePopup(this, new GuidePopup.GuideListener() {
            @Override
            public void onExitClick() {
                // Both the exit and the highlight click set the flag, so this guide is never
                // offered again.
                guidePrefs.edit().putBoolean(KIDS_GUIDE_DIALER, true).commit();
            }

            @Override
            public void onHighlightClick() {
                guidePrefs.edit().putBoolean(KIDS_GUIDE_DIALER, true).commit();
                Intent intent = new Intent(KidsModeActivity.this, KidsDialerActivity.class);
                KidsModeActivity.this.startActivity(intent);
            }
        });
        // Offsets the popup by statusBarHeight.
        dialerGuide.show(guideAnchorView,0,0, statusBarHeight);
        guideState = 2;
        return 1;
    }

    private void showSettingsGuide(){
        if (isFinishing() || isDestroyed()){
            return;
        }
        // The exit click resets guideState and calls showGuide at once, so a pending dialer guide
        // follows straight away. The highlight click instead opens settings, and the dialer guide
        // waits for the next scheduled showGuide.
        settingsGuide = new SettingsGuidePopup(this, new SettingsGuidePopup.SettingsGuideListener() {
            @Override
            public void onExitClick() {
                guideState = -1;
                guidePrefs.edit().putBoolean(KIDS_GUIDE_SETTINGS, true).commit();
                showGuide();
            }

            @Override
            public void onHighlightClick() {
                guideState = -1;
                guidePrefs.edit().putBoolean(KIDS_GUIDE_SETTINGS, true).commit();
                KidsModeActivity.this.presenter.openSettings();
            }

            @Override
            public void onGuideShown() {
                // Repositions the guide's views after it appears, so that the highlight sits over
                // the settings button in the bottom bar.
                ImageView guideExit = settingsGuide.getGuideView().findViewById(R.id.exit);
                RelativeLayout guideTextLayout = settingsGuide.getGuideView().findViewById(R.id.rl_guide_text);
                ImageView guideBackground = settingsGuide.getGuideView().findViewById(R.id.guide_background);
                TextView guideText = settingsGuide.getGuideView().findViewById(R.id.guide_text);
                RelativeLayout guideParent = settingsGuide.getGuideView().findViewById(R.id.guide_parent);
                RelativeLayout highLightLayout = settingsGuide.getGuideView().findViewById(R.id.highlight);
                // The speech-box background is mirrored for right-to-left layouts and for a
                // vertical bar layout that is not seascape.
                if(KidsModeUtils.isRtl(getResources()) || (deviceProfile.isVerticalBarLayout() && !deviceProfile.isSeascape)){
                    Bitmap bitmap = KidsModeUtils.mirrorBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.ic_guide_settings_box)));
                    guideBackground.setImageBitmap(bitmap);
                }
                // The highlight is a square of bottomBarHeight. Its bottom margin is the bar's
                // bottom margin plus the bottom inset, so it lines up with the bar above the
                // system inset.
                RelativeLayout.LayoutParams highlightParams = new RelativeLayout.LayoutParams
                        (bottomBarHeight, bottomBarHeight);
                highlightParams.bottomMargin =  deviceProfile.bottomBarBottomMargin + deviceProfile.insets.bottom;
                highlightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                RelativeLayout.LayoutParams guideTextParams = (RelativeLayout.LayoutParams) guideTextLayout.getLayoutParams();
                RelativeLayout.LayoutParams exitParams = (RelativeLayout.LayoutParams) guideExit.getLayoutParams();
                RelativeLayout.LayoutParams guideTextStyleParam = (RelativeLayout.LayoutParams) guideText.getLayoutParams();
                ViewGroup.MarginLayoutParams guideParentParam = (ViewGroup.MarginLayoutParams) guideParent.getLayoutParams();
                int exitLeftMargin = getResources().getDimensionPixelSize(R.dimen.kids_guide_settings_exit_margin);
                // The vertical bar sits at the parent's end. The highlight, the text box and the
                // exit button are aligned to the end side, and the parent is pushed in by the
                // right inset.
                if((deviceProfile.isVerticalBarLayout() && !deviceProfile.isSeascape)){
                    highlightParams.setMarginStart(0);
                    Log.d(TAG, "showSettingsGuide: mDeviceProfile.mInsets.right:"+ deviceProfile.insets.right);
                    highlightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    guideTextParams.removeRule(RelativeLayout.ALIGN_START);
                    guideTextParams.addRule(RelativeLayout.ALIGN_END,R.id.highlight);
                    exitParams.removeRule(RelativeLayout.ALIGN_END);
                    exitParams.addRule(RelativeLayout.ALIGN_START, R.id.rl_guide_text);
                    guideTextStyleParam.setMarginStart(exitLeftMargin);
                    guideParentParam.setMargins(0, 0, deviceProfile.insets.right, 0);
                } else {
                    Log.d(TAG, "callback: ");
                    // Horizontal bar: the highlight starts at the bar's start margin from the
                    // parent's start edge.
                    highlightParams.setMarginStart(deviceProfile.bottomBarStartMargin);
                    highlightParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    guideTextStyleParam.setMarginEnd(exitLeftMargin);
                }
                // Setting the layout params makes each view lay out again with the changed rules
                // and margins.
                highLightLayout.setLayoutParams(highlightParams);
                guideTextLayout.setLayoutParams(guideTextParams);
                guideExit.setLayoutParams(exitParams);
                guideText.setLayoutParams(guideTextStyleParam);
                guideParent.setLayoutParams(guideParentParam);
            }
        });
        Log.d(TAG, "showSettingsGuide: "+(settingsButton.getWindowToken() == null));
        // Anchored on the settings button. guideState is set afterwards, so any later
        // MSG_SHOW_GUIDE is ignored while this guide is up.
        settingsGuide.show(settingsButton, 0, 0, 0);
        guideState = 1;
    }

    /**
     * Dispatches each local broadcast action registered in onCreate, mostly to the presenter.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsalia.kidsmode.UPDATE_APP".equals(action)) {
                Log.d(TAG, "onReceive: com.ralsalia.kidsmode.UPDATE_APP");
                presenter.updateApps();
            } else if ("com.ralsalia.kidsmode.SWITCH_ACCOUNT".equals(action)) {
                // The account id defaults to 0 when the extra is missing.
                int accountId = intent.getIntExtra("account_id", 0);
                Log.d(TAG, "onReceive: com.ralsalia.kidsmode.SWITCH_ACCOUNT, account is "+accountId);
                presenter.switchAccount(accountId);
            } else if ("com.ralsalia.kidsmode.CHANGE_WALLPAPER".equals(action)) {
                Log.d(TAG, "onReceive: com.ralsalia.kidsmode.CHANGE_WALLPAPER");
                presenter.changeWallpaper();
            } else if("ACTION_USAGE_TIME_UP_CHANGED".equals(action)) {
                Log.d(TAG, "onReceive: ACTION_USAGE_TIME_UP_CHANGED");
                // Keeps the dialog in step with the usage-time-up flag: it is shown when the flag
                // is set and dismissed when the flag is cleared.
                if (kidsModeSettings.isUsageTimeUp()) {
                    if (!isUsageTimeUpDialogShowing()) {
                        showUsageTimeUpDialog();
                    }
                } else if (isUsageTimeUpDialogShowing()) {
                    dismissUsageTimeUpDialog();
                }
            } else if("action_finish_app".equals(action)){
                // Terminates the whole process, not only this activity.
                System.exit(0);

            }
        }
    }
    /**
     * Looks up the framework's status_bar_height dimen by name; the result is 0 when the resource
     * id is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.d(TAG, "getStatusBarHeight: "+result);
        return result;
    }


    @Override
    public void attachPresenter(LauncherContract.Callbacks presenter) {
        // The cast throws ClassCastException unless the presenter implements
        // KidsModeContracts.Presenter.
        super.attachPresenter(presenter);
        this.presenter = (KidsModeContracts.Presenter) presenter;
    }

    @Override
    public void sendUpdateAppBroadcast() {
        // Received by this activity's own UpdateReceiver, which passes it on to
        // presenter.updateApps.
        Intent intent = new Intent("com.ralsalia.kidsmode.UPDATE_APP");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void refreshWallpaper(){
        // The id is recorded before the settings are applied, which is the value onResume compares
        // with the stored setting.
        appliedWallpaperId = usageDataManager.getWallpaperId();
        KidsModeUtils.applySettings(this);
    }

    private void showSetDefaultLauncherDialog() {

        // Any earlier dialog is dismissed first so that only one instance exists. The dialog is
        // not cancelable, so only its buttons close it, and the next onResume checks again.
        if(isDestroyed() || isFinishing()){
            Log.d(TAG, "showSetDefaultLauncherDialog: activity is finish");
            return;
        }
        dismissDefaultLauncherDialog();
        defaultLauncherDialog = new MessageDialog(this);
        defaultLauncherDialog.setCancelable(false);
        defaultLauncherDialog.setMessage(R.string.set_default_launcher_popup_content);
        defaultLauncherDialog.setSecondButtonText(R.string.button_cancel);
        defaultLauncherDialog.setSecondButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                defaultLauncherDialog.dismiss();
            }
        });
        defaultLauncherDialog.setThirdButtonText(R.string.button_ok);
        defaultLauncherDialog.setThirdButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ComponentName cur = getComponentName();
                // Clears the current default home app and opens the home chooser, but only if this
                // activity is still not the default.
                if (!KidsModeUtils.isDefaultLauncher(KidsModeActivity.this, cur)) {
                    KidsModeUtils.resetDefaultLauncher(KidsModeActivity.this.getPackageManager());
                    KidsModeUtils.showHomeChooser(KidsModeActivity.this);
                }
                defaultLauncherDialog.dismiss();
            }
        });
        defaultLauncherDialog.build();
        defaultLauncherDialog.show();
        Log.d(TAG, "showSetDefaultLauncherDialog: show");
    }

    private void dismissDefaultLauncherDialog() {

        // The field is always nulled, so isDefaultLauncherDialogShowing returns false afterwards.
        if (defaultLauncherDialog != null && defaultLauncherDialog.isShowing()) {
            defaultLauncherDialog.dismiss();
        }
        defaultLauncherDialog = null;
    }

    /**
     * Not cancelable and has a single button, so the only way past it is the password screen that
     * opens in exit_kid_mode.
     */
    private void showUsageTimeUpDialog() {
        if(isDestroyed() || isFinishing()){
            return;
        }
        dismissUsageTimeUpDialog();
        usageTimeUpDialog = new MessageDialog(this);
        usageTimeUpDialog.setCancelable(false);
        usageTimeUpDialog.setTitle(R.string.usage_time_up_dialog_title);
        usageTimeUpDialog.setMessage(R.string.usage_time_up_dialog_message);
        usageTimeUpDialog.setThirdButtonText(R.string.button_ok);
        usageTimeUpDialog.setThirdButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent confirmPwdIntent = new Intent(KidsModeActivity.this, ConfirmPwdActivity.class);
                confirmPwdIntent.putExtra("type", "exit_kid_mode");
                // The emergency button is offered only on voice-capable devices; the edit-password
                // button is always hidden.
                if(kidsModeSettings.getVoiceCapable()){
                    confirmPwdIntent.putExtra("show_emergency_btn", true);
                }
                confirmPwdIntent.putExtra("show_edit_pwd_btn", false);
                KidsModeActivity.this.startActivity(confirmPwdIntent);
                usageTimeUpDialog.dismiss();
                usageTimeUpDialog = null;
            }
        });
        usageTimeUpDialog.build();
        usageTimeUpDialog.show();
        Log.d(TAG, "showUsageTimeIsUp: show");
    }

    private void dismissUsageTimeUpDialog() {

        // The field is always nulled, so isUsageTimeUpDialogShowing returns false afterwards.
        if (usageTimeUpDialog != null && usageTimeUpDialog.isShowing()) {
            usageTimeUpDialog.dismiss();
        }
        usageTimeUpDialog = null;
    }

    private boolean isDefaultLauncherDialogShowing(){
        return defaultLauncherDialog != null && defaultLauncherDialog.isShowing();
    }

    private boolean isUsageTimeUpDialogShowing(){
        return usageTimeUpDialog != null && usageTimeUpDialog.isShowing();
    }

    private void showGuideAfter(int delay){

        // A delay of zero or less calls showGuide directly, bypassing the guideState check that
        // the handler applies.
        if (delay > 0) {
            postShowGuide(delay);
        } else {
            showGuide();
        }
    }

    private void postShowGuide(int delay){

        Log.d(TAG, "showGuideDelay: "+delay);
        // Removing any pending message first merges repeated calls into one; the delay of the most
        // recent call wins.
        guideHandler.removeMessages(MSG_SHOW_GUIDE);
        Message message = guideHandler.obtainMessage(MSG_SHOW_GUIDE);
        guideHandler.sendMessageDelayed(message, delay);
    }

    @Override
    public void onLauncherLayoutChanged() {
        Log.d(TAG, "onLauncherLayoutChanged: "+guideState);
        // After a layout change, the guide is retried 200 ms later; it is shown only if none is
        // already on screen.
        showGuideAfter(200);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: "+guideState);
    }

    /**
     * The Handler is created with the no-argument constructor, so it is bound to the looper of the
     * thread that constructs the activity.
     */
    private Handler guideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_SHOW_GUIDE:
                    Log.d(TAG, "MSG_SHOW_GUIDE: "+guideState);
                    // a guide is already on screen
                    if(guideState != -1){
                        Log.d(TAG, "showGuide: last guide is shown. return.");
                        return;
                    }
                    showGuide();
                    break;
            }
        }
    };
    /**
     * Message code for the guide message; it is read only by guideHandler.
     */
    private static final int MSG_SHOW_GUIDE= 30001;

}
