/*
 * Lets a parent set a four-digit password, or change the existing one after first entering it.
 * When a hash is already stored, isLocked starts true and OK checks the entry against it; a match
 * unlocks and switches the screen to creating a new password. Creating a password needs two
 * matching entries on OK: the first is held in password, and when the repeat matches, its hash is
 * stored and the permission screen opens. Digits are added directly on each press, and OK is
 * enabled only at four digits. The entry, stage flags, held first entry and title survive
 * recreation.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.common.PreferenceUtils;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

public class CreatePwdActivity extends BasePasswordActivity {

    private static final String TAG = "CreatePwdActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored password means change mode: the old password must be entered before a new one
        // can be set.
        if (!TextUtils.isEmpty(PreferenceUtils.getParentalPassword(getApplicationContext()))) {
            titleView.setText(R.string.modify_password_title);
            isLocked = true;
        }

        // This screen offers no edit, forgot-password or emergency actions.
        editButton.setVisibility(View.GONE);
        forgotPwdView.setVisibility(View.GONE);
        // During setup the cancel button is hidden, and goHomeUnlessInSetup also refuses to leave.
        if (KidsModeUtils.isSetupRequired(this)) {
            cancelButton.setVisibility(View.GONE);
        }
        emergencyCallView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String spPwd = PreferenceUtils.getParentalPassword(getApplicationContext());
        Log.d(TAG, "onResume:mIsConfirm:" + isConfirming + ", " + "spPwd.length:"
                + (spPwd == null ? null : spPwd.length()) + ", " + "mHasPwd:" + isLocked + ", ");

        // Redraws the restored entry, and enables OK only when exactly four digits are present.
        if (!"".equals(inputBuilder.toString())) {
            for (int i = 0; i < inputBuilder.length(); i++) {
                if (i < pwdDots.length) {
                    pwdDots[i].setSelected(true);
                }
            }
            if (inputCount >= 1) {
                eyesIcon.setEnabled(true);
            } else {
                eyesIcon.setEnabled(false);
            }
            if (inputCount == 4) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // goHomeUnlessInSetup returns false during setup, so back falls through to the default
        // behavior. Otherwise it has already gone home and this screen finishes.
        if (goHomeUnlessInSetup()) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Unlike confirmation, nothing is checked when the fourth digit arrives; OK becomes enabled,
     * and the check waits for bt_ok.
     */
    @Override
    public void onNumberClick(int index) {
        String str = digitLabels[index];
        if (!"".equals(str)) {
            Log.d(TAG, "onClick add before: mLocation:" + inputCount + ", mTempPassword.length:"
                    + (inputBuilder == null ? null : inputBuilder.length()) + ", number:" + str.length());
            if (inputCount < pwdDots.length) {
                pwdDots[inputCount++].setSelected(true);
                inputBuilder.append(str);
            }
            if (inputCount == 4) {
                okButton.setEnabled(true);
            }
            // The eye icon is enabled by the first digit and disabled again when the count returns
            // to zero.
            if (inputCount == 1) {
                eyesIcon.setEnabled(true);
            }
            Log.d(TAG, "onClick add after: mLocation:" + inputCount + ", mTempPassword.length:"
                    + (inputBuilder == null ? null : inputBuilder.length()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                // Outside setup this goes home and finishes; during setup the click does nothing.
                if (goHomeUnlessInSetup()) {
                    finish();
                }
                break;
            case R.id.bt_ok:
                String inputPwd = getInput();
                if (!isLocked) {
                    // isConfirming marks that the first entry is done. The first entry is kept as
                    // plain text in password while the repeat entry is collected.
                    if (!isConfirming) {
                        isConfirming = true;
                        password = inputPwd;
                        clearInput();
                        titleView.setText(R.string.confirm_password_title);
                    } else {
                        // For example, a first entry of 1234 followed by 1234 stores the hash and
                        // opens the permission screen. A repeat of 1243 shows the error and clears
                        // the entry, while isConfirming stays true, so the next OK compares
                        // against 1234 again.
                        if (inputPwd.equals(password)) {
                            PreferenceUtils.setParentalPassword(getApplicationContext(),
                                    KidsModeUtils.hashPassword(inputPwd));
                            EventLogger.logEvent("kl_set_password_done");
                            KidsModeNavigator.openPermissionScreen(this);
                        } else {
                            titleView.setText(getString(R.string.repeat_password_error_title));
                            titleView.setTextColor(ContextCompat.getColor(this,
                                    R.color.create_password_pwd_is_wrong_title_text_color));
                            clearInput();
                        }
                    }
                } else {
                    // In change mode, a match clears everything and moves to creating a new
                    // password, while a mismatch shows an error, clears the entry and stays
                    // locked.
                    password = inputPwd;
                    String parentalPassword = PreferenceUtils.getParentalPassword(getApplicationContext());
                    if (parentalPassword.equals(KidsModeUtils.hashPassword(password))) {
                        clearInput(); // clear password of confirm
                        password = null; // clear user input password
                        isLocked = false;
                        titleView.setText(R.string.create_new_password_title);
                        titleView.setTextColor(ContextCompat.getColor(this, R.color.create_password_title_text_color));
                    } else {
                        titleView.setText(getString(R.string.confirm_password_error_title));
                        titleView.setTextColor(
                                ContextCompat.getColor(this, R.color.create_password_pwd_is_wrong_title_text_color));
                        clearInput();
                    }
                }
                break;
            case R.id.iv_delete:
                Log.d(TAG, "onClick del before: mLocation:" + inputCount + ", mTempPassword.length:"
                        + (inputBuilder == null ? null : inputBuilder.length()));
                if (inputCount > 0) {
                    pwdDots[--inputCount].setSelected(false);
                    if (inputCount <= 0) {
                        eyesIcon.setEnabled(false);
                    }
                    // After any deletion the count is below 4, so OK is always disabled here.
                    if (inputCount < 4) {
                        okButton.setEnabled(false);
                    }
                    // Removes the last character only when the text is one longer than the new
                    // count; otherwise the text is left unchanged.
                    if (inputCount == inputBuilder.length() - 1) {
                        inputBuilder.deleteCharAt(inputCount);
                    }
                    Log.d(TAG, "onClick del after: mLocation:" + inputCount + ", mTempPassword.length:"
                            + (inputBuilder == null ? null : inputBuilder.length()));
                }
                break;
            case R.id.emergency_call:
                startActivity(new Intent("com.android.phone.EmergencyDialer.DIAL"));
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_TEMP_PWD", inputBuilder == null ? "" : inputBuilder.toString());
        outState.putBoolean("KEY_HAS_PWD", isLocked);
        outState.putBoolean("KEY_IS_CONFIRM", isConfirming);
        // Keeps the first entry, so recreation between the two entries does not lose it.
        outState.putString("KEY_PWD", password);
        outState.putInt("location", inputCount);
        outState.putString("title_text", titleView.getText().toString());
        outState.putInt("title_color", titleView.getCurrentTextColor());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        isLocked = savedInstanceState.getBoolean("KEY_HAS_PWD", false);
        isConfirming = savedInstanceState.getBoolean("KEY_IS_CONFIRM", false);
        // A missing or null saved password comes back as an empty string.
        password = savedInstanceState.getString("KEY_PWD", "");

        String savedString = savedInstanceState.getString("KEY_TEMP_PWD", "");
        if (inputBuilder == null) {
            inputBuilder = new StringBuilder();
        }
        inputBuilder.append(savedString);
        inputCount = savedInstanceState.getInt("location");
        titleView.setText(savedInstanceState.getString("title_text"));
        titleView.setTextColor(savedInstanceState.getInt("title_color"));
    }

    /**
     * Returns false without acting while setup is required; otherwise it goes home and returns
     * true, and the callers then finish this screen.
     */
    private boolean goHomeUnlessInSetup() {
        if (KidsModeUtils.isSetupRequired(this)) {
            return false;
        }
        KidsModeNavigator.goHome(this);
        return true;
    }
}
