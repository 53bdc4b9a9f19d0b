/*
 * Renders a list of per-day states as tappable day rows with checkboxes, and writes each tap back
 * into the same ArrayList the caller passed in. Each list entry is one of three sentinel values:
 * disabled, selected or unselected. On phones each row shows one day. On tablets, chosen by the
 * is_tablet boolean resource, each row packs two consecutive days, so row positions and list
 * indexes differ. DayViewHolder binds one or two entries, installs click listeners that toggle an
 * entry, and then calls ItemChangeListener so the owner can re-read the list.
 */
package com.ralsalia.kidsmode.kidsmode.usagetime;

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

import java.util.ArrayList;

public class UsageDayAdapter extends BaseAdapter {
    // Day states stored in the list
    private static final long STATE_DISABLE = -3L;
    private static final long STATE_SELECTED = -2L;
    private static final long STATE_UNSELECTED = -1L;

    Context context;
    /**
     * Held by reference, not copied: clicks call set() on this list, so the caller's list reflects
     * each toggle directly.
     */
    ArrayList<Long> states;
    ItemChangeListener listener;

    /**
     * Read once from the is_tablet boolean resource in the constructor; it switches counting and
     * binding to two days per row.
     */
    boolean tablet;

    public UsageDayAdapter(Context context, ArrayList<Long> states, ItemChangeListener listener) {
        this.context = context;
        this.states = states;
        this.listener = listener;
        tablet = context.getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public int getCount() {
        if (states == null) {
            return 0;
        }
        if (tablet) {
            // Rounds size/2 up: for 7 days, 7/2 + 7%2 = 3 + 1 = 4 rows, and the last row holds one
            // day.
            return states.size() / 2 + states.size() % 2;
        } else {
            return states.size();
        }
    }

    @Override
    public Object getItem(int i) {
        if (states == null) {
            return null;
        }
        if (i < 0 || i > states.size()) {
            return null;
        }

        // The label comes from the week_day string array at the same index as the states list, so
        // the two must line up; states is only consulted for the null and bounds checks.
        String[] ss = context.getResources().getStringArray(R.array.week_day);
        return ss[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DayViewHolder holder;
        if (view == null) {
            // Inflated only when there is no recycled view; the holder is stored as the tag so
            // later binds reuse its view lookups.
            view = LayoutInflater.from(context).inflate(R.layout.item_set_usage_day, null);
            holder = new DayViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (DayViewHolder) view.getTag();
        }

        if (tablet) {
            // Row i covers list entries 2i and 2i+1; with 7 days, row 3 binds index 6, and index 7
            // is past the end.
            int firstIndex = i * 2;
            holder.bindFirst(firstIndex);

            int secondIndex = firstIndex + 1;

            if (secondIndex < states.size()) {
                holder.bindSecond(secondIndex);
                holder.secondLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the empty half's space in the row layout.
                holder.secondLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // Phones use only the first half of each row.
            holder.secondLayout.setVisibility(View.GONE);
            holder.bindFirst(i);
        }

        holder.dotLine.setImageResource(tablet ? R.drawable.dot_line_table : R.drawable.dot_line);

        return view;
    }

    class DayViewHolder {
        View itemView;

        RelativeLayout firstLayout;
        TextView firstText;
        ImageView firstCheck;
        boolean firstChecked;

        RelativeLayout secondLayout;
        TextView secondText;
        ImageView secondCheck;
        boolean secondChecked;

        ImageView dotLine;

        public DayViewHolder(View itemView) {
            this.itemView = itemView;
            firstLayout = (RelativeLayout) itemView.findViewById(R.id.first);
            firstText = (TextView) itemView.findViewById(R.id.tv_item_text);
            firstCheck = (ImageView) itemView.findViewById(R.id.iv_item_selected);
            firstChecked = false;

            secondLayout = (RelativeLayout) itemView.findViewById(R.id.second);
            secondText = (TextView) itemView.findViewById(R.id.tv_item_text1);
            secondCheck = (ImageView) itemView.findViewById(R.id.iv_item_selected1);
            secondChecked = false;

            dotLine = (ImageView) itemView.findViewById(R.id.dot_line);
        }

        /**
         * Binds list entry position into the left half: sets the label, styles it through
         * updateItem, syncs firstChecked from the state and, if the half is enabled, replaces any
         * earlier click listener with one that captures this position.
         */
        public void bindFirst(final int position) {
            firstText.setText((String) getItem(position));

            final long state = states.get(position);

            updateItem(firstLayout, firstText, firstCheck, state);
            // A disabled entry leaves firstChecked unchanged; the flag only matters for enabled
            // halves, which get a listener below.
            if (state == STATE_SELECTED) {
                firstChecked = true;
            } else if (state == STATE_UNSELECTED) {
                firstChecked = false;
            }

            if (firstLayout.isEnabled()) {
                final DayViewHolder holder = this;

                firstLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles from the holder's flag rather than re-reading the list, relying
                        // on the sync done at bind time; only the checkbox image is refreshed, and
                        // the owner is notified after the list is updated.
                        holder.firstChecked = !holder.firstChecked;

                        states.set(position, holder.firstChecked ? STATE_SELECTED : STATE_UNSELECTED);
                        if (holder.firstChecked) {
                            holder.firstCheck.setImageResource(R.drawable.ic_checkbox_selected);
                        } else {
                            holder.firstCheck.setImageResource(R.drawable.ic_checkbox_unselected);
                        }
                        if (listener != null) {
                            listener.onItemChanged();
                        }
                    }
                });
            }
        }

        /**
         * Same steps as bindFirst, applied to the right-hand half with its own checked flag;
         * getView calls it only in tablet mode.
         */
        public void bindSecond(final int position) {
            secondText.setText((String) getItem(position));

            final long state = states.get(position);

            updateItem(secondLayout, secondText, secondCheck, state);
            if (state == STATE_SELECTED) {
                secondChecked = true;
            } else if (state == STATE_UNSELECTED) {
                secondChecked = false;
            }

            if (secondLayout.isEnabled()) {
                final DayViewHolder holder = this;

                secondLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.secondChecked = !holder.secondChecked;

                        states.set(position, holder.secondChecked ? STATE_SELECTED : STATE_UNSELECTED);
                        if (holder.secondChecked) {
                            holder.secondCheck.setImageResource(R.drawable.ic_checkbox_selected);
                        } else {
                            holder.secondCheck.setImageResource(R.drawable.ic_checkbox_unselected);
                        }
                        if (listener != null) {
                            listener.onItemChanged();
                        }
                    }
                });
            }
        }

        /**
         * Disabled hides the checkbox, greys the text and disables the layout, so the bind methods
         * skip the listener; selected and unselected show the matching checkbox. Any other value
         * leaves the views as last bound.
         */
        private void updateItem(RelativeLayout layout, TextView tvText, ImageView imageCheck, long state) {
            if (state == STATE_DISABLE) {
                layout.setEnabled(false);
                imageCheck.setVisibility(View.GONE);
                tvText.setTextColor(
                        ContextCompat.getColor(context, R.color.kids_create_usage_time_item_disable_text_color));

            } else if (state == STATE_SELECTED) {
                layout.setEnabled(true);
                imageCheck.setVisibility(View.VISIBLE);
                imageCheck.setImageResource(R.drawable.ic_checkbox_selected);
                tvText.setTextColor(ContextCompat.getColor(context, R.color.kids_create_usage_time_item_text_color));

            } else if (state == STATE_UNSELECTED) {
                layout.setEnabled(true);
                imageCheck.setVisibility(View.VISIBLE);
                imageCheck.setImageResource(R.drawable.ic_checkbox_unselected);
                tvText.setTextColor(ContextCompat.getColor(context, R.color.kids_create_usage_time_item_text_color));
            }
        }
    }

    /**
     * Fired after each toggle, once the list already holds the new state.
     */
    public interface ItemChangeListener {
        void onItemChanged();
    }
}
