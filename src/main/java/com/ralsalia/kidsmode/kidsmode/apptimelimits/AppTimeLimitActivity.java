/*
 * Lets a parent create or edit one app time-limit group, which holds a name, a set of chosen apps
 * and a list of TimeLimitSettings that each cover some week days. When the launch intent carries
 * an existing group, its per-day minutes and periods are merged into shared settings and its apps
 * are loaded from KidsModeRepository. weekStates records which days are already claimed, so the
 * add-time row can hide once all seven are covered. LimitTimeActivity and SelectAppActivity return
 * their edits through onActivityResult. hasChanges drives the save button and the unsaved-changes
 * dialog, and saveGroup expands the settings back into seven-day arrays before writing them.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.PeriodSlots;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.kidsmode.data.dao.PeriodItems;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

/**
 * Implements the click, app-delete and limit-action callbacks itself, so both adapters and the
 * views report back to this instance.
 */
public class AppTimeLimitActivity extends Activity implements View.OnClickListener, AppItemAdapter.DeleteListener,
        TimeLimitAdapter.OnLimitActionListener {
    ImageView leftButton;
    ImageView rightButton;
    ImageView addAppButton;
    TextView titleView;
    LinearLayout addTimeLayout;
    Context context;
    private EditText groupNameEdit;
    private RecyclerView selectAppList;
    private AppItemAdapter selectAppAdapter;
    private ListView timeLimitList;
    TimeLimitAdapter timeLimitAdapter;
    /**
     * Created in onCreate and changed only in place (clear, add, set), with notifyDataSetChanged
     * on timeLimitAdapter after each change.
     */
    private ArrayList<TimeLimitSettings> timeLimits = null;
    /**
     * Index in timeLimits of the entry sent to LimitTimeActivity by onEdit; the returned settings
     * are written back at this index.
     */
    private int editPosition = -1;
    /**
     * Name loaded from the stored group; saveGroup compares the trimmed edit text against it to
     * decide whether the name changed.
     */
    private String originalGroupName = "";
    /**
     * Apps and limits as loaded in onCreate, kept as the baseline hasChanges compares against;
     * both stay empty for a new group.
     */
    private ArrayList<WhiteListAppItem> initialApps = new ArrayList<WhiteListAppItem>();
    private ArrayList<TimeLimitSettings> initialTimeLimits = new ArrayList<TimeLimitSettings>();
    /**
     * Name baseline for hasChanges, set together with originalGroupName when a stored group is
     * loaded.
     */
    private String savedGroupName = "";
    /**
     * Created once in initViews and then cleared and refilled rather than replaced, with the
     * adapter notified after each change.
     */
    private ArrayList<WhiteListAppItem> selectedApps;
    LimitedAppGroupDbItem mLimitedAppGroupDbItem;
    private KidsModeRepository dataManager;
    private MessageDialog confirmDialog;
    /**
     * week day states: -1 -> not set yet, -3 -> already set in a time limit.
     * In a time limit's usage times, -2 marks the days it applies to.
     */
    long[] weekStates;
    /**
     * Day states of the entry under edit, captured in onEdit and compared with the returned states
     * in onActivityResult to find added or dropped days; reset to null afterwards.
     */
    long[] editWeekStates;

    /**
     * Views are built first, because loading a stored group writes into groupNameEdit,
     * selectedApps and the adapters.
     */
    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));
        // A null extra means a new group is being added; otherwise it is the group to edit, and it
        // also switches the title.
        mLimitedAppGroupDbItem = this.getIntent().getParcelableExtra("current_time_app_limit");
        Resources resources = getResources();
        String title = resources.getString(R.string.add_a_time_limits);
        context = this;
        dataManager = new KidsModeRepository(context);
        // The usage row is created only when none exists yet, so no tracked usage is touched.
        if (dataManager.isUsageTimeEmpty()){
            dataManager.createUsageTime();
        }
        initViews();
        if (mLimitedAppGroupDbItem != null) {
            title = resources.getString(R.string.edit_a_time_limits);
        }
        titleView.setText(title);

        // The rest of setup expects one usage date per week day; with any other count it returns
        // early without building the time-limit list.
        if (dataManager.getUsageDates().size() != PeriodSlots.WEEK_DAYS.length) {
            Log.e("AppTimeLimitActivity", "onCreate allUsageTime size is not equal WEEK_DAY length.");
            return;
        }
        if (null == weekStates) {
            // A fresh array marks every day -1, so on a new group all days are free.
            weekStates = new long[7];
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                weekStates[i] = -1L;
            }
        }

        timeLimits = new ArrayList<TimeLimitSettings>();
        timeLimitAdapter = new TimeLimitAdapter(this, timeLimits, this);
        timeLimitList.setAdapter(timeLimitAdapter);
        if (mLimitedAppGroupDbItem != null) {
            Log.d("AppTimeLimitActivity", "onCreate: mLimitedAppGroupDbItem : groupId: " + mLimitedAppGroupDbItem.getGroupId() + " groupName: " + mLimitedAppGroupDbItem.getGroupName() +
                    "accountId: " + mLimitedAppGroupDbItem.getAccountId());
            groupNameEdit.setText(mLimitedAppGroupDbItem.getGroupName());
            groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
            groupNameEdit.requestFocus();
            savedGroupName = mLimitedAppGroupDbItem.getGroupName();
            originalGroupName = mLimitedAppGroupDbItem.getGroupName();
            // Days that share the same time value (getMinutes) and the same period text are merged
            // into one TimeLimitSettings. For example, if Monday and Wednesday both have 3600 with
            // equal periods, one entry is built with usageTimes[0] and usageTimes[2] set to -2.
            long timeUsage[] = mLimitedAppGroupDbItem.getUsageTimeArray();
            PeriodItems periodsArray[] = mLimitedAppGroupDbItem.getPeriodItemsArray();
            ArrayList<TimeLimitSettings> tmpList = new ArrayList<TimeLimitSettings>();
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                long timeValue = timeUsage[i];
                String timeSlot = periodsArray[i].toString();
                // A day with zero minutes and empty period text has no limit, gets no entry and
                // stays -1 in weekStates.
                if (timeValue > 0 || !TextUtils.isEmpty(timeSlot)) {
                    boolean hasItem = false;
                    for (int j = 0; j < tmpList.size(); j++) {
                        TimeLimitSettings item = tmpList.get(j);
                        long itemTimeValue = item.getMinutes();
                        String itemTimeSlot = new PeriodItems(item.getPeriods()).toString();
                        long[] itemUsageTimes = item.getUsageTimes();
                        // An entry matches when both its minutes and the text of its periods equal
                        // this day's; the day is then marked -2 in that entry and -3 in weekStates
                        // instead of getting an entry of its own.
                        if (timeValue == itemTimeValue && itemTimeSlot.equals(timeSlot)) {
                            itemUsageTimes[i] = -2L;
                            weekStates[i] = -3L;
                            item.setUsageTimes(itemUsageTimes);
                            hasItem = true;
                        }
                    }
                    if (!hasItem) {
                        long[] usageTimes = new long[7];
                        for (int k = 0; k < PeriodSlots.WEEK_DAYS.length; k++) {
                            usageTimes[k] = -1L;
                        }
                        usageTimes[i] = -2L;
                        weekStates[i] = -3L;
                        TimeLimitSettings limitTime = new TimeLimitSettings(periodsArray[i].getPeriods(), timeValue,
                                usageTimes);
                        tmpList.add(limitTime);
                    }
                }
            }

            // The merged entries also go into initialTimeLimits as the baseline; if no day had a
            // limit, both lists stay empty.
            if (tmpList.size() > 0) {
                timeLimits.clear();
                timeLimits.addAll(tmpList);
                initialTimeLimits.addAll(timeLimits);
                timeLimitAdapter.notifyDataSetChanged();
            }
            // load the apps of this group
            ArrayList<LimitedAppDbItem> appItemList = dataManager.getLimitedApps(mLimitedAppGroupDbItem.getGroupId());
            // Only package and class names of each stored app are kept, and the same list becomes
            // the initialApps baseline.
            selectedApps.clear();
            ArrayList<WhiteListAppItem> apps = new ArrayList<WhiteListAppItem>();
            for (LimitedAppDbItem item : appItemList) {
                apps.add(new WhiteListAppItem(item.getPackageName(), item.getClassName()));
            }
            selectedApps.addAll(apps);
            initialApps.addAll(selectedApps);
            // Hides the add-time row when the loaded limits already cover all seven days.
            updateAddTimeVisibility();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult and onRestoreInstanceState both run before onResume, so the save button
        // is re-evaluated here after their changes.
        updateSaveButton();
    }

    /**
     * Inflates the form into the shared secondary-settings container and wires the views, the app
     * list adapter and the click listeners.
     */
    private void initViews() {
        // add content after top bar
        ViewGroup content = (ViewGroup) findViewById(R.id.container);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.layout_add_app_time_limits, null);
        content.addView(contentView);
        titleView = (TextView) findViewById(R.id.title);
        leftButton = (ImageView) findViewById(R.id.left_corner_btn);
        rightButton = (ImageView) findViewById(R.id.right_corner_btn);
        addAppButton = (ImageView) findViewById(R.id.add_app_iv);
        groupNameEdit = (EditText) findViewById(R.id.group_name_tv);
        groupNameEdit.setSelection(groupNameEdit.getText().toString().length());
        groupNameEdit.requestFocus();
        // Each change to the name re-runs hasChanges, so the save button follows the text as it is
        // typed.
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addTimeLayout = (LinearLayout) findViewById(R.id.add_new_time_layout);
        selectAppList = (RecyclerView) findViewById(R.id.select_app_recycler_view);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectAppList.setLayoutManager(lm);
        selectedApps = new ArrayList<WhiteListAppItem>();
        selectAppAdapter = new AppItemAdapter(this, selectedApps, this);
        selectAppList.setAdapter(selectAppAdapter);
        timeLimitList = (ListView) findViewById(R.id.limit_time_list);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Starts disabled; only updateSaveButton enables it, when hasChanges is true.
        rightButton.setEnabled(false);
        addAppButton.setOnClickListener(this);
        addTimeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_corner_btn:
                // updateSaveButton returns hasChanges, so a complete form with changes asks before
                // leaving; otherwise the activity closes without saving, which includes a form
                // with a blank name, no apps or no limits.
                if (updateSaveButton()) {
                    showUnsavedDialog();
                } else {
                    finish();
                }
                break;
            case R.id.right_corner_btn:
                // Guards against saving while hasChanges is false.
                if (!rightButton.isEnabled()) {
                    return;
                }
                saveGroup();
                finish();
                break;
            case R.id.add_app_iv:
                Intent intent = new Intent(this, SelectAppActivity.class);
                // The current selection goes to the picker, which returns its list under request
                // code 4.
                intent.putParcelableArrayListExtra("select_list", selectedApps);
                startActivityForResult(intent, 4);
                break;
            case R.id.add_new_time_layout:
                intent = new Intent(this, LimitTimeActivity.class);
                // The picker gets weekStates so it can tell free days (-1) from taken ones (-3);
                // the new entry returns under request code 1.
                intent.putExtra("week_list_state", weekStates);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Flattens timeLimits into seven-day arrays: a day marked -2 in an entry takes that entry's
     * minutes and periods, and any other day keeps 0 and an empty PeriodItems. If two entries mark
     * the same day, the later one in the list wins.
     */
    private void saveGroup() {
        long[] timeUsage = new long[7];
        PeriodItems[] periodsArray = new PeriodItems[7];
        for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
            timeUsage[i] = 0;
            periodsArray[i] = new PeriodItems();
        }
        if (timeLimits != null && timeLimits.size() > 0) {
            for (TimeLimitSettings limitSettings : timeLimits) {
                long[] usageTimes = limitSettings.getUsageTimes();
                ArrayList<Period> periods = limitSettings.getPeriods();
                long minutes = limitSettings.getMinutes();
                for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                    if (usageTimes[i] == -2L) {
                        timeUsage[i] = minutes;
                        periodsArray[i] = new PeriodItems(periods);
                    }
                }
            }
        }
        // Every row this method writes is stamped with this account id.
        int accountId = com.ralsalia.kidsmode.kidsmode.KidsModeManager.getInstance().getKidsAccountId();
        if (mLimitedAppGroupDbItem != null) {
            // Update
            long[] oldTimeUsage = mLimitedAppGroupDbItem.getUsageTimeArray();
            PeriodItems[] oldPeriodsArray = mLimitedAppGroupDbItem.getPeriodItemsArray();
            // An update is needed if the trimmed name differs from the one loaded.
            boolean needUpdate = !originalGroupName.equals(groupNameEdit.getText().toString().trim());
            // add
            ArrayList<String> pkgNames = new ArrayList<String>();
            ArrayList<LimitedAppDbItem> appItemList = dataManager.getLimitedApps(mLimitedAppGroupDbItem.getGroupId());
            for (LimitedAppDbItem item : appItemList) {
                pkgNames.add(item.getPackageName());
            }
            ArrayList<String> selectedPkgNames = new ArrayList<String>();
            for (WhiteListAppItem newItem : selectedApps) {
                selectedPkgNames.add(newItem.getPkgName());
                if (!pkgNames.contains(newItem.getPkgName())) {
                    LimitedAppDbItem limitedApp = new LimitedAppDbItem(newItem.getPkgName(), newItem.getClsName(),
                            mLimitedAppGroupDbItem.getGroupId(), null, 0, "", 0, 0, accountId);
                    dataManager.addLimitedApp(limitedApp);
                    needUpdate = true;
                }
            }
            // apps no longer selected
            for (String pkg : pkgNames) {
                if (!selectedPkgNames.contains(pkg)) {
                    dataManager.deleteLimitedApp(mLimitedAppGroupDbItem.getGroupId(), accountId, pkg);
                    needUpdate = true;
                }
            }


            // count is the number of leading days whose period text and minutes match the stored
            // group; the loop stops at the first difference, so count is below seven when any day
            // changed.
            int count = 0;
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                if (!oldPeriodsArray[i].toString().equals(periodsArray[i].toString()) || oldTimeUsage[i] != timeUsage[i]) {
                    break;
                } else {
                    count++;
                }
            }

            // The group row is rewritten when the name, the app set or any day's limit changed;
            // otherwise nothing is written for it.
            if (needUpdate || count < PeriodSlots.WEEK_DAYS.length) {
                LimitedAppGroupDbItem item = new LimitedAppGroupDbItem(mLimitedAppGroupDbItem.getGroupId(),
                        groupNameEdit.getText().toString().trim(), timeUsage, periodsArray, accountId, null);
                dataManager.updateLimitedAppGroup(item);
            }
        } else {
            //Add new
            LimitedAppGroupDbItem item = new LimitedAppGroupDbItem(-1, groupNameEdit.getText().toString().trim(), timeUsage,
                    periodsArray, accountId, null);
            long groupId = dataManager.addLimitedAppGroup(item);
            for (WhiteListAppItem newItem : selectedApps) {
                LimitedAppDbItem limitedApp = new LimitedAppDbItem(newItem.getPkgName(), newItem.getClsName(),
                        (int) groupId, null, 0, "", 0, 0, accountId);
                dataManager.addLimitedApp(limitedApp);
            }
        }
    }

    /**
     * Returns false whenever the form is incomplete (a blank trimmed name, no apps or no limits),
     * so such a form can never be saved. A complete form whose list sizes differ from the
     * baselines counts as changed, which covers any complete new group. With equal sizes it checks
     * the name, then app membership, then limits position by position with equals. For example,
     * the same two apps in swapped order do not count as a change.
     */
    private boolean hasChanges() {
        if (TextUtils.isEmpty(groupNameEdit.getText().toString().trim()) || selectedApps == null
                || selectedApps.size() <= 0 || timeLimits == null || timeLimits.size() <= 0) {
            return false;
        } else if (selectedApps.size() == initialApps.size() && initialTimeLimits.size() == timeLimits.size()) {
            if (!savedGroupName.equals(groupNameEdit.getText().toString().trim())) {
                return true;
            }
            for (int i = 0; i < selectedApps.size(); i++) {
                if (!initialApps.contains(selectedApps.get(i))) {
                    return true;
                }
            }

            for (int i = 0; i < timeLimits.size(); i++) {
                if (!initialTimeLimits.get(i).equals(timeLimits.get(i))) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDelete() {
    }

    /**
     * Called after an entry is removed; weekStates is rebuilt from the remaining entries, so days
     * held only by the removed entry go back to -1 and the add row can reappear.
     */
    @Override
    public void onDeleted() {
        // reset week day state to initial first.
        for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
            weekStates[i] = -1L;
        }
        // reset week states after delete.
        for (int i = 0; i < timeLimits.size(); i++) {
            long[] states = timeLimits.get(i).getUsageTimes();
            for (int j = 0; j < PeriodSlots.WEEK_DAYS.length; j++) {
                if (states[j] == -2L) {
                    weekStates[j] = -3L;
                }
            }
        }

        updateAddTimeVisibility();
    }

    @Override
    public void onEdit(int position) {
        if (timeLimits != null && timeLimits.size() > 0) {
            editPosition = position;
            TimeLimitSettings item = timeLimits.get(position);
            long[] states = item.getUsageTimes();
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                // days outside this limit take the current week day state.
                if (states[i] != -2L) {
                    states[i] = weekStates[i];
                }
            }
            item.setUsageTimes(states);
            // back up status here
            editWeekStates = states;
            Intent intent = new Intent(this, LimitTimeActivity.class);
            intent.putExtra("android.intent.action.limittime", item);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (3 != resultCode) {
            return;
        }
        if (requestCode == 2) {
            TimeLimitSettings limitTime = data
                    .getParcelableExtra("android.intent.action.limittime");
            // The edited entry replaces the one at editPosition.
            timeLimits.set(editPosition, limitTime);
            long[] states = limitTime.getUsageTimes();
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                // update week day states for days removed from or added to this limit.
                if (editWeekStates[i] == -2L && states[i] != -2L) {
                    weekStates[i] = -1L;
                }
                if (editWeekStates[i] == -1L && states[i] == -2L) {
                    weekStates[i] = -3L;
                }
            }
            // clean backup status
            editWeekStates = null;
            timeLimitAdapter.notifyDataSetChanged();
            updateAddTimeVisibility();
        } else if (requestCode == 1) {
            TimeLimitSettings limitTime = data
                    .getParcelableExtra("android.intent.action.limittime");
            // The new entry is appended, and each day it marks -2 becomes -3 in weekStates.
            timeLimits.add(limitTime);
            long[] states = limitTime.getUsageTimes();
            for (int i = 0; i < PeriodSlots.WEEK_DAYS.length; i++) {
                if (states[i] == -2L) {
                    weekStates[i] = -3L;
                }
            }
            timeLimitAdapter.notifyDataSetChanged();
            updateAddTimeVisibility();
            updateSaveButton();
        } else if (requestCode == 4) {
            // The picker's list replaces the whole selection.
            ArrayList<WhiteListAppItem> apps = data.getParcelableArrayListExtra("select_app_items");
            this.selectedApps.clear();
            this.selectedApps.addAll(apps);
            selectAppAdapter.notifyDataSetChanged();
            updateSaveButton();
        }
    }

    /**
     * Swaps the icon, enables the button only when hasChanges is true, and returns that same value
     * so the back handlers can decide whether to prompt.
     */
    public boolean updateSaveButton() {
        boolean b = hasChanges();
        if (b) {
            rightButton.setImageResource(R.drawable.ok_red);
        } else {
            rightButton.setImageResource(R.drawable.ic_ok_grey);
        }
        rightButton.setEnabled(b);
        return b;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("app_item_list", selectedApps);
        outState.putParcelableArrayList("limit_time_list", timeLimits);
        outState.putInt("lv_selection", timeLimitAdapter.getSelectedPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ArrayList<WhiteListAppItem> apps = savedInstanceState.getParcelableArrayList("app_item_list");
        if (apps != null && apps.size() != 0) {
            selectedApps.clear();
            selectedApps.addAll(apps);
            selectAppAdapter.notifyDataSetChanged();
        }
        ArrayList<TimeLimitSettings> limitTimes = savedInstanceState.getParcelableArrayList("limit_time_list");
        if (limitTimes != null && limitTimes.size() != 0) {
            timeLimits.clear();
            timeLimits.addAll(limitTimes);
            timeLimitAdapter.setSelectedPosition(savedInstanceState.getInt("lv_selection"));
            timeLimitAdapter.notifyDataSetChanged();
        }
    }

    // check if there are any unset week day.

    private boolean hasUnsetDay() {
        for (long state : weekStates) {
            if (-1L == state) {
                return true;
            }
        }
        return false;
    }

    // update add block visibility.

    private void updateAddTimeVisibility() {
        // With all seven days at -3 the row is gone, so no new entry can be added until a delete
        // or an edit frees a day.
        if (hasUnsetDay()) {
            addTimeLayout.setVisibility(View.VISIBLE);
        } else {
            addTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks whether to save or discard changes; it does nothing once the activity is finishing or
     * destroyed.
     */
    private void showUnsavedDialog() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Closes any dialog still on screen first, so a repeated back press replaces it instead of
        // stacking a second one.
        dismissDialog();

        confirmDialog = new MessageDialog(this);
        confirmDialog.setCancelable(false);
        confirmDialog.setTitle(R.string.reminder_title);
        confirmDialog.setMessage(R.string.changed_popup_content);
        confirmDialog.setSecondButtonText(R.string.button_cancel);
        // The cancel button discards the changes and closes the activity.
        confirmDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                finish();
            }
        });
        confirmDialog.setThirdButtonText(R.string.btn_save);
        // The save button writes the group with saveGroup before closing.
        confirmDialog.setThirdButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveGroup();
                finish();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.build();
        confirmDialog.show();
    }

    private void dismissDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
