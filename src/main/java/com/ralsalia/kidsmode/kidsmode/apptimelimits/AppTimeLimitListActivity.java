/*
 * Lists the stored app time-limit groups, lets the parent open the editor for a new group, and can
 * leave delete mode. Each onResume reloads the groups from KidsModeRepository, switches between
 * the list and the empty text, and starts the app-limit background service while at least one
 * group exists or stops it otherwise. The right button's Boolean tag holds delete mode.
 * AppLimitGroupAdapter reports changes through onDataChanged, and the mode and expanded row are
 * saved and restored with the instance state.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

public class AppTimeLimitListActivity extends Activity implements View.OnClickListener,
        AppLimitGroupAdapter.OnDataChangedListener {

    ImageView leftButton;
    ImageView rightButton;
    TextView titleView;
    TextView emptyView;
    ListView listView;
    ArrayList<LimitedAppGroupDbItem> groups = new ArrayList<LimitedAppGroupDbItem>();
    AppLimitGroupAdapter groupAdapter;

    private KidsModeRepository dataManager;
    /**
     * Static and public, filled from resources in initViews, so it holds values only after this
     * activity has built its views.
     */
    public static String[] weekDayNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));
        dataManager = new KidsModeRepository(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshGroups();
    }

    /**
     * Inflates the list layout into the shared container and wires the buttons and the adapter.
     */
    private void initViews() {
        // add content after top bar
        ViewGroup content = (ViewGroup) findViewById(R.id.container);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.layout_set_app_time_limits, null);
        content.addView(contentView);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.app_time_limits_title);
        leftButton = (ImageView) findViewById(R.id.left_corner_btn);
        rightButton = (ImageView) findViewById(R.id.right_corner_btn);
        rightButton.setImageResource(R.drawable.settings_add);
        listView = (ListView) findViewById(R.id.lv_time);
        emptyView = (TextView) findViewById(R.id.tv_empty);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // The tag starts false for add mode; onClick and onSaveInstanceState cast it to Boolean,
        // so it has to be set before either runs.
        rightButton.setTag(Boolean.valueOf(false));
        weekDayNames = getResources().getStringArray(R.array.week_day_shortening);
        groupAdapter = new AppLimitGroupAdapter(this, groups, this);
        listView.setAdapter(groupAdapter);
    }

    /**
     * Refills groups in place from the repository, notifies the adapter and shows the empty text
     * instead of the list when there are no groups.
     */
    private void refreshGroups() {
        ArrayList<LimitedAppGroupDbItem> list = dataManager.getLimitedAppGroups();
        groups.clear();
        groups.addAll(list);
        groupAdapter.notifyDataSetChanged();
        if (groups.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // Because this runs on every resume, adding the first group or deleting the last starts or
        // stops the service when the user returns here.
        if (dataManager.getLimitedAppGroups() != null && dataManager.getLimitedAppGroups().size() > 0) {
                BackgroundService.startAppLimitService(this);
            } else {
                BackgroundService.stopAppLimitService(this);
            }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_corner_btn:
                finish();
                break;
            case R.id.right_corner_btn:
                // In delete mode the button ends it, restoring the add icon and a false tag and
                // reloading; in add mode it opens AppTimeLimitActivity without a group extra,
                // which that activity treats as a new group.
                boolean bDeleteMode = (Boolean) rightButton.getTag();
                if (bDeleteMode) {
                    groupAdapter.setEditMode(false);
                    rightButton.setImageDrawable(getDrawable(R.drawable.settings_add));
                    rightButton.setTag(Boolean.valueOf(false));
                    refreshGroups();
                } else {
                    Intent intent = new Intent(this, AppTimeLimitActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataChanged() {
        refreshGroups();
        if (dataManager.getLimitedAppGroups() != null && dataManager.getLimitedAppGroups().size() > 0) {
            BackgroundService.startAppLimitService(this);
        } else {
            BackgroundService.stopAppLimitService(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores delete mode and the adapter's expanded row for recreation.
        outState.putBoolean("is_del_mode", (Boolean) rightButton.getTag());
        outState.putInt("lv_selection", groupAdapter.getExpandedPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean isEditMode = savedInstanceState.getBoolean("is_del_mode");
        if (isEditMode) {
            rightButton.setImageDrawable(getDrawable(R.drawable.ok_red));
        } else {
            rightButton.setImageDrawable(getDrawable(R.drawable.settings_add));
        }
        rightButton.setTag(Boolean.valueOf(isEditMode));
        groupAdapter.setEditMode(isEditMode);
        int selectedItem = savedInstanceState.getInt("lv_selection");
        groupAdapter.setExpandedPosition(selectedItem);
    }
}
