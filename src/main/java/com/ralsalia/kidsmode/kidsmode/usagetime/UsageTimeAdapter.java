/*
 * Binds grouped usage times to list rows and handles actions on them. Each row shows a formatted
 * duration and the day names. A tap opens CreateUsageTimeActivity with the group's seconds. A long
 * press switches every row into delete mode and tells the DeleteModeListener. In that mode a row's
 * delete icon clears the group's days in KidsModeRepository and drops the row.
 */
package com.ralsalia.kidsmode.kidsmode.usagetime;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class UsageTimeAdapter extends BaseAdapter{

	Context context;
	/**
	 * The list object passed to the constructor or setItems is the one kept, so removals in
	 * doDeleteAction also change the caller's list.
	 */
	List<Map<Long, String>> items;

	DeleteModeListener listener;
	public static String[] weekDayShortNames ;
	/**
	 * Shared by all rows; set by a long press or through setDeleteMode.
	 */
	boolean deleteMode;

	private KidsModeRepository usageDataManager;
    boolean isTablet =false;
	public UsageTimeAdapter(Context context, List<Map<Long, String>> items, DeleteModeListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;

        Resources res = context.getResources();
        weekDayShortNames  = res.getStringArray(R.array.week_day_shortening);
        usageDataManager = new KidsModeRepository(context);
        isTablet = context.getResources().getBoolean(R.bool.is_tablet);
	}
	
	public void setItems(List<Map<Long, String>> items){
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return items!=null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items!=null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_set_usage_time, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final Map<Long, String> item = items.get(position);
		// Each map holds one entry, so the loop binds that entry and then breaks.
		Iterator<Entry<Long, String>> iterator = item.entrySet().iterator();

		while (iterator.hasNext()) {
            final Entry<Long, String> entry = iterator.next();
            holder.titleView.setText(formatDuration(entry.getKey()));
            holder.summaryView.setText(entry.getValue());
            holder.itemView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps do nothing in delete mode; the extra carries the group's seconds, which
                    // puts CreateUsageTimeActivity into edit mode.
                    if(!deleteMode) {
                        Intent intent = new Intent(context, CreateUsageTimeActivity.class);
                        intent.putExtra("current_usage_time", entry.getKey());
                        context.startActivity(intent);
                    }
                }
            });

            holder.nextView.setVisibility(deleteMode?View.GONE:View.VISIBLE);
            // In right-to-left layouts the forward arrow is turned 180 degrees.
            if (KidsModeUtils.isRtl(context.getResources())){
                holder.nextView.setRotation(180);
             }

            holder.deleteView.setVisibility(deleteMode?View.VISIBLE:View.GONE);
            holder.deleteView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (deleteMode) {
                        doDeleteAction(entry.getValue() , item);
                    }
                }
            });

            // A long press on any row turns on delete mode for all rows, redraws them with delete
            // icons and no arrows, and lets the activity swap its button.
            holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    deleteMode = true;
                    notifyDataSetChanged();
                    if (listener!=null) {
                        listener.onEnterDeleteMode();
                    }
                    return true;
                }
            });
            holder.dotLineView.setImageResource(isTablet ?R.drawable.dot_line_table: R.drawable.dot_line);
			break;
        }

		return convertView;
    }

    /**
     * The summary is split on ", ", the separator used when grouping, and each name is matched
     * back to its position in weekDayShortNames. That day, numbered from 1, gets -1 in the
     * repository, and names matching no entry are skipped. The map is then removed from items and
     * the rows redrawn.
     */
    private void doDeleteAction(String names , Map<Long, String> item) {
        String[] dayNames = names.split(", ");
        if (dayNames == null || dayNames.length == 0) {
            Log.e("UsageTimeAdapter", "doDeleteAction: data is null or length is 0.");
            return ;
        }
        int weekDayLength = weekDayShortNames.length ;
        for (String dayName : dayNames) {
            for (int index = 0 ; index<weekDayLength ; index++) {
                String weekDayName = weekDayShortNames[index];
                if (weekDayName.equals(dayName)) {
                    usageDataManager.saveUsageTime(index + 1, -1);
                    break;
                }
            }
        }
        items.remove(item);
        Log.d("UsageTimeAdapter", "doDeleteAction: aaa: " + items.size());
		notifyDataSetChanged();
	}

	/**
	 * Turns seconds into hours and minutes text, leaving out a zero part. 5400 gives hours 1 and
	 * minutes 30: "1 ", the singular hour string, a space, then "30 " and the plural minutes
	 * string. Under 60 seconds yields an empty string.
	 */
	private String formatDuration(long duration) {
		StringBuilder builder = new StringBuilder();
		long hours = (duration/60) / 60;
		long minutes = (duration/60) % 60;

		if (hours > 0) {
			builder.append(hours + " ");
			if (hours == 1) {
				builder.append(context.getResources().getString(R.string.hour));
			} else {
				builder.append(context.getResources().getString(R.string.hours));
			}
			builder.append(" ");
		}

		if (minutes > 0) {
			builder.append(minutes + " ");
			if (minutes == 1) {
				builder.append(context.getResources().getString(R.string.minute));
			} else {
				builder.append(context.getResources().getString(R.string.minutes));
			}
		}

		return builder.toString();
	}

	class ViewHolder {
		View itemView;
		TextView titleView;
        TextView summaryView;
        ImageView deleteView;
        ImageView nextView;
        ImageView dotLineView;
		public ViewHolder(View itemView) {
			this.itemView = itemView;
			this.titleView = (TextView)itemView.findViewById(R.id.tv_item_title);
            this.summaryView = (TextView)itemView.findViewById(R.id.tv_item_summary);
            this.deleteView = (ImageView)itemView.findViewById(R.id.iv_delete);
            this.nextView = (ImageView)itemView.findViewById(R.id.next);
            this.dotLineView=(ImageView)itemView.findViewById(R.id.dot_line);

		}
	}
	
	/**
	 * Used by the activity to leave delete mode and by state restore to re-enter it; every row is
	 * redrawn.
	 */
	public void setDeleteMode(boolean deleteMode){
		this.deleteMode = deleteMode;
		notifyDataSetChanged();
	}
	
	/**
	 * Implemented by the activity to switch its corner button when a long press starts delete
	 * mode.
	 */
	public interface DeleteModeListener{
		void onEnterDeleteMode();
	}
}
