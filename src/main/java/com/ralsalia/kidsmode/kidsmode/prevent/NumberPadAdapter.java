/*
 * Grid adapter for the numeric keypad, where each item is a drawable resource id or -1 for a blank
 * cell. getView inflates a cell with a fixed icon size, shows the drawable and tags the clickable
 * container with its position. The adapter's own onClick reads that tag and forwards the position
 * to the registered OnNumberClickListener. Positions are reported, not digits, so the listener
 * maps them itself.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tcl.kidsmode.R;

import java.util.List;

public class NumberPadAdapter extends BaseAdapter implements View.OnClickListener {

    Context context;
    List<Integer> items;

    int itemWidth;
    int itemHeight;

    private OnNumberClickListener listener;

    /**
     * The List parameter is raw, but getView unboxes each item to int, so a non-Integer entry
     * would fail there.
     */
    public NumberPadAdapter(Context context, List items) {
        this.context = context;
        this.items = items;

        Resources resources = context.getResources();
        // The default cell size comes from dimension resources, and setItemSize can replace it.
        itemWidth = resources.getDimensionPixelSize(R.dimen.password_number_item_width);
        itemHeight = resources.getDimensionPixelSize(R.dimen.password_number_item_height);
    }

    /**
     * The size is applied only when a cell is first inflated in getView, so cells that already
     * exist keep their old size.
     */
    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }

    public void setOnNumberClickListener(OnNumberClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // With a null list getCount is 0, so the grid never asks for an item.
        return null == items ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        NumberItemHolder holder = null;
        // A cell is inflated only when no recycled view is passed in, and a recycled view supplies
        // its holder from the tag.
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.number_item, null);
            holder = new NumberItemHolder(view);
            view.setTag(holder);

            ViewGroup.LayoutParams params = holder.icon.getLayoutParams();
            params.width = this.itemWidth;
            params.height = this.itemHeight;
        } else {
            holder = (NumberItemHolder) view.getTag();
        }
        int item = items.get(i);
        // Blank (-1) cells get no icon, background or listener, so tapping them does nothing.
        if (-1 != item) {
            holder.icon.setBackgroundResource(item);
            holder.container.setOnClickListener(this);
            holder.container.setBackgroundResource(R.drawable.pwd_num_bg_selector);
            // onClick reads back this position tag, so tapping the cell at position 10 reports
            // index 10.
            holder.container.setTag(i);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag are ignored, and so are taps made while no listener is set.
        if (null != tag) {
            if (tag instanceof Integer) {
                if (null != listener) {
                    listener.onNumberClick((int) tag);
                }
            }
        }
    }

    class NumberItemHolder {
        FrameLayout container;
        ImageView icon;

        public NumberItemHolder(View view) {
            container = (FrameLayout) view.findViewById(R.id.fl_item);
            icon = (ImageView) view.findViewById(R.id.iv_item);
        }
    }

    public interface OnNumberClickListener {
        public void onNumberClick(int index);
    }
}
