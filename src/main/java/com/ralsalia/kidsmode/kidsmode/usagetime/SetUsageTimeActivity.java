/*
 * Lists the stored usage times, one row per distinct number of seconds with the short names of the
 * days using it, shortest first. The list is rebuilt from KidsModeRepository on each resume, so
 * edits made in CreateUsageTimeActivity show on return. The right corner button either opens
 * CreateUsageTimeActivity or leaves delete mode, which a long press in UsageTimeAdapter starts;
 * the button's Boolean tag records which mode is on.
 */
package com.ralsalia.kidsmode.kidsmode.usagetime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetUsageTimeActivity extends Activity implements OnClickListener, UsageTimeAdapter.DeleteModeListener {

    /**
     * Short day names from the week_day_shortening array, in repository day order, filled in
     * onCreate.
     */
    public static String[] weekDayShortNames = null ;
    ListView listView ;
    UsageTimeAdapter adapter;
    TextView emptyView;
    ImageView backButton;
    ImageView addButton ;
    TextView titleView;
    List<Long> usageTimes;

    private KidsModeRepository usageDataManager;

    /**
     * Each map holds a single entry: seconds mapped to a comma-joined string of short day names.
     */
    List<Map<Long, String>> groupedItems = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_secondary);
		getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));
		usageDataManager = new KidsModeRepository(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.layout_set_usage_time, null);
		ViewGroup container = (ViewGroup)findViewById(R.id.container);
		container.addView(contentView);
		
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(R.string.kids_settings_set_usage_time);
		
		backButton = (ImageView)findViewById(R.id.left_corner_btn);
		addButton = (ImageView)findViewById(R.id.right_corner_btn);
		addButton.setImageResource(R.drawable.settings_add);
		
		listView = (ListView)findViewById(R.id.lv_time);
		emptyView = (TextView)findViewById(R.id.tv_empty);
		
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		// false marks normal mode; onEnterDeleteMode and onClick flip it.
		addButton.setTag(Boolean.valueOf(false));
		
		weekDayShortNames  = getResources().getStringArray(R.array.week_day_shortening);
		// The adapter starts with this empty list; loadUsageTimes builds a new list each time and
		// hands it over with setItems.
		adapter = new UsageTimeAdapter(this, groupedItems, this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume(){
		super.onResume();
		loadUsageTimes();
	}

	/**
	 * Days holding -1 are skipped. Each other day joins the group whose key equals its seconds,
	 * appending ", " and its short name, or starts a new group. Positions 0 and 2 holding 3600 and
	 * position 3 holding 5400 give {3600: names[0] + ", " + names[2]} and {5400: names[3]}.
	 */
	private void loadUsageTimes(){
        usageTimes = usageDataManager.getUsageDates();
        int weekDaysLength = usageTimes.size();
        groupedItems = new ArrayList<>();
        for (int i=0; i<weekDaysLength; i++){
            long usageTime = usageTimes.get(i); //default is -1
            if (usageTime == -1){
                continue;
            }
            boolean needAdd = true;
            for (Map<Long, String> usageMap : groupedItems){
                boolean uncontains = true;
                for (long mapKey : usageMap.keySet()){
                    if (mapKey == usageTime){
                        usageMap.put(usageTime, usageMap.get(usageTime) + ", " + weekDayShortNames[i]);
                        uncontains = false;
                        break;
                    }
                }
                if (uncontains == false){
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                Map<Long, String> usageMap = new HashMap<>();
                usageMap.put(usageTime, weekDayShortNames[i]);
                groupedItems.add(usageMap);
            }
        }
        // Orders groups by their only key, smallest seconds first, using the sign of the key
        // difference.
        Collections.sort(groupedItems, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareEntries((Map<Long, String>)lhs, (Map<Long, String>)rhs);
            }


            public int compareEntries(Map<Long, String> lhs, Map<Long, String> rhs) {

                long lhsKey = lhs.keySet().iterator().next();
                long rhsKey = rhs.keySet().iterator().next();
                return (int) (lhsKey - rhsKey);

            }
        });

		// An empty result shows the empty text in place of the list.
		emptyView.setVisibility(groupedItems.size()==0?View.VISIBLE:View.GONE);
		listView.setVisibility(groupedItems.size()==0?View.GONE:View.VISIBLE);
		adapter.setItems(groupedItems);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_corner_btn:
			finish();
			break;
		case R.id.right_corner_btn:
			// In delete mode a tap leaves it, restores the add icon and reloads from the
			// repository. Otherwise it opens CreateUsageTimeActivity without an extra, which
			// creates a new usage time.
			if((Boolean)addButton.getTag()){
				adapter.setDeleteMode(false);
				addButton.setImageDrawable(getDrawable(R.drawable.settings_add));
				addButton.setTag(Boolean.valueOf(false));
				loadUsageTimes();
			}else{
	        	Intent  intent = new Intent (this,CreateUsageTimeActivity.class);
	        	startActivity(intent);				
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onEnterDeleteMode() {
		addButton.setImageDrawable(getDrawable(R.drawable.ok_red));
		addButton.setTag(Boolean.valueOf(true));
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the delete-mode flag is saved; the rows are reloaded in onResume.
        boolean isDel = (Boolean)addButton.getTag();
        outState.putBoolean("is_del_mode", isDel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean isDel = savedInstanceState.getBoolean("is_del_mode");
        if (isDel){
            addButton.setImageDrawable(getDrawable(R.drawable.ok_red));
        }else{
            addButton.setImageDrawable(getDrawable(R.drawable.settings_add));
        }
        addButton.setTag(Boolean.valueOf(isDel));
        adapter.setDeleteMode(isDel);
    }
}
