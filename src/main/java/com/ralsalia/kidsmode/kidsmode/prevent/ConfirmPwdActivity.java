/*
 * Checks a four-digit parental password typed on a keypad and, once it matches, performs the
 * action named by the launching intent's "type" extra: open a screen by class name, leave kids
 * mode, or dismiss the rest reminder. Each digit press is posted to a Handler, so adding digits
 * and handling verdicts run one at a time in posting order on the activity's thread. The fourth
 * digit hashes the entry and compares it with the stored parental password hash. A match posts
 * 1001 at once; a mismatch posts 1002 after 200 ms to clear the entry. The current entry, button
 * flags and title are saved and restored across recreation.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.kidsmode.KidsModeActivity;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.background.RestReminder;
import com.ralsalia.kidsmode.kidsmode.background.RestReminderPopupActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.pwd.PwdAnswerActivity;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

public class ConfirmPwdActivity extends BasePasswordActivity {

    private static final String TAG = "ConfirmPwdActivity";

    /**
     * Set while a full entry's verdict message is pending. Digits and clicks are dropped until the
     * handler clears it. Only the verdict messages clear it, digit messages do not.
     */
    private volatile boolean isProcessing = false;

    /**
     * The launch intent in effect; onNewIntent replaces it, so handleAfterUnlock reads the extras
     * of the latest request.
     */
    Intent intent;

    /**
     * Set only by the exit_kid_mode path; if this screen resumes afterwards, onResume sends the
     * user to the kids-mode launcher screen.
     */
    private boolean exitRequested = false;

    /**
     * Defaults match the intent extras: the emergency button is hidden unless requested, and the
     * edit button is shown unless turned off.
     */
    private boolean showEmergencyButton = false;

    private boolean showEditPwdButton = true;

    /**
     * Messages run in the order they were posted, so a digit posted after a verdict is handled
     * only after that verdict.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002: // wrong password: clear the input
                    clearInput();
                    break;
                case 1003: // a digit was entered
                    addPasswordDigit(msg.arg1);
                    return;
                case 1001: // password accepted
                    // This uses the intent of the latest launch, from onCreate or onNewIntent.
                    handleAfterUnlock(intent);
                    break;
            }
            // Reached after 1001, 1002 or any other what value, which lets input through again.
            isProcessing = false;
        }
    };

    private KidsModeRepository kidsModeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Used only on the exit path, to read and refresh the remaining usage time.
        kidsModeData = new KidsModeRepository(this);
        // There is no OK or cancel step here, because the fourth digit triggers the check itself.
        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        intent = getIntent();
        titleView.setText(getString(R.string.validate_password_title));
        titleView.setTextColor(ContextCompat.getColor(this, R.color.create_password_title_text_color));

        // Read once here; onResume applies the visibility, and onNewIntent reapplies it for a
        // relaunch.
        showEmergencyButton = intent.getBooleanExtra("show_emergency_btn", false);
        showEditPwdButton = intent.getBooleanExtra("show_edit_pwd_btn", true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
        showEmergencyButton = intent.getBooleanExtra("show_emergency_btn", false);
        showEditPwdButton = intent.getBooleanExtra("show_edit_pwd_btn", true);
        emergencyCallView.setVisibility(showEmergencyButton ? View.VISIBLE : View.GONE);
        editButton.setVisibility(showEditPwdButton ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onRestoreInstanceState refills inputBuilder and inputCount before onResume runs, so this
        // redraws the filled dots for those digits, up to the number of dots, and sets the eye
        // icon from the count.
        if (!"".equals(inputBuilder.toString())) {
            for (int i = 0; i < inputBuilder.length(); i++) {
                if(i < pwdDots.length) {
                    pwdDots[i].setSelected(true);
                }
            }
            if (inputCount >= 1) {
                eyesIcon.setEnabled(true);
            } else {
                eyesIcon.setEnabled(false);
            }
        }
        // Once kids mode has been exited from here, returning to this screen sends the user to the
        // launcher screen instead.
        if (exitRequested) {
            KidsModeNavigator.switchToLauncher(this, KidsModeActivity.class);
        }
        emergencyCallView.setVisibility(showEmergencyButton ? View.VISIBLE : View.GONE);
        editButton.setVisibility(showEditPwdButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNumberClick(int index) {
        // Posting instead of adding directly queues the digit behind any pending verdict, where
        // isProcessing drops it.
        Message msg = handler.obtainMessage(1003);
        msg.arg1 = index;
        handler.sendMessage(msg);
    }

    private void addPasswordDigit(int index) {
        // Once four digits are in, more digits are ignored until the count drops below 4.
        if (isProcessing || inputCount == 4) {
            return;
        }
        // A key whose label is empty carries no digit and is ignored.
        String str = digitLabels[index];
        if (!"".equals(str)) {
            Log.d(TAG, "onClick add before: mLocation:" + inputCount + ", mTempPassword.length:"
                    + (inputBuilder == null ? null : inputBuilder.length()) + ", number:" + str.length());
            if (inputCount < pwdDots.length) {
                pwdDots[inputCount++].setSelected(true);
                inputBuilder.append(str);
            }
            if (inputCount >= 1) {
                eyesIcon.setEnabled(true);
            }

            // For example, with 1, 2 and 3 entered, pressing 4 fills the fourth dot, and then the
            // text from getInput is hashed with KidsModeUtils.hashPassword and compared with the
            // stored hash.
            if (inputCount == 4) {
                // When the UI is driven by the monkey test tool, handleAfterUnlock runs here
                // before the comparison.
                if (ActivityManager.isUserAMonkey()) {
                    handleAfterUnlock(intent);
                }

                String inputPwd = getInput();
                String parentalPassword = PreferenceUtils.getParentalPassword(getApplicationContext());

                if (parentalPassword.equals(KidsModeUtils.hashPassword(inputPwd))) {
                    // Set before posting, so any digit or click that arrives before the message is
                    // handled is dropped.
                    isProcessing = true;
                    Message msg = handler.obtainMessage(1001);
                    handler.sendMessage(msg);
                } else {
                    titleView.setText(getString(R.string.confirm_password_error_title));
                    titleView.setTextColor(
                            ContextCompat.getColor(this, R.color.create_password_pwd_is_wrong_title_text_color));
                    isProcessing = true;
                    Message msg = handler.obtainMessage(1002);
                    // The 200 ms delay keeps the error title and four filled dots on screen
                    // briefly before message 1002 clears the entry.
                    handler.sendMessageDelayed(msg, 200);
                }
            }
            Log.d(TAG, "onClick add after: mLocation:" + inputCount + ", mTempPassword.length:"
                    + (inputBuilder == null ? null : inputBuilder.length()));
        }
    }

    /**
     * Dispatches on the type extra. An absent or unrecognised type does nothing and the screen
     * stays open.
     */
    private void handleAfterUnlock(Intent intent) {
        String type = intent.getStringExtra("type");
        Log.d(TAG, "handleAfterUnlock: type:" + type);
        if ("goto_kid_inside_class".equals(type)) {
            String className = intent.getStringExtra("inside_class_name");
            Log.d(TAG, "handleAfterUnlock: " + className);
            if (className != null) {
                Class<?> clazz;
                try {
                    // The name comes from the extra set by launchInsideClass. If the class cannot
                    // be loaded, this is logged and the activity stays open.
                    clazz = Class.forName(className);
                    startActivity(new Intent(this, clazz));
                    finish();
                } catch (ClassNotFoundException e) {
                    Log.d(TAG, "handleAfterUnlock: invalid class name.");
                    e.printStackTrace();
                }
            }
        } else if ("exit_kid_mode".equals(type)) {
            // Clears the main-account lock and the working account id before the background
            // service is stopped.
            KidsModeManager.getInstance().setMainAccountLocked(false);
            KidsModeManager.getInstance().setWorkingAccountId(0);
            long usage = kidsModeData.getRemainedUsageTime();
            // Only a remaining time of zero or less triggers refreshUsage; -1 is left as it is.
            if (usage != -1L && usage <= 0) {
                kidsModeData.refreshUsage();
            }
            // Lets onResume redirect to the launcher screen if this activity comes back.
            exitRequested = true;
            BackgroundService.stopService(this);

            ObserverService.setKidsModeEnabled(this, false);
            if (ActivityManager.isUserAMonkey()) {
                KidsModeNavigator.goHome(this);
                finish();
                return;
            }
            // As the default launcher, this releases the home, goes home and tells the app's other
            // screens to finish. Otherwise it resets the launcher and stops kids mode.
            if (KidsModeUtils.isDefaultLauncher(this)) {
                KidsModeUtils.resetDefaultLauncher(this.getPackageManager());
                KidsModeNavigator.goHome(this);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_finish_app"));
            } else {
                KidsModeUtils.resetDefaultLauncher(this.getPackageManager());
                KidsModeUtils.stopKidsMode(this);
            }
            // whether the default launcher or not, finish this activity
            finish();
        } else if ("exit_rest_reminder_popup".equals(type)) {
            // The popup is dismissed only if it is showing, but the rest time is reset in either
            // case.
            if (RestReminderPopupActivity.isVisible()) {
                RestReminderPopupActivity.dismissRestReminder(this);
            }
            RestReminder.resetRestTime();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never just closes this screen; it switches to the kids-mode launcher activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KidsModeNavigator.switchToLauncher(this, KidsModeActivity.class);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // While a verdict is pending, every click is dropped, including delete, forgot password
        // and edit.
        if (isProcessing) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_delete:
                Log.d(TAG, "onClick del before: mLocation:" + inputCount + ", mTempPassword.length:"
                        + (inputBuilder == null ? null : inputBuilder.length()));
                if (inputCount > 0) {
                    pwdDots[--inputCount].setSelected(false);
                    if (inputCount <= 0) {
                        eyesIcon.setEnabled(false);
                    }
                    // Deletes the last character only when the text is one longer than the new
                    // count. For example, a count of 3 with text "123" drops to 2 and removes
                    // index 2. On a mismatch the dot is cleared but the text stays, and the
                    // mismatch is logged.
                    if (inputCount == inputBuilder.length() - 1) {
                        inputBuilder.deleteCharAt(inputCount);
                    } else {
                        Log.e(TAG, "onClick del: mLocation:" + inputCount + ", mTempPassword.length:"
                                + (inputBuilder == null ? null : inputBuilder.length()));
                    }
                    Log.d(TAG, "onClick del after: mLocation:" + inputCount + ", mTempPassword.length:"
                            + (inputBuilder == null ? null : inputBuilder.length()));
                }
                break;
            case R.id.forgot_pwd:
                // Forgot password replaces this screen with PwdAnswerActivity.
                startActivity(new Intent(this, PwdAnswerActivity.class));
                finish();
                break;
            case R.id.edit_pwd:
                // Editing opens CreatePwdActivity without finishing this screen, so backing out of
                // it returns here.
                startActivity(new Intent(this, CreatePwdActivity.class));
                break;
            case R.id.emergency_call:
                startActivity(new Intent("com.android.phone.EmergencyDialer.DIAL"));
            default:
                break;
        }
    }

    /**
     * Starts confirmation with the goto_kid_inside_class type; after a correct password,
     * handleAfterUnlock opens className and finishes.
     */
    public static void launchInsideClass(Context context, String className) {
        Intent intent = new Intent(context, ConfirmPwdActivity.class);
        intent.putExtra("type", "goto_kid_inside_class");
        intent.putExtra("inside_class_name", className);
        context.startActivity(intent, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here are read back in onRestoreInstanceState. Saving the title text and colour
        // keeps an error message visible after recreation.
        outState.putString("KEY_TEMP_PWD", inputBuilder == null ? "" : inputBuilder.toString());
        outState.putBoolean("show_emergency_btn", showEmergencyButton);
        outState.putBoolean("show_edit_pwd_btn", showEditPwdButton);
        outState.putInt("location", inputCount);
        outState.putString("title_text", titleView.getText().toString());
        outState.putInt("title_color", titleView.getCurrentTextColor());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved text is appended to the existing builder rather than replacing it.
        String savedString = savedInstanceState.getString("KEY_TEMP_PWD", "");
        // Keys read without a default come back false when missing.
        showEmergencyButton = savedInstanceState.getBoolean("show_emergency_btn");
        showEditPwdButton = savedInstanceState.getBoolean("show_edit_pwd_btn");
        if (inputBuilder == null) {
            inputBuilder = new StringBuilder();
        }
        inputBuilder.append(savedString);
        inputCount = savedInstanceState.getInt("location");
        titleView.setText(savedInstanceState.getString("title_text"));
        titleView.setTextColor(savedInstanceState.getInt("title_color"));
    }
}
