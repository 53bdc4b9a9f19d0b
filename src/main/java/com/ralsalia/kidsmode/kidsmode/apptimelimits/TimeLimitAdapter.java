/*
 * Feeds a list of TimeLimitSettings into an Android list, one swipeable row per entry showing its
 * time periods, allowed length and the days it applies to. getView formats these three texts from
 * each settings object. It also wires a delete button that edits the shared list and an edit
 * button that hands the row position to an OnLimitActionListener. Each row's SweepView is recorded
 * by position, so a swipe starting on one row can reset every other row. The arrow icon is hidden
 * while a row is being swiped.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.view.SweepView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeLimitAdapter extends BaseAdapter {
    private List<TimeLimitSettings> items;
    private LayoutInflater inflater;
    private Context context;
    private OnLimitActionListener listener;
    private RelativeLayout.LayoutParams layoutParams;
    private int selectedPosition = -1;
    /**
     * Filled in getView and read when a swipe starts, to reset the other rows.
     */
    private HashMap<Integer, SweepView> sweepViews;
    private String[] shortWeekDays;


    public TimeLimitAdapter(Context context, List<TimeLimitSettings> items, OnLimitActionListener listener){
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sweepViews = new HashMap<>();
        // Short day names, indexed in the same order as each settings object's usage array.
        shortWeekDays = context.getResources().getStringArray(R.array.week_day_shortening);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    public void setSelectedPosition(int position){
        selectedPosition = position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final TimeLimitSettings settings = items.get(position);
        LimitViewHolder viewHolder;
        // A holder is built and cached only for a fresh row view; recycled views reuse the holder
        // from their tag.
        if (view == null){
            view = inflater.inflate(R.layout.item_limit_time, null);
            viewHolder = new LimitViewHolder();
            viewHolder.timePeriodView = view.findViewById(R.id.time_period_tv);
            viewHolder.availableTimeView = view.findViewById(R.id.available_time_length_tv);
            viewHolder.dayOfWeekView = view.findViewById(R.id.day_of_week_tv);
            viewHolder.nextView = view.findViewById(R.id.next_iv);
            viewHolder.deleteView = view.findViewById(R.id.delete_iv);
            viewHolder.editView = view.findViewById(R.id.edit_iv);
            viewHolder.contentLayout = view.findViewById(R.id.content);
            viewHolder.sweepView =  view.findViewById(R.id.time_limt_sweepView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (LimitViewHolder) view.getTag();
        }
        StringBuilder timePeriodStr = new StringBuilder();
        if (settings.getPeriods() != null && settings.getPeriods().size() > 0) {
            // Two periods go on each line: an odd p adds ", " after its period, and an even p adds
            // a line break unless it is the last. Periods A, B, C give "A, B\nC, ", which the cut
            // at the last comma below turns into "A, B\nC". With A, B the last entry gets ", "
            // instead, giving "A, B".
            for (int p = 1; p <= settings.getPeriods().size(); p++) {
                Period period = settings.getPeriods().get(p - 1);
                timePeriodStr.append(period.toString());
                if (p % 2 == 0 ) {  // double periods
                    if (p == settings.getPeriods().size()){
                        timePeriodStr.append(", ");
                    } else {
                        timePeriodStr.append("\n");
                    }
                } else {    // single period
                    timePeriodStr.append(", ");
                }
            }
        }

        if (!TextUtils.isEmpty(timePeriodStr)) {
            viewHolder.timePeriodView.setVisibility(View.VISIBLE);
            // Cutting at the last comma drops the separator that always trails the final period.
            String periodStr = timePeriodStr.substring(0, timePeriodStr.lastIndexOf(","));
            viewHolder.timePeriodView.setText(periodStr);
        } else {
            viewHolder.timePeriodView.setVisibility(View.GONE);
        }

        long time = settings.getMinutes();
        // Minutes are split into hours and a remainder: 90 gives 1 and 30, shown with the short
        // unit words from resources. Zero or less hides the view.
        if (time > 0) {
            viewHolder.availableTimeView.setVisibility(View.VISIBLE);
            long hour = time / 60;
            long min = time - hour * 60;
            StringBuffer buffer = new StringBuffer();
            if (hour > 0) {
                buffer.append(hour + " " + context.getString(R.string.hour_shortening));
            }
            if (min > 0) {
                buffer.append(" "+ min + " "+ context.getString(R.string.minute_shortening));
            }
            viewHolder.availableTimeView.setText(buffer);
        } else {
            viewHolder.availableTimeView.setVisibility(View.GONE);
        }
        StringBuilder dayOfWeeks = new StringBuilder();
        int index = 0;
        // A usage value of -2 marks a day this limit applies to. index walks the usage array in
        // step with the short day names, so {-2, -1, -2, ...} lists the first and third names.
        for (long weekday : settings.getUsageTimes()) {
            if (weekday == -2l) {
                dayOfWeeks.append(shortWeekDays[index] + ", ");
            }
            index += 1;
        }
        // The trailing comma and space are cut off; with no marked day the text is left empty.
        if (!TextUtils.isEmpty(dayOfWeeks)) {
            String dayOfWeekStr = dayOfWeeks.substring(0, dayOfWeeks.lastIndexOf(","));
            viewHolder.dayOfWeekView.setText(dayOfWeekStr);
        } else {
            viewHolder.dayOfWeekView.setText("");
        }
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by equality with the settings captured at bind time, so the first equal
                // entry in the list is removed.
                items.remove(settings);
                notifyDataSetChanged();
                if (listener != null){
                    listener.onDeleted();
                }
                // When the host is AppTimeLimitActivity, its save button is refreshed after the
                // list changes.
                if (context instanceof AppTimeLimitActivity) {
                    ((AppTimeLimitActivity)context).updateSaveButton();
                }
                viewHolder.nextView.setVisibility(View.VISIBLE);
            }
        });

        viewHolder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    // Passes the position the row was bound with; the listener decides how to edit
                    // that entry.
                    listener.onEdit(position);
                }
            }
        });

        // A later bind at the same position overwrites this entry.
        sweepViews.put(position, viewHolder.sweepView);
        viewHolder.nextView.setVisibility(View.VISIBLE);
        // In right-to-left layouts the arrow is flipped to point the other way.
        if (KidsModeUtils.isRtl(context.getResources())){
            viewHolder.nextView.setRotation(180);
        }
        // The arrow is hidden while a swipe is under way and shown again when it ends.
        viewHolder.sweepView.setMoveCallback(new SweepView.SweepMoveCallback() {
            @Override
            public void onSweepStart() {
                viewHolder.nextView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSweepEnd() {
                viewHolder.nextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOtherSweepsReset() {
                // Closes every other tracked row so that only the one being swiped stays open. Rows
                // are told apart by view, since a recycled view may be kept under stale positions.
                for (Map.Entry<Integer, SweepView> sweepEntry : sweepViews.entrySet()) {
                    if(sweepEntry.getValue() != viewHolder.sweepView) {
                        sweepEntry.getValue().reset();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Caches the child views of one row view, stored as its tag.
     */
    static class LimitViewHolder {
        TextView timePeriodView;
        TextView availableTimeView;
        TextView dayOfWeekView;
        ImageView nextView;
        ImageView deleteView;
        ImageView editView;
        LinearLayout contentLayout;
        SweepView sweepView;
    }

    /**
     * Callbacks to the host: onEdit receives the row position, and onDeleted runs after an entry
     * was removed and the list refreshed.
     */
    public interface OnLimitActionListener {
        void onEdit(int position);
        void onDeleted();
    }
}
