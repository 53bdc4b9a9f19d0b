/*
 * Edits one time-limit rule with three parts: a daily available length set by hour and minute
 * pickers behind a switch, up to four allowed periods, and a per-day week state. onCreate reads an
 * existing TimeLimitSettings and week state from the launching intent, fills the views and
 * snapshots the starting values. hasChanges compares the live state with that snapshot, and
 * updateSaveButton turns the answer into the save button's look and enabled flag. Picker, switch,
 * week-day and period changes all go through updateSaveButton. Saving returns the periods, the
 * length in minutes (-1 when the switch is off) and the week state as a TimeLimitSettings result.
 * Leaving with unsaved changes asks first.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.app.hubert.library.CustomNumberPickerView;
import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.kidsmode.usagetime.CreateUsageTimeActivity;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

public class LimitTimeActivity extends Activity implements View.OnClickListener, CustomNumberPickerView.OnValueChangeListener, WeekDayAdapter.OnSelectionChangedListener, TimePeriodAdapter.PeriodActionListener {

    // customized UI
    TextView titleView;
    ImageView leftCornerButton;
    ImageView rightCornerButton;
    CustomNumberPickerView hourPicker;
    CustomNumberPickerView minutePicker;
    TextView hourUnitView;
    TextView minuteUnitView;
    LinearLayout addTimePeriodLayout = null;
    ListView weekListView;
    WeekDayAdapter weekAdapter;

    Context context;

    TimeLimitSettings limitTime = null;
    private ListView periodListView;
    private ArrayList<Period> periods;
    private TimePeriodAdapter periodAdapter;
    /**
     * This reference is replaced in onCreate and then handed to WeekDayAdapter.
     * onRestoreInstanceState therefore overwrites its elements in place rather than swapping the
     * array.
     */
    private long[] weekState = new long[7];
    private Switch lengthSwitch; // for available time length


    /**
     * Both stay -1 until initViews resolves the colour resources, so nothing may use them before
     * that.
     */
    private int enabledTextColor = -1;
    private int disabledTextColor = -1;


    private MessageDialog timeDialog;

    /**
     * The snapshot compared by hasChanges. For a new rule the hour and minute stay -1, so any
     * length chosen with the switch on counts as a change.
     */
    private int initialHour = -1;
    private int initialMinute = -1;
    private long[] initialWeekState = new long[7];
    private ArrayList<Period> initialPeriods = new ArrayList<>();
    private boolean initialEnabled = false;


    private AddTimePeriodDialog periodDialog;

    /**
     * Used only in onCreate, to create the usage-time data when the repository reports it empty.
     */
    private KidsModeRepository periodStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));
        Intent intent = getIntent();
        // A non-null rule here means edit mode, which changes the title and prefills every control
        // below.
        limitTime = intent.getParcelableExtra("android.intent.action.limittime");
        weekState = intent.getLongArrayExtra("week_list_state");
        Resources resources = getResources();
        context = this;

        periodStore = new KidsModeRepository(context);
        if (periodStore.isUsageTimeEmpty()) {
            periodStore.createUsageTime();
        }
        // Must run before the limitTime block, which writes into the pickers, switch and period
        // list that initViews creates.
        initViews();
        String addLimitStr = resources.getString(R.string.add_new_limit_time);

        if (limitTime != null) {
            addLimitStr = resources.getString(R.string.edit_limit_time);
        }
        titleView.setText(addLimitStr);
        if (limitTime != null) {
            long minuteValue = limitTime.getMinutes();
            // Example: 135 minutes gives hour 2 and minute 15. A stored -1 gives hour 0 (integer
            // division truncates toward zero) and minute -1, which the next lines clamp to 0.
            long hour = (minuteValue / 60);
            long minute = (minuteValue - (hour * 60));
            initialHour = (int) ((hour >= 0 ? hour : 0));
            initialMinute = (int) ((minute >= 0 ? minute : 0));

            // The hour picker is set only within its 0 to 23 range; otherwise it stays at 0.
            if (hour >= hourPicker.getMinValue() && hour <= hourPicker.getMaxValue()) {
                hourPicker.setValue((int) hour);
            }
            // The minute picker holds an index into minuteValues, so the stored minute is looked
            // up there. A minute not in that list leaves the picker at index 0.
            for (int i = 0; i < CreateUsageTimeActivity.minuteValues.length; i++) {
                if (minute == Integer.valueOf(CreateUsageTimeActivity.minuteValues[i])) {
                    minutePicker.setPickedIndexRelativeToRaw(i);
                    break;
                }
            }
            // A positive length turns the switch and pickers on. Zero or -1 means no length limit,
            // so they are shown disabled.
            if (minuteValue > 0) {
                lengthSwitch.setChecked(true);
                hourPicker.setSelectedTextColor(enabledTextColor);
                minutePicker.setSelectedTextColor(enabledTextColor);
                updatePickersEnabled(true);
                initialEnabled = true;
            } else {
                lengthSwitch.setChecked(false);
                hourPicker.setSelectedTextColor(disabledTextColor);
                minutePicker.setSelectedTextColor(disabledTextColor);
                updatePickersEnabled(false);
                initialEnabled = false;
            }
            ArrayList<Period> tempPeriods = limitTime.getPeriods();
            if (tempPeriods != null && tempPeriods.size() > 0) {
                if (periodListView.getVisibility() == View.GONE) {
                    periodListView.setVisibility(View.VISIBLE);
                }
                periods.addAll(tempPeriods);
                periodAdapter.notifyDataSetChanged();
            }
            // Four periods is the cap: the add row is hidden at four, here and in the add dialog's
            // confirm handler.
            if (periods != null && periods.size() == 4) {
                addTimePeriodLayout.setVisibility(View.GONE);
            } else {
                addTimePeriodLayout.setVisibility(View.VISIBLE);
            }
            // The edited rule's own usage times override any week_list_state extra.
            weekState = limitTime.getUsageTimes();
        }
        // Cloned so later edits to weekState do not alter the snapshot.
        initialWeekState = weekState.clone();

        if (periods != null && periods.size() > 0) {
            for (int i = 0; i < periods.size(); i++) {
                // Each period is cloned so that in-place edits to the live Period objects leave
                // the snapshot untouched.
                initialPeriods.add((Period) periods.get(i).clone());
            }
        }

        // Created only now, once weekState holds its final reference for this session.
        weekAdapter = new WeekDayAdapter(this, weekState, this);
        weekListView.setAdapter(weekAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the add-period dialog's window does not outlive the activity.
        if (periodDialog != null) {
            periodDialog.dismiss();
        }
    }

    private void initViews() {

        ViewGroup contentView = (ViewGroup) findViewById(R.id.container);
        // Inflates the time-limit form into the shared settings screen's container.
        contentView.addView(LayoutInflater.from(this).inflate(R.layout.layout_add_limit_time, null));
        titleView = (TextView) findViewById(R.id.title);
        leftCornerButton = (ImageView) findViewById(R.id.left_corner_btn);
        rightCornerButton = (ImageView) findViewById(R.id.right_corner_btn);
        hourPicker = (CustomNumberPickerView) findViewById(R.id.np_hour);
        minutePicker = (CustomNumberPickerView) findViewById(R.id.np_minute);
        hourUnitView = (TextView) findViewById(R.id.np_hour_unit);
        minuteUnitView = (TextView) findViewById(R.id.np_minute_unit);
        lengthSwitch = (Switch) findViewById(R.id.available_time_length_switch);
        lengthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updatePickersEnabled(b);
                // Guards against a missing week_list_state extra, since this listener can fire
                // while onCreate is still running.
                if (weekState != null && weekState.length > 0) {
                    updateSaveButton();
                }
            }
        });
        // Starts off. onCreate switches it on only for a rule with a positive length.
        lengthSwitch.setChecked(false);
        addTimePeriodLayout = (LinearLayout) findViewById(R.id.add_time_period_ll);
        periodListView = (ListView) findViewById(R.id.time_period_list);
        periods = new ArrayList<>();
        periodAdapter = new TimePeriodAdapter(this, periods, this);
        periodListView.setAdapter(periodAdapter);


        weekListView = (ListView) findViewById(R.id.lv_day);
        leftCornerButton.setOnClickListener(this);
        rightCornerButton.setOnClickListener(this);
        // Save starts disabled and grey until updateSaveButton finds a change.
        rightCornerButton.setEnabled(false);
        rightCornerButton.setImageResource(R.drawable.ic_ok_grey);
        addTimePeriodLayout.setOnClickListener(this);
        // Both the click and the checked-change paths reach updateSaveButton for the switch.
        lengthSwitch.setOnClickListener(this);
        // Hour values are 0 to 23 with labels. The minute picker's value is an index into
        // minuteValues, so every reader maps it back through Integer.valueOf(minuteValues[index]).
        hourPicker.setDisplayedValues(KidsModeUtils.hourLabels);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(0);
        minutePicker.setDisplayedValues(CreateUsageTimeActivity.minuteValues);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(CreateUsageTimeActivity.minuteValues.length - 1);
        minutePicker.setValue(0);
        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);

        hourPicker.setDividerColor(ContextCompat.getColor(this, android.R.color.transparent));
        minutePicker.setDividerColor(ContextCompat.getColor(this, android.R.color.transparent));

        // Resolved before the final updatePickersEnabled(false), which needs both colours.
        disabledTextColor = ContextCompat.getColor(context, R.color.kids_create_usage_time_item_disable_text_color);
        enabledTextColor = ContextCompat.getColor(context, R.color.create_password_title_text_color);
        updatePickersEnabled(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right_corner_btn:
                if (!rightCornerButton.isEnabled()) {
                    break;
                }
                setResultData();
                finish();
                break;
            case R.id.left_corner_btn:
                // updateSaveButton both refreshes the button and reports pending changes. With
                // changes the user is asked; without them the activity finishes with no result
                // set.
                if (updateSaveButton()) {
                    showUnsavedDialog();
                } else {
                    finish();
                }
                break;
            case R.id.add_time_period_ll:
                // Created once and reused, so its listeners are registered only on the first tap.
                if (periodDialog == null) {
                    //init
                    periodDialog = new AddTimePeriodDialog(LimitTimeActivity.this);
                    periodDialog.setCancelable(false);
                    periodDialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            periodDialog.dismiss();
                        }
                    });
                    periodDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (periodListView.getVisibility() == View.GONE) {
                                periodListView.setVisibility(View.VISIBLE);
                            }
                            // The new period comes from the dialog's string form. On a conflict
                            // the dialog stays open so the times can be changed.
                            Period tempPeriod = new Period(periodDialog.toString());

                            boolean hasPeriodContained = false;
                            // The candidate is rejected when any existing period reports
                            // containing it, or containing its begin or its end.
                            for (Period period : periods) {
                                if (period.isContained(tempPeriod)
                                        || period.isInPeriod(tempPeriod.getBegin())
                                        || period.isInPeriod(tempPeriod.getEnd())
                                        ) {
                                    hasPeriodContained = true;
                                    break;
                                }
                            }

                            if (!hasPeriodContained) {
                                LimitTimeActivity.this.periods.add(tempPeriod);
                                periodAdapter.notifyDataSetChanged();
                                periodDialog.dismiss();
                                // Reaching the fourth period hides the add row.
                                if (periods.size() == 4) {
                                    addTimePeriodLayout.setVisibility(View.GONE);
                                }
                            } else {
                                Toast.makeText(context, R.string.time_period_conflict, Toast.LENGTH_LONG).show();
                            }
                            // Runs in both branches, since a successful add may enable saving.
                            updateSaveButton();
                        }
                    });
                }

                periodDialog.show(false);
                break;
            case R.id.available_time_length_switch:
                updateSaveButton();
                break;
        }
    }

    private void setResultData() {
        Intent data = new Intent();
        // -1 stands for no length limit when the switch is off. Example: hour 1 and a minute entry
        // of 30 give 90 minutes.
        int minutes = -1;
        if (lengthSwitch.isChecked()) {
            minutes = hourPicker.getValue() * 60 + Integer.valueOf(CreateUsageTimeActivity.minuteValues[minutePicker.getValue()]);
        }
        // The result uses the same extra key that onCreate reads, so the caller can pass the
        // returned rule back in for editing.
        data.putExtra("android.intent.action.limittime", new TimeLimitSettings(periods, minutes, weekState));
        setResult(3, data);
    }


    @Override
    public void onValueChange(CustomNumberPickerView view, int before, int current) {
        updateSaveButton();
    }

    /**
     * Save is allowed only when at least one day is selected and there is either an enabled
     * positive length or at least one period. Even then, the week, the length or the periods must
     * differ from the snapshot. Example: a new rule with one day selected and the switch on at 0 h
     * 30 min gives tmpLength 30, and initialHour -1 differs from 0, so save is enabled. With 0 h 0
     * min and no periods, it stays disabled.
     */
    private boolean hasChanges() {
        int tmpHour = hourPicker.getValue();
        int tmpMinute = Integer.valueOf(CreateUsageTimeActivity.minuteValues[minutePicker.getValue()]);
        int tmpLength = tmpHour * 60 + tmpMinute;
        boolean isSaveEnable;
        int hasDay = 0;
        boolean hasTimeAdded = false;
        boolean hasWeekChanged = false;
        boolean hasTimeChanged = false;
        boolean hasTimePeriodChanged = false;

        for (int i = 0; i < weekState.length; i++) {
            // -2 marks a selected day
            if (weekState[i] == -2L) {
                hasDay = 1;
            }
            if (initialWeekState[i] != weekState[i]) {
                hasWeekChanged = true;
            }
        }

        if (hasDay != 0 && ((lengthSwitch.isChecked() && tmpLength > 0) || periods.size() > 0)) {
            if (lengthSwitch.isChecked()) {
                if (initialHour != hourPicker.getValue() || initialMinute != Integer.valueOf(CreateUsageTimeActivity.minuteValues[minutePicker.getValue()])) {
                    hasTimeChanged = true;
                }
            } else {
                // Turning the length off on a rule that started with one counts as a change. It
                // can only be reached when periods remain, because the outer check needs a length
                // or a period.
                if (initialEnabled && periods != null && periods.size() > 0) {
                    hasTimeChanged = true;
                }
            }

            // Periods are compared by count, then in order with equals, so a reordering alone also
            // counts as a change.
            if (initialPeriods != null && periods != null) {
                if (initialPeriods.size() != periods.size()) {
                    hasTimePeriodChanged = true;
                } else if (initialPeriods.size() > 0 && periods.size() > 0) {
                    for (int i = 0; i < periods.size(); i++) {
                        if (!initialPeriods.get(i).equals(periods.get(i))) {
                            hasTimePeriodChanged = true;
                        }
                    }
                }
            }
            hasTimeAdded = hasWeekChanged || hasTimeChanged || hasTimePeriodChanged;
            isSaveEnable = hasTimeAdded;
        } else {
            isSaveEnable = false;
        }
        return isSaveEnable;
    }

    @Override
    public void onSelectionChanged() {
        updateSaveButton();
    }

    @Override
    public void onPeriodEdited() {
        updateSaveButton();
    }

    /**
     * The returned flag lets the back handling decide between asking and finishing.
     */
    private boolean updateSaveButton() {
        boolean isSaveEnable = hasChanges();
        if (isSaveEnable) {
            rightCornerButton.setImageResource(R.drawable.ok_red);
        } else {
            rightCornerButton.setImageResource(R.drawable.ic_ok_grey);
        }
        rightCornerButton.setEnabled(isSaveEnable);
        return isSaveEnable;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("key_hour", hourPicker.getValue());
        // The minute is saved as the picker index, not the minute value, matching how it is
        // restored.
        outState.putInt("key_minute", minutePicker.getValue());
        long[] tmp = new long[weekState.length];
        for (int i = 0; i < weekState.length; i++) {
            tmp[i] = weekState[i];
        }
        outState.putLongArray("key_week_state_array", tmp);
        outState.putParcelableArrayList("time_period_list", periods);
        // Keeps the period adapter's selected row across recreation.
        outState.putInt("lv_selection", periodAdapter.getSelectedPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so restored values override those taken from the intent.
        this.hourPicker.setValue(savedInstanceState.getInt("key_hour"));
        this.minutePicker.setValue(savedInstanceState.getInt("key_minute"));
        long[] tmp = savedInstanceState.getLongArray("key_week_state_array");
        // Copies element by element into the existing array, which the week adapter was given in
        // onCreate.
        for (int i = 0; i < weekState.length; i++) {
            weekState[i] = tmp[i];
        }
        weekAdapter.notifyDataSetChanged();
        ArrayList<Period> tempPeriods = savedInstanceState.getParcelableArrayList("time_period_list");
        // The saved list, even an empty one, replaces the periods loaded in onCreate.
        if (tempPeriods != null) {
            periods.clear();
            periods.addAll(tempPeriods);
            periodAdapter.setSelectedPosition(savedInstanceState.getInt("lv_selection"));
            periodAdapter.notifyDataSetChanged();
            periodListView.setVisibility(periods.size() == 0 ? View.GONE : View.VISIBLE);
            if (periods != null && periods.size() == 4) {
                addTimePeriodLayout.setVisibility(View.GONE);
            } else {
                addTimePeriodLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recomputes the list's visibility and the add row from the current period count after a
     * delete.
     */
    @Override
    public void onPeriodDeleted() {
        if (periods == null || periods.size() == 0) {
            periodListView.setVisibility(View.GONE);
        }
        if (periods != null && periods.size() == 4) {
            addTimePeriodLayout.setVisibility(View.GONE);
        } else {
            addTimePeriodLayout.setVisibility(View.VISIBLE);
        }
        updateSaveButton();
    }

    /**
     * Disabling only stops scrolling and greys the text. Values are kept, and setResultData
     * ignores them while the switch is off.
     */
    private void updatePickersEnabled(boolean enabled) {
        if (enabled) {
            hourPicker.setCanScroll(true);
            minutePicker.setCanScroll(true);
            hourPicker.setSelectedTextColor(enabledTextColor);
            minutePicker.setSelectedTextColor(enabledTextColor);
        } else {
            hourPicker.setCanScroll(false);
            minutePicker.setCanScroll(false);
            hourPicker.setSelectedTextColor(disabledTextColor);
            minutePicker.setSelectedTextColor(disabledTextColor);
        }

        // The unit labels use the same two colour resources as the pickers' selected text.
        int color = ContextCompat.getColor(this, R.color.create_password_title_text_color);
        if (!enabled) {
            color = ContextCompat.getColor(this, R.color.kids_create_usage_time_item_disable_text_color);
        }
        hourUnitView.setTextColor(color);
        minuteUnitView.setTextColor(color);
    }


    private void showUnsavedDialog() {
        // Skipped while the activity is finishing or destroyed, when no dialog window can be
        // shown.
        if (!isDestroyed() && !isFinishing()) {

            // 1.close erlier dialog if exists.
            dismissTimeDialog();

            timeDialog = new MessageDialog(LimitTimeActivity.this);
            // 2.cofigure dialog for timeDialog
            timeDialog.setCancelable(false);
            timeDialog.setTitle(R.string.reminder_title);
            timeDialog.setMessage(R.string.changed_popup_content);
            timeDialog.setSecondButtonText(R.string.button_cancel);
            // Discard path: finishes without setting a result.
            timeDialog.setSecondButtonListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       timeDialog.dismiss();
                                                       finish();
                                                   }
                                               }

            );
            timeDialog.setThirdButtonText(R.string.btn_save);
            timeDialog.setThirdButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save path: the result is set before finish so the caller receives it.
                    setResultData();
                    finish();
                    timeDialog.dismiss();
                }
            });
            timeDialog.build();
            // 3.display this dialog.
            timeDialog.show();
        }
    }

    private void dismissTimeDialog() {
        if (timeDialog != null) {
            if (timeDialog.isShowing()) {
                timeDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and follows the same rule as the left corner button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (updateSaveButton()) {
                showUnsavedDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
