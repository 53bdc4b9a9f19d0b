/*
 * Runs the form for creating or editing a child account: a name field, a year/month/day birthday
 * built from three index-based pickers, and an optional photo. onCreate reads the mode, account id
 * and back-key flag from the launching intent, then initViews lays out the buttons for that mode,
 * fills the pickers and, when editing, loads the stored account. The picker listener keeps the
 * chosen date no later than today and within the chosen month's length. Saving goes through
 * saveOrConfirm to the repository, and deleting goes through a confirm dialog. Photos arrive
 * through the picker dialog, PhotoPicker and the setPhoto callback.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.hubert.library.CustomNumberPickerView;
import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.DisplayUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;
import com.ralsalia.kidsmode.kidsmode.photo.PhotoPicker;
import com.ralsalia.kidsmode.kidsmode.photo.PhotoSourceDialogFragment;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class CreateAccountActivity extends Activity implements View.OnClickListener, CustomNumberPickerView.OnValueChangeListenerInScrolling, PhotoSourceDialogFragment.PhotoSourceListener, PhotoPicker.PhotoPickerCallback {

    /**
     * When true in the launching intent, onKeyDown consumes the back key so the screen cannot be
     * left that way.
     */
    public static final String EXTRA_CANCEL_BACK_PRESS = "cancel_back_press";
    public static final String EXTRA_ACTIVITY_MODE = "mode";
    public static final String EXTRA_ACCOUNT_ID = "account_id";

    /**
     * Values for EXTRA_ACTIVITY_MODE; 0, the default, is a plain create that switches to the new
     * account.
     */
    public static final int CUSTOMIZE_ACCOUNT = 1;
    public static final int EDIT_ACCOUNT = 2;

    /**
     * Picker index 0 stands for this year, so index i maps to DATE_START_YEAR + i.
     */
    private static final int DATE_START_YEAR = 1990;
    private static final int MONTH_COUNT = 12;
    private static final String TAG = "CreateAccountActivity";
    private static final String BUNDLE_PHOTO = "user_photo";
    private static final String BUNDLE_BIRTHDAY = "user_birthday";
    private KidsModeManager accountManager;
    private ContactIconFactory bitmapProcessor;
    private EditText userNameEdit;
    private ImageView photoView;
    private ImageView userNamePen;
    private CustomNumberPickerView monthPicker;
    private CustomNumberPickerView dayPicker;
    private CustomNumberPickerView yearPicker;
    private RadioGroup themeGroup;
    private PhotoPicker photoPicker;
    private InputMethodManager inputMethodManager;
    private String[] yearItems;
    private String[] monthItems;
    private String[] dayItems;
    private KidsModeRepository accountDb;
    private int accountId;

    /**
     * Screen bounds of the name field, measured on the first ACTION_DOWN seen while it has focus
     * and reused after that.
     */
    private Rect touchRect;
    private View primaryButton;
    private View deleteButton;

    /**
     * Mirrors whether the preview shows a bitmap; its negation is passed to
     * PhotoSourceDialogFragment.show.
     */
    private boolean hasPhoto = false;
    private boolean cancelBackPressed = false;

    private int displayMode;

    /**
     * Read from EXTRA_ACTIVITY_MODE; it selects the title, the button layout and the save path in
     * saveOrConfirm.
     */
    private int mode = 0;

    /**
     * The bitmap that is saved with the account; it is null when there is no photo.
     */
    private Bitmap photoBitmap;

    private ContentResolver contentResolver;
    private MessageDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = KidsModeManager.getInstance();
        bitmapProcessor = (ContactIconFactory) ServiceLocator.getInstance().getAppConfig(2);
        accountDb = new KidsModeRepository(this);
        contentResolver = getContentResolver();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Intent intent = getIntent();
        if (intent != null) {
            cancelBackPressed = intent.getBooleanExtra(EXTRA_CANCEL_BACK_PRESS, false);
            mode = intent.getIntExtra(EXTRA_ACTIVITY_MODE, 0);
            // Outside edit mode accountId stays 0, which initViews treats as "nothing to load".
            if (mode == EDIT_ACCOUNT) accountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0);
        }
        photoPicker = new PhotoPicker(this);
        displayMode = DisplayUtils.getDisplayMode(this);
        // Goes last, because initViews and the listeners it wires use the helpers assigned above.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a delete dialog still on screen so it is not left attached to a destroyed
        // activity.
        dismissDeleteDialog();
    }

    private void initViews() {
        // init view
        if (mode == EDIT_ACCOUNT) {
            ActionBarSetup.setupAccountLayout(this, R.layout.activity_create_account, false, true, getResources().getString(R.string.edit_account_title));
        } else {
            ActionBarSetup.setupAccountLayout(this, R.layout.activity_create_account, true, true, null);
        }
        userNameEdit = findViewById(R.id.user_name);
        photoView = findViewById(R.id.iv_photo);
        userNamePen = findViewById(R.id.user_name_pen);
        themeGroup = findViewById(R.id.theme_radio_group);
        yearPicker = findViewById(R.id.user_birthday_year);
        monthPicker = findViewById(R.id.user_birthday_month);
        dayPicker = findViewById(R.id.user_birthday_day);

        photoView.setOnClickListener(this);
        userNamePen.setOnClickListener(this);

        initDateItems();
        initDatePickers();

        // The stored values are applied after the pickers are filled, so setBirthday can index
        // into their item arrays.
        if (mode == EDIT_ACCOUNT && accountId != 0) {
            AccountDbItem account = accountDb.getAccount(accountId, null);
            if (account != null) {
                userNameEdit.setText(account.getUserName());
                themeGroup.check(themeGroupToId(account.getThemeGroup()));
                setBirthday(account.getBirthday());
                photoBitmap = account.getUserPhoto();
                setPhotoPreview(photoBitmap);
            }
        }

        // move focus to layout root
        findViewById(R.id.root).requestFocus();
        userNameEdit.setOnFocusChangeListener(new NameFocusChangeListener());
        userNameEdit.addTextChangedListener(new NameTextWatcher());
        // In create modes bottom_btn is the confirm button; in edit mode the same view becomes
        // Delete and the action-bar button saves.
        if (mode != EDIT_ACCOUNT) {
            primaryButton = findViewById(R.id.bottom_btn);
            primaryButton.setOnClickListener(this);
            TextView confirmText = primaryButton.findViewById(R.id.bottom_btn_text);
            confirmText.setText(R.string.button_ok);
        } else {
            primaryButton = findViewById(R.id.action_btn);
            primaryButton.setOnClickListener(this);
            primaryButton.setVisibility(View.VISIBLE);
            Drawable saveDrawable = getDrawable(R.drawable.ic_save_bg_selector);
            ((ImageView) primaryButton).setImageDrawable(saveDrawable);
            deleteButton = findViewById(R.id.bottom_btn);
            deleteButton.setOnClickListener(this);
            TextView confirmText = deleteButton.findViewById(R.id.bottom_btn_text);
            confirmText.setText(R.string.button_delete);
        }
        // Must run after primaryButton is assigned. The text watcher calls this too, and setText
        // above ran before the watcher was added.
        updateConfirmButtonState();

        // The theme choice is hidden, so idToThemeGroup receives whatever button is checked, or
        // falls back to group 1 when none is.
        themeGroup.setVisibility(View.GONE);
        findViewById(R.id.select_theme_tv).setVisibility(View.GONE);
    }

    private void initDateItems() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // One entry per year from DATE_START_YEAR through the current year inclusive; the last
        // index is therefore the current year.
        int count = year - DATE_START_YEAR + 1;
        yearItems = new String[count];
        monthItems = new String[MONTH_COUNT];
        // Day labels 1 to 31 are always present; the day picker's max value decides how many of
        // them can be picked.
        dayItems = new String[31];
        for (int i = 0; i < yearItems.length; i++) {
            yearItems[i] = String.valueOf(DATE_START_YEAR + i);
        }
        // set item of month
        for (int i = 1; i <= MONTH_COUNT; i++) {
            monthItems[i - 1] = String.valueOf(i);
        }

        // set item of day
        for (int i = 1; i <= 31; i++) {
            dayItems[i - 1] = String.valueOf(i);
        }
    }

    /**
     * Picker values are indices into the label arrays. Each max value is set to today, so the
     * initial selection is today's date and later dates are out of reach. For example, on the 5th
     * day of the 3rd month the month max is 2 and the day max is 4.
     */
    private void initDatePickers() {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        // Only year and month get listeners, since a day change never narrows the other two
        // pickers.
        yearPicker.setOnValueChangeListenerInScrolling(this);
        monthPicker.setOnValueChangeListenerInScrolling(this);
        yearPicker.setDisplayedValues(yearItems);
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(currentYear - DATE_START_YEAR);

        yearPicker.setValue(yearPicker.getMaxValue());

        int currentMonth = c.get(Calendar.MONTH) + 1;

        monthPicker.setDisplayedValues(monthItems);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(currentMonth - 1);

        monthPicker.setValue(monthPicker.getMaxValue());

        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        dayPicker.setDisplayedValues(dayItems);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(currentDay - 1);
        dayPicker.setValue(dayPicker.getMaxValue());
    }

    @Override
    public void onValueChangeInScrolling(CustomNumberPickerView picker, int oldVal,
                  int newVal) {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH) + 1;
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        // These are indices read before any max value changes below; they are the selections being
        // carried over.
        int day = dayPicker.getValue();
        int month = monthPicker.getValue();
        int year = yearPicker.getValue();
        if (picker == yearPicker) {
            Log.d(TAG, "onValueChangeInScrolling: year");
            // The current year is the last index. Months are capped at the current month, and days
            // are capped at today when the current month is selected, else at that month's length.
            if (yearPicker.getValue() == yearPicker.getMaxValue()) {
                monthPicker.setMaxValue(currentMonth - 1);
                if (month > monthPicker.getMaxValue()) {
                    // A month beyond the new cap resets to index 0, the first month, not to the
                    // cap.
                    monthPicker.setValue(0);
                } else {
                    monthPicker.setValue(month);
                }

                if (monthPicker.getValue() == monthPicker.getMaxValue()) {
                    dayPicker.setMaxValue(currentDay - 1);
                    if (day > dayPicker.getMaxValue()) {
                        dayPicker.setValue(0);
                    } else {
                        dayPicker.setValue(day);
                    }
                } else {
                    // The current year but an earlier month, so the limit is that month's full
                    // length.
                    dayPicker.setMaxValue(AccountHelper.daysInMonth(monthPicker.getValue() + 1, currentYear) - 1);
                    dayPicker.setValue(day > dayPicker.getMaxValue() ? 0 : day);
                }
            } else {
                // Past years allow all 12 months. Day count comes from
                // AccountHelper.daysInMonth, which takes a 1-based month and a full year, hence
                // the +1 and +DATE_START_YEAR.
                monthPicker.setMaxValue(11);
                monthPicker.setValue(month);

                // For example, year index 10 and month index 1 call daysInMonth(2, 2000), and the
                // day max becomes the result minus one.
                int maxDay = AccountHelper.daysInMonth(monthPicker.getValue() + 1,
                    yearPicker.getValue() + DATE_START_YEAR);
                dayPicker.setMaxValue(maxDay - 1);
                if (day > dayPicker.getMaxValue()) {
                    // A day that no longer fits resets to index 0, day 1. For example, if the day
                    // index is 30 and daysInMonth returns 30, the max is 29 and the day becomes 1.
                    dayPicker.setValue(0);
                } else {
                    dayPicker.setValue(day);
                }
            }
        }
        if (picker == monthPicker) {
            Log.d(TAG, "onValueChangeInScrolling:month ");
            int maxDay = AccountHelper.daysInMonth(picker.getValue() + 1,
                yearPicker.getValue() + DATE_START_YEAR);
            Log.d(TAG, "onValueChangeInScrolling: " + maxDay);
            dayPicker.setMaxValue(maxDay - 1);

            int choseYear = year + DATE_START_YEAR;
            // When the current year and month are both selected, the cap is today's index rather
            // than the month's length.
            if (choseYear == currentYear && (month + 1 == currentMonth)) {
                dayPicker.setMaxValue(currentDay - 1);
            } else {
                dayPicker.setMaxValue(maxDay - 1);
            }

            if (day > dayPicker.getMaxValue()) {
                dayPicker.setValue(0);
            } else {
                dayPicker.setValue(day);
            }
        }
    }

    /**
     * Expects the "year/month/day" form written by getBirthdayString, with a 1-based month and
     * day. Input with fewer than three parts, or a non-numeric part, throws instead of returning.
     * The year max set in initDatePickers is assumed to be in place already.
     */
    private void setBirthday(String birthday) {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH) + 1;
        int currentDay = c.get(Calendar.DAY_OF_MONTH);

        String[] strings = birthday.split("/");
        int birYear = Integer.valueOf(strings[0]);
        int birMonth = Integer.valueOf(strings[1]);
        Log.d(TAG, "setBirthday: " + birMonth);
        int birDay = Integer.valueOf(strings[2]);
        // Converts the stored year to its picker index; 1995, for example, becomes index 5.
        yearPicker.setValue(birYear - DATE_START_YEAR);
        Log.d(TAG, "setBirthday: " + yearPicker.getValue() );
        Log.d(TAG, "setBirthday: " + ( birYear - DATE_START_YEAR) );
        Log.d(TAG, "setBirthday: " + ( yearPicker.getValue() + DATE_START_YEAR));
        // Max values are set before the values below, so a birthday month or day is not
        // clamped by the range left from the previous selection.
        if (birYear == currentYear) {
            Log.d(TAG, "setBirthday: "+currentYear);
            monthPicker.setMaxValue(currentMonth - 1);
            if (birMonth == currentMonth) {
                dayPicker.setMaxValue(currentDay - 1);
            } else {
                dayPicker.setMaxValue(AccountHelper.daysInMonth(birMonth, birYear) - 1);
            }
        } else {
            monthPicker.setMaxValue(11);
            int birMonthMax = AccountHelper.daysInMonth(birMonth, birYear);
            dayPicker.setMaxValue(birMonthMax - 1);
        }
        monthPicker.setValue(birMonth - 1);
        dayPicker.setValue(birDay - 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Tapping anywhere outside the focused name field moves focus to the root view, which
        // makes NameFocusChangeListener hide the keyboard and show the pen again.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() == userNameEdit) {
            // Raw coordinates are screen-based, which matches the frame used by
            // getGlobalVisibleRect.
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            if (touchRect == null) {
                touchRect = new Rect();
                userNameEdit.getGlobalVisibleRect(touchRect);
            }
            if (!touchRect.contains(x, y)) {
                userNameEdit.clearFocus();
                // move focus to layout root
                findViewById(R.id.root).requestFocus();
            }
        }
        // The event is always passed on, so the tap still reaches whatever was touched.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelBackPressed) {
            // Returning true marks the key as handled, so the activity does not finish.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_photo:
                PhotoSourceDialogFragment.show(this, !hasPhoto);
                break;
            case R.id.user_name_pen:
                userNameEdit.requestFocus();
                break;
            default:
        }
        // The save and delete buttons are matched by identity, not by id, because bottom_btn plays
        // a different role in each mode; deleteButton is only assigned in edit mode.
        if (view == primaryButton) {
            saveOrConfirm();
        } else if (view == deleteButton && mode == EDIT_ACCOUNT) {
            showDeleteDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker gets first chance at the result; when it reports the result as handled, the
        // base class is skipped.
        if (photoPicker.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoBitmap != null) {
            // The photo is stored in the bundle as a Parcelable so it survives the activity being
            // recreated.
            outState.putParcelable(BUNDLE_PHOTO, photoBitmap);
        }
        if (dayPicker != null && monthPicker != null && dayPicker != null) {
            // The birthday is stored as text so that restoring can go through setBirthday, which
            // sets the ranges before the values.
            outState.putString(BUNDLE_BIRTHDAY, getBirthdayString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so restored values replace the ones initViews loaded from the
        // database.
        super.onRestoreInstanceState(savedInstanceState);
        Bitmap photo = savedInstanceState.getParcelable(BUNDLE_PHOTO);
        if (photo != null) {
            photoBitmap = photo;
            setPhotoPreview(photo);
        }
        String birthday = savedInstanceState.getString(BUNDLE_BIRTHDAY);
        if (birthday != null) {
            setBirthday(birthday);
        }
    }

    /**
     * Mode 0 is the default when no EXTRA_ACTIVITY_MODE is given: the new account becomes active
     * and setup goes on. CUSTOMIZE_ACCOUNT hands the new id back to the caller through the
     * launching intent. An id of 0 means nothing was saved, and the screen stays open.
     */
    private void saveOrConfirm() {
        int newId;
        switch (mode) {
            case 0:
                // The event is logged before saving, so it is recorded even when an empty name
                // stops the save.
                EventLogger.logEvent("kl_create_account");
                newId = saveNewAccount();
                if (newId != 0) {
                    accountManager.switchAccount(this, newId);
                    KidsModeNavigator.redirectIfLocked(this);
                }
                break;
            case CUSTOMIZE_ACCOUNT:
                newId = saveNewAccount();
                if (newId != 0) {
                    // The launching intent is reused as the result, with the new id added to it.
                    Intent data = getIntent();
                    data.putExtra(EXTRA_ACCOUNT_ID, newId);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case EDIT_ACCOUNT:
                // A failed update returns false and leaves the form open for another try.
                if (updateAccount(accountId)) {
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                break;
        }
    }

    private void showDeleteDialog() {
        // A new dialog is built on each request. The field keeps it so the Cancel button and
        // onDestroy can close it.
        confirmDialog = new MessageDialog(this);
        confirmDialog.setMessage(R.string.delete_account_tips);
        confirmDialog.setFirstButtonText(R.string.button_cancel);
        confirmDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDeleteDialog();
            }
        });
        confirmDialog.setSecondButtonText(R.string.button_ok);
        confirmDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On OK the account is deleted first; when deletion succeeds, deleteAccount has
                // already called finish before the dialog is dismissed.
                deleteAccount();
                dismissDeleteDialog();
            }
        });
        confirmDialog.build();
        confirmDialog.show();
    }

    private void dismissDeleteDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private void deleteAccount() {
        boolean deleted = AccountHelper.deleteAccount(this, accountDb, accountId);
        if (deleted) {
            // If the deleted account was the active one, the first remaining account becomes
            // active, or id 0 when none remain.
            if (accountId == accountManager.getKidsAccountId()) {
                ArrayList<AccountDbItem> accountList = accountDb.getAllAccounts(null);
                if (accountList != null && accountList.size() > 0) {
                    int i = accountList.get(0).getAccountId();
                    accountManager.switchAccount(this, i);
                } else {
                    accountManager.switchAccount(this, 0);
                }
            }
            // The result is set and the screen closed only after a successful delete; on failure
            // the screen stays open.
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Returns the id from createAccount. A return of 0 means nothing was saved, and saveOrConfirm
     * checks for it; an empty name returns 0 after a toast, without touching the database.
     */
    private int saveNewAccount() {
        String userName = userNameEdit.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, R.string.tips_no_user_name, Toast.LENGTH_SHORT).show();
            return 0;
        }
        String birthday = getBirthdayString();
        // getCheckedRadioButtonId gives -1 when no button is checked, which idToThemeGroup maps to
        // group 1.
        int group_id = idToThemeGroup(themeGroup.getCheckedRadioButtonId());
        return accountDb.createAccount(userName, photoBitmap, birthday, group_id);
    }

    /**
     * Same validation as saveNewAccount, but it writes over the existing row and reports success
     * as a boolean.
     */
    private boolean updateAccount(int accountId) {
        String userName = userNameEdit.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, R.string.tips_no_user_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        String birthday = getBirthdayString();
        int group_id = idToThemeGroup(themeGroup.getCheckedRadioButtonId());
        return accountDb.updateAccount(accountId, userName, photoBitmap, birthday, group_id);
    }

    /**
     * Joins the displayed labels, not the indices, so the result has a full year and 1-based,
     * unpadded month and day. For example, indices 5, 0 and 8 give "1995/1/9".
     */
    private String getBirthdayString() {
        StringBuffer sb = new StringBuffer();
        sb.append(yearPicker.getContentByCurrValue()).append( "/").append(monthPicker.getContentByCurrValue()).append("/").append(dayPicker.getContentByCurrValue());
        return sb.toString();
    }

    /**
     * Passing null shows the placeholder image and clears hasPhoto, which changes how the photo
     * dialog is offered next time.
     */
    private void setPhotoPreview(Bitmap bitmap) {
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
            hasPhoto = true;
        } else {
            photoView.setImageResource(R.drawable.contact_no_photo);
            hasPhoto = false;
        }
    }

    /**
     * The text is trimmed before the check, so a name made only of spaces also leaves the button
     * disabled.
     */
    private void updateConfirmButtonState() {
        Editable text = userNameEdit.getText();
        if (TextUtils.isEmpty(text.toString().trim())) {
            primaryButton.setEnabled(false);
        } else {
            primaryButton.setEnabled(true);
        }
    }

    @Override
    public void onTakePhoto() {
        // Both options hand off to PhotoPicker; the chosen image comes back through setPhoto.
        photoPicker.takePhoto();
    }

    @Override
    public void onPickPhoto() {
        photoPicker.pickPhoto();
    }

    @Override
    public void onRemovePhoto() {
        setPhotoPreview(null);
        // The stored bitmap is cleared as well, so the next save writes the account with no photo.
        photoBitmap =  null;
    }

    @Override
    public void setPhoto(Uri result) {
        if (result == null) {
            Log.e(TAG, "setPhoto uri is null");
            return;
        }
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = contentResolver.openInputStream(result);
            // decodeStream returns null for data it cannot decode; a missing file is only logged,
            // so bitmap stays null in that case too.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            contentResolver.delete(result, null, null);
        }
        if (bitmap != null) {
            // Only a decoded bitmap is passed through composeContactIcon; the processed result is
            // what gets previewed and saved.
            bitmap = bitmapProcessor.composeContactIcon(bitmap);
        }
        // A null bitmap here clears both the preview and photoBitmap, so a failed read also
        // removes any earlier photo.
        setPhotoPreview(bitmap);
        photoBitmap = bitmap;
    }

    /**
     * Maps a stored group number to its radio button; any value other than 1 or 2 selects group 1.
     */
    private int themeGroupToId(int group) {
        switch (group) {
            case 1:
                return R.id.theme_group_1;
            case 2:
                return R.id.theme_group_2;
            default:
                return R.id.theme_group_1;
        }
    }

    /**
     * The inverse of themeGroupToId; any unknown id, including -1 for "none checked", maps to
     * group 1.
     */
    private int idToThemeGroup(int id) {
        switch (id) {
            case R.id.theme_group_1:
                return 1;
            case R.id.theme_group_2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Gaining focus moves the cursor to the end of the text, hides the pen and shows the keyboard;
     * losing focus reverses all three.
     */
    private class NameFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                userNameEdit.setCursorVisible(true);
                userNameEdit.setSelection(userNameEdit.getText().length());
                userNamePen.setVisibility(View.GONE);
                inputMethodManager.showSoftInput(userNameEdit, 0);
            } else {
                userNameEdit.setCursorVisible(false);
                userNamePen.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Only afterTextChanged is used; it keeps the enabled state of the primary button in step with
     * every edit of the name.
     */
    private class NameTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateConfirmButtonState();
        }
    }
}
