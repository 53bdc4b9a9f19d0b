/*
 * Shows one checkable row per day of the week, backed directly by a usage array whose values code
 * each day's state: -3 disabled, -2 selected, -1 unselected. Labels come from the week day string
 * array at the same position. Tapping an enabled row flips its value between -2 and -1 in that
 * same array, updates the check mark and tells the OnSelectionChangedListener. The caller sees the
 * new selection by reading the array it passed in.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;

public class WeekDayAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so taps write into the caller's array.
     */
    private long[] usageTimes;
    private Context context;
    private OnSelectionChangedListener listener;

    public WeekDayAdapter(Context context, long[] usageTimes, OnSelectionChangedListener listener){
        this.context = context;
        this.usageTimes = usageTimes;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // One row per array entry, so a seven-entry array gives seven days.
        return usageTimes == null ? 0 : usageTimes.length;
    }

    @Override
    public Object getItem(int position) {
        if (usageTimes != null && position >= 0 && position <= usageTimes.length){
            String[] weekDayTitles = context.getResources().getStringArray(R.array.week_day);
            return weekDayTitles[position];
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        DayViewHolder viewHolder;
        if (v == null){
            v = LayoutInflater.from(context).inflate(R.layout.item_limit_time_day, null);
            // A new holder is made only for fresh row views; recycled views rebind through the
            // holder in their tag.
            viewHolder = new DayViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (DayViewHolder) v.getTag();
        }
        viewHolder.bind(position);
        return v;
    }

    class DayViewHolder{
        RelativeLayout layout;
        TextView label;
        ImageView checkbox;
        /**
         * Tracks whether the bound day is selected and is flipped by each tap.
         */
        boolean checked;
        View itemView;

        public DayViewHolder(View itemView){
            this.itemView = itemView;
            layout = itemView.findViewById(R.id.first);
            label = itemView.findViewById(R.id.tv_item_text);
            checkbox = itemView.findViewById(R.id.iv_item_selected);
            checked = false;
        }

        public void bind(final int position){
            label.setText((String) getItem(position));
            final long usageTime = usageTimes[position];
            applyState(layout, label, checkbox, usageTime);
            // Syncs the flag with the bound value, since a recycled holder may still hold the flag
            // of another day.
            if (usageTime == -2){
                checked = true;
            } else if (usageTime == -1){
                checked = false;
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag and the array change together, and the listener runs last, so it
                    // reads the new value.
                    checked = !checked;
                    usageTimes[position] = checked ? -2 : -1;
                    if (checked) {
                        checkbox.setImageResource(R.drawable.ic_checkbox_selected);
                    } else {
                        checkbox.setImageResource(R.drawable.ic_checkbox_unselected);
                    }
                    if(listener != null) {
                        listener.onSelectionChanged();
                    }
                }
            });
        }

        private void applyState(RelativeLayout layout, TextView label, ImageView checkbox, long state) {
            // -3 disables the row and hides its check box. -2 and -1 enable it with the same text
            // color and differ only in the check mark image.
            if (state == -3) {
                layout.setEnabled(false);
                checkbox.setVisibility(View.GONE);
                label.setTextColor(ContextCompat.getColor(context, R.color.kids_create_usage_time_item_disable_text_color));
            } else if (state == -2) {
                layout.setEnabled(true);
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setImageResource(R.drawable.ic_checkbox_selected);
                label.setTextColor(ContextCompat.getColor(context, R.color.create_password_title_text_color));
            } else if (state == -1) {
                layout.setEnabled(true);
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setImageResource(R.drawable.ic_checkbox_unselected);
                label.setTextColor(ContextCompat.getColor(context, R.color.create_password_title_text_color));
            }
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
}
