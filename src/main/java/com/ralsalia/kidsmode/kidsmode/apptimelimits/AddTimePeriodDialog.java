/*
 * Shows a dialog of four number pickers for choosing a begin and an end time of day, and keeps the
 * begin strictly before the end as the user scrolls. The constructor inflates the layout, sets
 * picker ranges and labels, and registers this object as every picker's change listener before
 * building the AlertDialog around the inflated view. Callers attach the cancel and confirm click
 * handlers, may preload values with setPeriod, then call show. They read the chosen range back as
 * text through toString.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.kidsmode.usagetime.MyNumberPicker;

/**
 * Add new time period dialog.
 */
public class AddTimePeriodDialog implements NumberPicker.OnValueChangeListener {
    MyNumberPicker beginHourPicker;
    MyNumberPicker beginMinutePicker;
    MyNumberPicker endHourPicker;
    MyNumberPicker endMinutePicker;
    private FrameLayout rootView;
    private LayoutInflater inflater;
    TextView title;
    TextView cancelButton;
    TextView confirmButton;
    private Context context;
    private int minHour;
    private int maxHour;
    /**
     * Built last in the constructor around rootView; being final, it is the same dialog for show,
     * dismiss and setCancelable.
     */
    final AlertDialog dialog;

    public AddTimePeriodDialog(Context context) {
        this.context = context;
        //24 hours, 0 ~ 23
        minHour = 0;
        // minHour and maxHour bound both hour pickers and are the edge values onValueChange checks
        // against.
        maxHour = 23;
        initViews();
        setupPickers();
        registerPickerListeners();

        dialog = new AlertDialog.Builder(context)
                .setView(rootView)
                .create();
        // An empty ColorDrawable replaces the default window background, so only the inflated
        // layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The width is applied in the show callback, once the window is on screen,
                // replacing the builder's default width with the dimension resource.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = AddTimePeriodDialog.this.context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
                dialog.getWindow().setAttributes(params);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first back press (repeat count zero) dismisses; returning false still
                // lets the dialog's default key handling run.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                }
                return false;
            }
        });
    }

    private void initViews() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog receives it later as its content view.
        rootView = (FrameLayout) inflater.inflate(R.layout.add_time_period_dialog, null);
        title = (TextView) rootView.findViewById(R.id.title);
        beginHourPicker = (MyNumberPicker) rootView.findViewById(R.id.hour_begin);
        beginMinutePicker = (MyNumberPicker) rootView.findViewById(R.id.minute_begin);
        endHourPicker = (MyNumberPicker) rootView.findViewById(R.id.hour_end);
        endMinutePicker = (MyNumberPicker) rootView.findViewById(R.id.minute_end);
        cancelButton = (TextView) rootView.findViewById(R.id.btn_cancel);
        confirmButton = (TextView) rootView.findViewById(R.id.btn_confirm);
    }

    private void setupPickers() {
        // Blocking descendant focus keeps each picker's inner input field from taking focus.
        beginHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        beginHourPicker.setNumberPickerDividerColor(ContextCompat.getColor(context, android.R.color.transparent));
        beginMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        beginMinutePicker.setNumberPickerDividerColor(ContextCompat.getColor(context, android.R.color.transparent));
        endHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endHourPicker.setNumberPickerDividerColor(ContextCompat.getColor(context, android.R.color.transparent));
        endMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        endMinutePicker.setNumberPickerDividerColor(ContextCompat.getColor(context, android.R.color.transparent));

        // Labels are indexed from the minimum value, so hourLabels supplies the text for hours 0
        // to 23 and minuteLabels for minutes 0 to 59.
        beginHourPicker.setDisplayedValues(KidsModeUtils.hourLabels);
        beginHourPicker.setMinValue(minHour);
        beginHourPicker.setMaxValue(maxHour);
        endHourPicker.setDisplayedValues(KidsModeUtils.hourLabels);
        endHourPicker.setMinValue(minHour);
        endHourPicker.setMaxValue(maxHour);
        beginMinutePicker.setDisplayedValues(KidsModeUtils.minuteLabels);
        beginMinutePicker.setMinValue(0);
        beginMinutePicker.setMaxValue(59);
        endMinutePicker.setDisplayedValues(KidsModeUtils.minuteLabels);
        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);

        //default period ends one minute after the start
        endMinutePicker.setValue(1);
    }

    private void registerPickerListeners() {
        // One listener serves all four pickers; onValueChange tells them apart by reference.
        beginHourPicker.setOnValueChangedListener(this);
        endHourPicker.setOnValueChangedListener(this);
        beginMinutePicker.setOnValueChangedListener(this);
        endMinutePicker.setOnValueChangedListener(this);
    }

    /**
     * Without these handlers the buttons do nothing; the handler must dismiss the dialog itself.
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /**
     * Sets the title for edit or add mode each time, but calls show only when the dialog is not
     * already visible.
     */
    public void show(boolean isEdit) {
        if (isEdit) {
            title.setText(R.string.edit_time_period_dialog_title);
        } else {
            title.setText(R.string.add_new_time_period);
        }
        if (!dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        if (dialog == null)
            return;
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * When a begin picker moves, the end is pushed forward; when an end picker moves, the begin is
     * pulled back. The other pair changes only when KidsModeUtils.isValidRange rejects the four
     * current values. setValue on a NumberPicker does not fire this callback, so the corrections
     * here do not re-enter it.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i1, int i2) {
        if (numberPicker == beginHourPicker
                || numberPicker == beginMinutePicker) {
            //begin hour reach max
            if (beginHourPicker.getValue() == maxHour && beginMinutePicker.getValue() == 59) {
                // A begin of 23:59 would leave no later end within the day, so it is held at
                // 23:58, whose end can still be 23:59.
                beginMinutePicker.setValue(58);
            }
            if (!KidsModeUtils.isValidRange(beginHourPicker.getValue(), beginMinutePicker.getValue(),
                    endHourPicker.getValue(), endMinutePicker.getValue())) {
                // Example: moving the begin to 10:59 past an end of 10:30 gives an end of 11:00,
                // while a begin of 10:20 gives 10:21. Because of the 23:58 cap above, the hour + 1
                // branch is reached only for hours below 23.
                if (beginMinutePicker.getValue() == 59) {
                    endHourPicker.setValue(beginHourPicker.getValue() + 1);
                    endMinutePicker.setValue(0);
                } else {
                    endHourPicker.setValue(beginHourPicker.getValue());
                    endMinutePicker.setValue(beginMinutePicker.getValue() + 1);
                }
            }
        } else if (numberPicker == endHourPicker
                || numberPicker == endMinutePicker) {
            //end hour reach min
            if (endHourPicker.getValue() == minHour && endMinutePicker.getValue() == 0) {
                // An end of 0:00 has no earlier begin, so it is raised to 0:01, leaving 0:00 for
                // the begin.
                endMinutePicker.setValue(1);
            }
            if (!KidsModeUtils.isValidRange(beginHourPicker.getValue(), beginMinutePicker.getValue(),
                    endHourPicker.getValue(), endMinutePicker.getValue())) {
                // Example: an end of 14:00 before a begin of 15:10 sets the begin to 13:59, while
                // an end of 14:05 sets it to 14:04. The 0:01 floor above keeps hour - 1 from going
                // below 0.
                if (endMinutePicker.getValue() == 0) {
                    beginHourPicker.setValue(endHourPicker.getValue() - 1);
                    beginMinutePicker.setValue(59);
                } else {
                    beginHourPicker.setValue(endHourPicker.getValue());
                    beginMinutePicker.setValue(endMinutePicker.getValue() - 1);
                }
            }
        }
    }

    /**
     * Values are written straight into the pickers, and programmatic setValue does not trigger
     * onValueChange, so the period is shown without any range correction.
     */
    public void setPeriod(Period period) {
        beginHourPicker.setValue(period.getBegin().getHours());
        beginMinutePicker.setValue(period.getBegin().getMinutes());
        endHourPicker.setValue(period.getEnd().getHours());
        endMinutePicker.setValue(period.getEnd().getMinutes());
    }

    @Override
    public String toString() {
        // Produces unpadded "H:M-H:M" text, e.g. 9:05 to 10:30 gives "9:5-10:30"; the edit confirm
        // handler in TimePeriodAdapter passes this string to Period.updatePeriod.
        return beginHourPicker.getValue() + ":" + beginMinutePicker.getValue() + "-" +
                endHourPicker.getValue() + ":" + endMinutePicker.getValue();
    }
}
