/*
 * Feeds a list of app limit groups into an Android list. Each row shows a group's name, an icon,
 * today's allowed time and today's time window. getView reuses recycled row views through a
 * GroupViewHolder kept in the view's tag, and starts an IconLoadTask on every bind to read the
 * group's apps from the repository off the main thread. A single expandedPosition, shared by all
 * rows, marks the one row whose delete button is showing. A long press toggles that row, a tap
 * collapses it or opens AppTimeLimitActivity for the group, and delete removes the group from the
 * list and the repository before telling the listener.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppGroupDbItem;

import java.util.ArrayList;

public class AppLimitGroupAdapter extends BaseAdapter {
    Context context;
    ArrayList<LimitedAppGroupDbItem> groups;
    OnDataChangedListener listener;
    boolean editMode;
    /**
     * Index of the row that currently shows its delete button, or -1 when none does, so at most
     * one row is expanded at a time.
     */
    private int expandedPosition = -1;
    /**
     * Used to delete groups and, through the outer reference in IconLoadTask, to load each group's
     * apps.
     */
    private KidsModeRepository dataHelper;

    public AppLimitGroupAdapter(Context context, ArrayList<LimitedAppGroupDbItem> groups, OnDataChangedListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        dataHelper = new KidsModeRepository(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return groups != null ? groups.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return groups != null ? groups.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        final LimitedAppGroupDbItem groupItem = groups.get(position);
        // A new row is inflated only when the list offers no recycled view. Otherwise the holder
        // cached in the tag is reused, so the child lookups run once per row view.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.item_app_limit_time, null);
            viewHolder = new GroupViewHolder(contentView);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) contentView.getTag();
        }

        // Both branches set both views, because a recycled row may still carry the visibility of
        // the row it showed before.
        if (expandedPosition == position) {
            viewHolder.nextView.setVisibility(View.INVISIBLE);
            viewHolder.deleteView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.nextView.setVisibility(View.VISIBLE);
            // In right-to-left layouts the arrow is flipped to point the other way.
            if (KidsModeUtils.isRtl(context.getResources())) {
                viewHolder.nextView.setRotation(180);
            }
            viewHolder.deleteView.setVisibility(View.INVISIBLE);
        }

        // A new task starts on every bind, including rebinds caused by notifyDataSetChanged, and
        // the icon appears only when the task finishes.
        IconLoadTask iconLoadTask = new IconLoadTask(context, groupItem.getGroupId(), viewHolder.folderView);
        iconLoadTask.execute();
        viewHolder.groupNameView.setText(groupItem.getGroupName());

        final int day = KidsModeUtils.getCurrentDayIndex();
        long[] usagetimes = groupItem.getUsageTimeArray();
        // The day index is treated as one-based, so day 1 reads slot 0. The value is split as
        // minutes: 135 gives 2 hours and 15 minutes, shown as "2" plus the lower-cased hours word,
        // then "15" plus the minutes word.
        int usagetime = (int) usagetimes[day - 1];
        if (usagetime > 0) {
            StringBuffer sb = new StringBuffer();
            int hours = usagetime / 60;
            int minutes = usagetime - (hours * 60);
            if (hours > 0) {
                sb.append(hours + " ");
                if (hours == 1) {
                    sb.append(context.getResources().getString(R.string.hour).toLowerCase());
                } else {
                    sb.append(context.getResources().getString(R.string.hours).toLowerCase());
                }
                sb.append(" ");
            }
            if (minutes > 0) {
                sb.append(minutes + " ");
                if (minutes == 1) {
                    sb.append(context.getResources().getString(R.string.minute).toLowerCase());
                } else {
                    sb.append(context.getResources().getString(R.string.minutes).toLowerCase());
                }
            }
            viewHolder.availableTimeView.setText(sb);
        } else {
            // Zero or a negative value for today is shown as the full 24 hours.
            viewHolder.availableTimeView.setText("24 " + context.getResources().getString(R.string.hours).toLowerCase());
        }
        // Today's period entry is rendered by its toString, and an empty result falls back to the
        // whole day.
        String timeText = groupItem.getPeriodItemsArray()[day - 1].toString();
        if (TextUtils.isEmpty(timeText)) {
            timeText = "00:00-23:59";
        }
        viewHolder.timePeriodView.setText(timeText);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the expanded row only collapses it. A tap on any other row opens the
                // editor, passing that group as the current_time_app_limit extra.
                if (expandedPosition == position) {
                    expandedPosition = -1;
                    notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(context, AppTimeLimitActivity.class);
                    intent.putExtra("current_time_app_limit", groupItem);
                    context.startActivity(intent);
                }
            }
        });

        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The arrow is visible exactly when this row is not expanded, so a long press
                // expands a collapsed row and collapses an expanded one. Returning true consumes
                // the press, so it does not also count as a tap.
                if (viewHolder.nextView.getVisibility() == View.VISIBLE) {
                    expandedPosition = position;
                } else {
                    expandedPosition = -1;
                }
                notifyDataSetChanged();
                return true;
            }
        });
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row leaves the shared list before the refresh at the end, so it is no longer
                // drawn. The group record and its apps are then deleted from the repository by
                // group and account id.
                groups.remove(position);
                expandedPosition = -1;
                dataHelper.deleteLimitedAppGroup(groupItem.getGroupId());
                dataHelper.deleteLimitedApps(groupItem.getGroupId(), groupItem.getAccountId());
                // The listener is optional and runs only after the data is gone, so it sees the
                // new state.
                if (listener != null){
                    listener.onDataChanged();
                }
                notifyDataSetChanged();
            }
        });
        return contentView;
    }

    public void setEditMode(boolean isEditMode) {
        this.editMode = isEditMode;
        notifyDataSetChanged();
    }


    public int getExpandedPosition() {
        return expandedPosition;
    }

    /**
     * Only stores the value; the list shows it after the next notifyDataSetChanged.
     */
    public void setExpandedPosition(int expandedPosition) {
        this.expandedPosition = expandedPosition;
    }

    /**
     * Caches the child views of one row view; it is stored as the view's tag so recycled rows skip
     * the lookups.
     */
    class GroupViewHolder {
        TextView groupNameView;
        TextView availableTimeView;
        ImageView folderView;
        TextView timePeriodView;
        ImageView deleteView;
        ImageView nextView;
        View itemView;

        public GroupViewHolder(View rootView) {
            itemView = rootView;
            groupNameView = itemView.findViewById(R.id.group_name_tv);
            availableTimeView = itemView.findViewById(R.id.available_time_length_tv);
            timePeriodView = itemView.findViewById(R.id.time_period_tv);
            deleteView = itemView.findViewById(R.id.iv_delete);
            nextView = itemView.findViewById(R.id.next);
            folderView = itemView.findViewById(R.id.icon_folder);
        }
    }

    /**
     * Reads the group's apps and turns them into image bytes on a background thread. It then
     * decodes the bytes to a bitmap and sets it on the given ImageView on the main thread.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, byte[]> {
        private String placeholder = "";
        private int groupId = -1;
        private ImageView iconView;
        private KidsModeRepository dataHelper;

        public IconLoadTask(Context context, int groupId, ImageView iconView) {
            this.iconView = iconView;
            this.groupId = groupId;
            dataHelper = new KidsModeRepository(context);
        }

        protected byte[] loadIcon(Void... params) {
            ArrayList<LimitedAppDbItem> appDbItems = AppLimitGroupAdapter.this.dataHelper.getLimitedAppsByGroup(groupId);
            return BitmapUtils.getIconBytes(context, appDbItems);
        }

        protected void showIcon(byte[] drawable) {
            // When no bytes come back, the view keeps whatever image it already had.
            if (drawable != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(drawable, 0, drawable.length, null);
                iconView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            return loadIcon(voids);
        }

        @Override
        protected void onPostExecute(byte[] drawable) {
            showIcon(drawable);
        }
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }
}
