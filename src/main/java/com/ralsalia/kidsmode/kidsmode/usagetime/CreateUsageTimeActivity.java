/*
 * Edits one daily usage limit and the weekdays it applies to. It creates a new limit, or changes
 * the one passed in as a number of seconds under the "current_usage_time" extra. onCreate reads
 * each day's stored value from KidsModeRepository, turns it into a state code in weekStates, and
 * keeps a copy in originalWeekStates. Picker moves, day changes and resumes all feed hasChanges,
 * which drives the save button. Saving writes the chosen seconds to the selected days, clears
 * deselected ones and resets the background usage timer; leaving with unsaved changes first asks
 * through a dialog.
 */
package com.ralsalia.kidsmode.kidsmode.usagetime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.hubert.library.CustomNumberPickerView;
import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;
import java.util.List;

public class CreateUsageTimeActivity extends Activity implements OnClickListener ,
CustomNumberPickerView.OnValueChangeListener , UsageDayAdapter.ItemChangeListener{


	/**
	 * Minute picker positions map to these strings, so position 3 means 30 minutes; only multiples
	 * of ten can be picked.
	 */
	public static final String[] minuteValues = new String[]{"0", "10", "20", "30", "40", "50"};
    ImageView leftCornerButton;
    ImageView rightCornerButton ;
    CustomNumberPickerView hourPicker ;
    CustomNumberPickerView minutePicker ;
    ListView dayList;
    UsageDayAdapter adapter;
    Context context;
    TextView titleView;
    TextView hourLabel;
    TextView minuteLabel;


    private MessageDialog dialog;

    /**
     * Seconds of the usage time being edited, or -1 when the screen creates a new one;
     * saveUsageTime overwrites it with the picked value.
     */
    long usageTime = -1;
    private KidsModeRepository usageDataManager;

    /**
     * One state code per weekday in repository day order; the same list object is handed to
     * UsageDayAdapter.
     */
    private ArrayList<Long> weekStates = new ArrayList<>();

    /**
     * Hour and minute loaded for editing, compared with the pickers in hasChanges; they stay -1
     * for a new entry, so any picked time counts as a change.
     */
    private int originalHour = -1 ;
    private int originalMinute = -1;
    /**
     * Snapshot of weekStates taken right after loading, used to tell whether any day's state
     * moved.
     */
    private ArrayList<Long> originalWeekStates = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));

        Intent intent = getIntent();
        usageTime = intent.getLongExtra("current_usage_time" , -1);
        Resources resources = getResources();

        context = CreateUsageTimeActivity.this;
        usageDataManager = new KidsModeRepository(context);
        // createUsageTime runs on an empty repository before the per-day values are read below.
        if (usageDataManager.isUsageTimeEmpty()) {
            usageDataManager.createUsageTime();
        }
        initViews();
        String tvTitleStr ;
        if (usageTime != -1){
        	tvTitleStr = resources.getString(R.string.kids_edit_usage_time);
        }else{

        	tvTitleStr = resources.getString(R.string.kids_add_usage_time) ;
        }

        titleView.setText(tvTitleStr);
        if (usageTime != -1){
        	rightCornerButton.setEnabled(true);
        	// The extra is in seconds: 5400/60 = 90 minutes, so hour 90/60 = 1 and minute 90%60 =
        	// 30.
        	int hour = (int) ((usageTime/60)/60);
       	 	int minute =(int)((usageTime/60)%60);
       	 	originalHour =hour ;
       	 	originalMinute =minute ;
        	// An hour outside the picker's 0..23 range leaves the picker at 0.
        	if(hour>=hourPicker.getMinValue()&&hour<=hourPicker.getMaxValue()){
        		hourPicker.setValue(hour);
        	}

    		// The minute is matched against minuteValues to find the picker position; a minute not
    		// in the list, such as 15, leaves position 0.
    		for(int i = 0;i<minuteValues.length;i++){
    			if(minute ==Integer.valueOf(minuteValues[i])){
    				minutePicker.setValue(i);
    				break;
    			}
    		}
        }

        List<Long> allUsageTime = usageDataManager.getUsageDates();
        // The state codes need exactly one stored value per weekday; on a mismatch the day list is
        // not built.
        if (allUsageTime.size() != PeriodSlots.WEEK_DAYS.length){
            Log.e("CreateUsageTimeActivity", "onCreate allUsageTime size is not equal WEEK_DAY length.");
            return;
        }

        // -2: day uses this usage time, -1: day is free, -3: day has another usage time
        for (int i = 0 ; i<PeriodSlots.WEEK_DAYS.length ; i++){
            // Editing 5400: a day storing 5400 becomes -2, one storing 3600 becomes -3, one
            // storing -1 stays -1. When creating (usageTime -1), free days become -1 and all
            // others -3, so nothing starts selected.
            int rawValue = (usageTime == -1 ? (allUsageTime.get(i) == usageTime ? -1 : -3) : (allUsageTime.get(i) != -1 ? (allUsageTime.get(i) == usageTime ? -2 : -3) : -1));
            weekStates.add((long)rawValue);
        }

        originalWeekStates.addAll(weekStates);

        adapter = new UsageDayAdapter(CreateUsageTimeActivity.this, weekStates ,CreateUsageTimeActivity.this);
        dayList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on each resume so the button matches the pickers and days, including values
        // put back by onRestoreInstanceState.
        updateSaveButton();
    }

    private void initViews(){
        ViewGroup contentContainer = (ViewGroup) findViewById(R.id.container);
        LayoutInflater inflater = LayoutInflater.from(this);
        View mainContentView = inflater.inflate(R.layout.layout_create_usage_time, null);
        contentContainer.addView(mainContentView);
        
        titleView = (TextView)findViewById(R.id.title);
        leftCornerButton = (ImageView)findViewById(R.id.left_corner_btn);
        rightCornerButton = (ImageView)findViewById(R.id.right_corner_btn);
        hourPicker = (CustomNumberPickerView)findViewById(R.id.np_hour);
        minutePicker = (CustomNumberPickerView)findViewById(R.id.np_minute);
        dayList = (ListView)findViewById(R.id.lv_day);
        hourLabel=(TextView)findViewById(R.id.np_hour_label);
        minuteLabel=(TextView)findViewById(R.id.np_minute_label);

        leftCornerButton.setOnClickListener(this);
        rightCornerButton.setOnClickListener(this);
        // Starts disabled; updateSaveButton turns it on only when hasChanges reports a savable
        // edit.
        rightCornerButton.setEnabled(false);
        
        hourPicker.setDisplayedValues(KidsModeUtils.hourLabels);
    	hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(0);
        minutePicker.setDisplayedValues(minuteValues);
	    minutePicker.setMinValue(0);
	    minutePicker.setMaxValue(minuteValues.length-1);
	    minutePicker.setValue(0);	
	    hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);
        
        hourPicker.setDividerColor(ContextCompat.getColor(this , android.R.color.
 transparent));
        minutePicker.setDividerColor(ContextCompat.getColor(this , android.R.color.
 transparent));
        minutePicker.setDisplayedValues(minuteValues);
	    minutePicker.setMinValue(0);
	    minutePicker.setMaxValue(minuteValues.length-1);
	    
        int tvColor = ContextCompat.getColor(this , R.color.create_password_title_text_color);
        hourLabel.setTextColor(tvColor);
        minuteLabel.setTextColor(tvColor);
   }

	@Override
	public void onClick(View v) {
		 switch (v.getId()){
         case R.id.left_corner_btn:
		        // The back arrow acts like the Back key: unsaved changes open the save dialog,
		        // otherwise the screen closes.
		        if (updateSaveButton()) {
		            showSaveDialog();
                } else {
		            finish();
                }
	            break;
            case R.id.right_corner_btn:
            	// Taps are ignored while disabled, so a zero time or a time with no selected day
            	// is not saved here.
            	if(!rightCornerButton.isEnabled()){
            		return ;
            	}
            	saveUsageTime();
            	finish();
                break;
        }
	}

	private  void saveUsageTime(){
    	int hour = hourPicker.getValue();
        int minute = Integer.valueOf(minuteValues[minutePicker.getValue()]);
        // Seconds from the pickers: hour 1 and minute position 3 (30) give (60 + 30) * 60 = 5400.
        usageTime =  (hour*60 + minute) * 60;

        for (int i = 0 ; i<weekStates.size() ; i++) {
            long val = weekStates.get(i);
            // Only selected (-2) and free (-1) days are written, as day numbers starting at 1.
            // Selected days get the new seconds; free days get -1, which also clears a day
            // deselected from this time. Days held by another time (-3) are left alone.
            if (val == -2 || val == -1) {
                int weekDay = i + 1 ;
                usageDataManager.saveUsageTime(weekDay , val == -2 ? usageTime : -1);
            }
        }

        //update background timer usage.
        BackgroundService.resetUsageTimer(this);
	}

	/**
	 * A total of zero minutes, or no day in state -2, returns false even if something moved.
	 * Otherwise the result is true when the hour or minute differs from the loaded one or any day
	 * state differs from originalWeekStates.
	 */
	private boolean hasChanges(){
        int hour = hourPicker.getValue();
        int minute = Integer.valueOf(minuteValues[minutePicker.getValue()]);
        long usageTime =  (hour*60 + minute);

        boolean selectDate = false ;
        boolean isItemChanged= false ;

        for (int i = 0; i<weekStates.size(); i++){
            if (weekStates.get(i) == -2){
                selectDate = true ;
            }
            if (originalWeekStates.get(i) != weekStates.get(i)){
                isItemChanged = true ;
            }
        }

        if ((usageTime==0.0f)||(!selectDate)){
            return false ;

        }
        boolean hasChanges = (originalHour != hourPicker.getValue()
                || originalMinute !=  Integer.valueOf(minuteValues[minutePicker.getValue()]));
        return   (hasChanges || isItemChanged);


    }

    @Override
    public void onItemChanged() {
        updateSaveButton();
    }

    /**
     * Sets the red or grey icon and the enabled state from hasChanges, and returns that flag so
     * the back handlers can choose between the save dialog and finishing.
     */
    private boolean updateSaveButton() {
        boolean hasChanges = hasChanges();
        if ((hasChanges)){
            rightCornerButton.setImageResource(R.drawable.ok_red);
        }else{
            rightCornerButton.setImageResource(R.drawable.ic_ok_grey);
        }
        rightCornerButton.setEnabled(hasChanges);

        return hasChanges;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The minute is stored as a picker position, not a minute value, and restored the same
        // way.
        outState.putInt("key_hour", hourPicker.getValue());
        outState.putInt("key_minute", minutePicker.getValue());

        // Day states are saved in list order; onRestoreInstanceState copies them over the
        // weekStates built in onCreate, which must have the same length.
        long[] savestate = new long[weekStates.size()];
        for (int i = 0 ; i< weekStates.size(); i++){
            savestate[i] = weekStates.get(i);
        }

        outState.putLongArray("key_week_state_array", savestate);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        hourPicker.setValue(savedInstanceState.getInt("key_hour"));
        minutePicker.setValue(savedInstanceState.getInt("key_minute"));

        long[] values = savedInstanceState.getLongArray("key_week_state_array");
        for (int i=0; i<weekStates.size(); i++) {
            weekStates.set(i, values[i]);
        }
        adapter.notifyDataSetChanged();
    }

	@Override
	public void onValueChange(CustomNumberPickerView picker, int oldVal, int newVal) {
		updateSaveButton();
	}

    private void showSaveDialog() {
        // No dialog is shown once the activity is finishing or destroyed, and an earlier one is
        // closed first so only one is on screen.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        dismissDialog();

        dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.reminder_title);
        dialog.setMessage(R.string.changed_popup_content);
        // The second button discards the edits and closes; the third saves and then closes.
        dialog.setSecondButtonText(R.string.button_cancel);
        dialog.setSecondButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setThirdButtonText(R.string.btn_save);
        dialog.setThirdButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	saveUsageTime();
            	finish();
                dialog.dismiss();
            }
        });
        dialog.build();
        dialog.show();
    }

    private void dismissDialog() {
        if (dialog!= null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes an open dialog before the activity's window goes away.
        dismissDialog();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed and handled like the back arrow; other keys get the default
                // handling.
                if (updateSaveButton()) {
                    showSaveDialog();
                } else {
                    finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
