/*
 * Shows kids-mode alert dialogs of three types in one activity whose dialog card keeps a queue of
 * pending items. The static helpers start the activity with a SHOW, DISMISS or background action.
 * SHOW puts a dialog at the front and DISMISS removes one type, and the activity shows the front
 * item or finishes once the queue is empty. The background action rebuilds a dialog from the
 * manager's restriction flags when nothing is queued. Only the low-storage dialog has a button,
 * which opens the password screen for leaving kids mode. Back presses and touches outside the card
 * do not close it.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class PopupActivity extends Activity {

    private static final String ACTION_POPUP_DIALOG_SHOW = "SHOW_DIALOG";
    private static final String ACTION_POPUP_DIALOG_DISMISS = "DISMISS_DIALOG";
    private static final String ACTION_POPUP_DIALOG_SHOW_BACKGROUND = "SHOW_BACKGROUND_DIALOG";

    /**
     * These type codes travel in the "type" extra; an intent without one reads as -1, which
     * matches none of them.
     */
    private static final int TYPE_WARM_REMINDER = 1;
    private static final int TYPE_CHARGE_PROTECTION = 2;
    private static final int TYPE_LOW_STORAGE = 3;

    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;

    private KidsModeManager kidModeManager;
    /**
     * Index 0 is the dialog on screen, and the others wait behind it, newest first.
     */
    private ArrayList<DialogItem> dialogQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kidModeManager = KidsModeManager.getInstance();
        // An empty ColorDrawable is transparent, so only the dialog card shows over the app below.
        getWindow().setBackgroundDrawable(new ColorDrawable());
        setFinishOnTouchOutside(false);
        setContentView(R.layout.popup_activity);
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        confirmButton = (TextView) findViewById(R.id.btn);
        dialogQueue = new ArrayList<>();
        handleIntent(getIntent());

        View view = findViewById(R.id.dialog_content_layout);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.dialog_header_height);
        int gap = getResources().getDimensionPixelSize(R.dimen.dialog_header_gap);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        // The card is pulled up under the header by the gap. For example, a header of 60 px and a
        // gap of 12 px give a top margin of 48 px.
        params.topMargin = paddingTop - gap;
        view.setLayoutParams(params);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later intents for the running activity go through the same queue logic as the first one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing action throws instead of being ignored, so every caller must use one of the
        // static helpers.
        if (null == intent || TextUtils.isEmpty(intent.getAction())) {
            throw new RuntimeException("PopupActivity intent or action is null");
        }

        String action = intent.getAction();
        int type = intent.getIntExtra("type", -1);

        if (ACTION_POPUP_DIALOG_SHOW.equals(action)) {
            // Any older item of the same type is dropped first, so each type is queued at most
            // once. For example, with [charge, warm] queued, showing warm leaves [warm, charge]
            // with warm on screen.
            removeDialogsOfType(type);
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            DialogItem item = new DialogItem(type, title, content);
            dialogQueue.add(0, item);
            showNextDialog();
        } else if (ACTION_POPUP_DIALOG_DISMISS.equals(action)) {
            // For example, dismissing warm from [warm, charge] shows charge, and dismissing charge
            // next empties the queue and finishes the activity.
            removeDialogsOfType(type);
            showNextDialog();
        } else if (ACTION_POPUP_DIALOG_SHOW_BACKGROUND.equals(action)) {
            // Nothing happens while a dialog is queued. Otherwise the first flag that is set picks
            // the dialog: apps locked gives low storage, launcher restricted gives charge
            // protection, and kids mode running gives the warm reminder. The choice is sent as a
            // new SHOW intent through the static helper rather than added to the queue directly.
            if (dialogQueue.isEmpty()) {
                Log.d("PopupActivity", "checkIntent: ACTION_SHOW_BACKGROUND_DIALOG mDataList empty");
                if (kidModeManager.getAppsLocked()) {
                    showLowStorageDialog(this);
                } else if (kidModeManager.getLauncherRestricted()) {
                    showChargeProtectionDialog(this);
                } else if (kidModeManager.getKidsModeRunning()) {
                    showWarmReminderDialog(this);
                } else {
                    Log.e("PopupActivity", "unknown ACTION_SHOW_BACKGROUND_DIALOG");
                }
            }
        } else {
            throw new RuntimeException("PopupActivity unknown action: " + action);
        }
    }

    private void removeDialogsOfType(int type) {
        // Removal goes through the iterator so the list can change during the loop without a
        // ConcurrentModificationException.
        for (Iterator<DialogItem> it = dialogQueue.iterator(); it.hasNext(); ) {
            DialogItem item = it.next();
            if (item.type == type) {
                it.remove();
            }
        }
    }

    private void showNextDialog() {
        if (dialogQueue.isEmpty()) {
            finish();
            // Zero animation ids drop the closing transition, so the popup disappears at once.
            overridePendingTransition(0, 0);
        } else {
            DialogItem first = dialogQueue.get(0);
            titleView.setText(first.title);
            contentView.setText(first.content);
            updateConfirmButton(first.type);
        }
    }

    public static void showBackgroundDialog(Context context) {
        // When the manager reports no restriction at all, no activity is started.
        if (!KidsModeManager.getInstance().hasAnyRestriction()) {
            return;
        }
        Intent intent = new Intent(context, PopupActivity.class);
        // NEW_TASK lets callers that are not activities, such as the background service, start
        // this popup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_SHOW_BACKGROUND);
        context.startActivity(intent);
    }

    public static void showWarmReminderDialog(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_SHOW);
        intent.putExtra("type", TYPE_WARM_REMINDER);
        intent.putExtra("title", context.getResources().getString(R.string.warm_reminder));
        intent.putExtra("content", context.getResources().getString(R.string.lying_down_reminder));
        context.startActivity(intent);
    }

    public static void dismissWarmReminderDialog(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_DISMISS);
        intent.putExtra("type", TYPE_WARM_REMINDER);
        context.startActivity(intent);
    }

    public static void showChargeProtectionDialog(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_SHOW);
        intent.putExtra("type", TYPE_CHARGE_PROTECTION);
        intent.putExtra("title", context.getResources().getString(R.string.charge_protection_dialog_title));
        intent.putExtra("content", context.getResources().getString(R.string.charge_protection_dialog_content));
        context.startActivity(intent);
    }

    public static void dismissChargeProtectionDialog(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_DISMISS);
        intent.putExtra("type", TYPE_CHARGE_PROTECTION);
        context.startActivity(intent);
    }

    public static void showLowStorageDialog(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_SHOW);
        intent.putExtra("type", TYPE_LOW_STORAGE);
        intent.putExtra("title", context.getResources().getString(R.string.low_storage_popup_title));
        // The low-storage text is formatted with the number 200 filling its placeholder.
        intent.putExtra("content",
                String.format(context.getResources().getString(R.string.low_storage_popup_desc),
                        200));
        context.startActivity(intent);
    }

    public static void dismissLowStorageDialog(Context context) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_DISMISS);
        intent.putExtra("type", TYPE_LOW_STORAGE);
        context.startActivity(intent);
    }

    /**
     * Back is swallowed, so a dialog closes only through a DISMISS action or the low-storage
     * button.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The views are reused for every queued item, so each non-low-storage item hides the button
     * and clears any listener left by an earlier item.
     */
    private void updateConfirmButton(int type) {
        if (TYPE_LOW_STORAGE == type) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent exitKidsIntent = new Intent(PopupActivity.this,
                            ConfirmPwdActivity.class);
                    exitKidsIntent.putExtra("type", "exit_kid_mode");
                    // The emergency button is requested only on devices the manager reports as
                    // voice capable; the option to edit the password is turned off for this exit.
                    if (kidModeManager.getVoiceCapable()) {
                        exitKidsIntent.putExtra("show_emergency_btn", true);
                    }
                    exitKidsIntent.putExtra("show_edit_pwd_btn", false);
                    startActivity(exitKidsIntent);
                    // The activity finishes right after opening the password screen, which drops
                    // every other queued dialog.
                    finish();
                }
            });
        } else {
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);
        }
    }

    private class DialogItem {
        int type;
        String title;
        String content;

        DialogItem(int type, String title, String content) {
            this.type = type;
            this.title = title;
            this.content = content;
        }
    }
}
