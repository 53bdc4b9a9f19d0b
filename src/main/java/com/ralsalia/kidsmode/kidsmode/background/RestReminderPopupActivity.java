/*
 * Shows a countdown for a 90-second rest that starts at RestReminder.getLastRestTime(). A handler
 * message runs once a second, recomputes the elapsed time and updates the remaining seconds until
 * the rest is over, then finishes the activity. A SHOW intent restarts the tick chain, and a
 * DISMISS intent closes the popup. The exit icon opens the password screen. A static flag lets
 * other code ask whether the popup is on screen.
 */
package com.ralsalia.kidsmode.kidsmode.background;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;

public class RestReminderPopupActivity extends Activity {

    private static final String ACTION_POPUP_DIALOG_SHOW = "SHOW_DIALOG";
    private static final String ACTION_POPUP_DIALOG_DISMISS = "DISMISS_DIALOG";
    private static final int WHAT_COUNT_DOWN = 3001;

    private KidsModeManager kidModeManager;

    private TextView countDownView;
    private TextView unitView;
    private ImageView exitView;
    private TextView descView;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because isVisible() can be called
     * from other threads.
     */
    private static volatile boolean visible;
    /**
     * Written by hasRestTimeLeft() and read right after it by the tick handler, which displays 90
     * minus this value.
     */
    private static long elapsedSeconds;

    /**
     * Without a Looper argument the handler binds to the thread that builds the activity, so ticks
     * run on the UI thread and may touch the views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("RestReminderPopup", "handleMessage: " + msg.what);

            if (msg.what == WHAT_COUNT_DOWN) {
                if (!hasRestTimeLeft()) {
                    finish();
                } else {
                    // For example, a rest that started 25 s ago shows 65, and the next tick is
                    // queued one second later.
                    countDownView.setText(String.valueOf(90L - elapsedSeconds));
                    scheduleTick();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        visible = true;
        getWindow().setBackgroundDrawable(new ColorDrawable());
        setFinishOnTouchOutside(false);
        kidModeManager = KidsModeManager.getInstance();
        setContentView(R.layout.rest_reminder_popup);
        countDownView = (TextView) findViewById(R.id.count_down);
        unitView = (TextView) findViewById(R.id.unit);
        exitView = (ImageView) findViewById(R.id.exit);
        descView = (TextView) findViewById(R.id.desc);

        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent exitKidsIntent = new Intent(RestReminderPopupActivity.this,
                        ConfirmPwdActivity.class );
                exitKidsIntent.putExtra("type", "exit_rest_reminder_popup");
                if (kidModeManager.getVoiceCapable()) {
                    exitKidsIntent.putExtra("show_emergency_btn", true);
                }
                exitKidsIntent.putExtra("show_edit_pwd_btn", true);
                startActivity(exitKidsIntent);
            }
        });

        // The description is filled with 30 and 90; the 90 matches the rest length that the
        // countdown uses.
        String desc = String.format(
                getResources().getString(R.string.rest_reminder_popup_desc),
                30L,
                90);
        descView.setText(desc);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public static boolean isVisible() {
        return visible;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        visible = false;
        // Pending ticks are removed so the handler cannot update or finish a destroyed activity.
        handler.removeMessages(WHAT_COUNT_DOWN);
    }

    @Override
    public void onBackPressed() {

    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (ACTION_POPUP_DIALOG_SHOW.equals(action)) {
            // If no rest time is recorded (value 0), or 90 s have already passed, the popup closes
            // at once without a countdown.
            if (!hasRestTimeLeft()) {
                finish();
                return;
            }

            // Clearing any queued tick before sending a new one keeps repeated SHOW intents from
            // running two countdowns at once.
            handler.removeMessages(WHAT_COUNT_DOWN);
            Message msg = handler.obtainMessage(WHAT_COUNT_DOWN);
            handler.sendMessage(msg);
        } else if (ACTION_POPUP_DIALOG_DISMISS.equals(action)) {
            finish();
        }
    }

    private void scheduleTick() {
        Message msg = handler.obtainMessage(WHAT_COUNT_DOWN);
        handler.sendMessageDelayed(msg, 1000);
    }

    private boolean hasRestTimeLeft() {
        if (RestReminder.getLastRestTime() == 0) {
            return false;
        }

        // Integer division drops the remainder, so 1999 ms count as 1 s. At 90 s or more the rest
        // time is reset so later checks also see no rest.
        elapsedSeconds = ((System.currentTimeMillis() - RestReminder.getLastRestTime()) / 1000);
        if (elapsedSeconds >= 90L) {
            RestReminder.resetRestTime();
            return false;
        }

        return true;
    }

    public static void showRestReminder(Context context) {
        Intent intent = new Intent(context, RestReminderPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_SHOW);
        context.startActivity(intent);
    }

    public static void dismissRestReminder(Context context) {
        Intent intent = new Intent(context, RestReminderPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POPUP_DIALOG_DISMISS);
        context.startActivity(intent);
    }
}
