/*
 * Supplies a list widget with one row per Period, each row holding a swipe view that reveals edit
 * and delete icons. The adapter works on the caller's list directly. Deleting removes from that
 * list, and editing changes the Period in place through an AddTimePeriodDialog; both refresh the
 * rows and then tell the PeriodActionListener. A map from position to SweepView lets the row being
 * swiped close every other row's swipe.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.view.SweepView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Time period list adapter.
 */
public class TimePeriodAdapter extends BaseAdapter {
    private Context context;
    private RelativeLayout.LayoutParams layoutParams;
    private LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy; getCount treats null as empty, but getItem and getView
     * expect it to be non-null.
     */
    private List<Period> periods;
    /**
     * Starts at -1; this adapter only stores and returns it.
     */
    private int selectedPosition = -1;
    private PeriodActionListener listener;
    /**
     * Keyed by position and overwritten on every getView, so one recycled view can appear under
     * several keys.
     */
    private HashMap<Integer, SweepView> sweepViews;

    public TimePeriodAdapter(Context context, List<Period> periods, PeriodActionListener listener) {
        this.context = context;
        this.periods = periods;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sweepViews = new HashMap<>();
    }

    @Override
    public int getCount() {
        return periods == null ? 0 : periods.size();
    }

    @Override
    public Object getItem(int position) {
        return periods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the ID, so the IDs of later rows shift down by one after a
        // delete.
        return position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        PeriodViewHolder holder;
        final Period period = periods.get(position);
        // Child views are looked up once per inflated row and cached in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_time_period, null);
            holder = new PeriodViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.time_period_tv);
            holder.nextIcon = (ImageView) convertView.findViewById(R.id.next_iv);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_iv);
            holder.editIcon = (ImageView) convertView.findViewById(R.id.edit_iv);
            holder.sweepView = (SweepView) convertView.findViewById(R.id.time_period_sweepView);
            convertView.setTag(holder);
        } else {
            holder = (PeriodViewHolder) convertView.getTag();
        }

        holder.timeText.setText(period.toString());
        holder.nextIcon.setVisibility(View.VISIBLE);
        // In right-to-left layouts the arrow is rotated 180 degrees so it points the other way.
        if (KidsModeUtils.isRtl(context.getResources())) {
            holder.nextIcon.setRotation(180);
        }

        // A final copy of the holder for the anonymous listeners below.
        final PeriodViewHolder clickHolder = holder;
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the first element equal to this Period from the shared list and
                // refreshes before notifying, so the listener sees the shorter list. The arrow
                // hidden by the swipe is shown again afterwards.
                periods.remove(period);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onPeriodDeleted();
                }
                clickHolder.nextIcon.setVisibility(View.VISIBLE);
            }
        });

        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * edit time period
                 */
                final AddTimePeriodDialog dialog = new AddTimePeriodDialog(context);
                // Preloads the pickers with this row's period; opening in edit mode only changes
                // the title text.
                dialog.setPeriod(period);
                dialog.show(true);
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog and leaves the Period unchanged.
                        dialog.dismiss();
                    }
                });
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's "H:M-H:M" text is written back into the same Period object,
                        // so the list entry changes in place instead of being replaced.
                        period.updatePeriod(dialog.toString());
                        notifyDataSetChanged();
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onPeriodEdited();
                        }
                    }
                });
            }
        });

        sweepViews.put(position, holder.sweepView);
        holder.sweepView.setMoveCallback(new SweepView.SweepMoveCallback() {
            @Override
            public void onSweepStart() {
                // The arrow is hidden while a row is swiped open and restored when the swipe ends.
                clickHolder.nextIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSweepEnd() {
                clickHolder.nextIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onOtherSweepsReset() {
                //reset other all sweepViews
                for (Map.Entry<Integer, SweepView> entry : sweepViews.entrySet()) {
                    // Compared by view, since a recycled view may be kept under stale positions.
                    if (entry.getValue() != clickHolder.sweepView) {
                        // Every other registered row is closed, so at most one row stays swiped
                        // open when its view is still current.
                        entry.getValue().reset();
                    }
                }
            }
        });

        return convertView;
    }

    static class PeriodViewHolder {
        TextView timeText;
        ImageView nextIcon;
        ImageView deleteIcon;
        ImageView editIcon;
        SweepView sweepView;
    }

    /**
     * Both callbacks fire after the list has been changed and the rows refreshed.
     */
    public interface PeriodActionListener {
        public void onPeriodEdited();

        public void onPeriodDeleted();
    }

}
