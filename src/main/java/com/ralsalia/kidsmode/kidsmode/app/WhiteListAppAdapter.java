/*
 * List adapter that shows each launcher app with a checkbox and keeps the user's white-list choice
 * in selectedItems, which is seeded from the repository at construction. A row is checked by
 * matching both the package and class name of the app's component against selectedItems. A tap
 * flips the checkbox, adds or removes the matching entry and refreshes the activity's title count.
 * Nothing is written back until saveSelection replaces the stored list. AppFilter narrows the
 * shown items to those whose name contains the query, ignoring case and spaces. The context is
 * cast to WhiteListAppActivity, so it must be one.
 */
package com.ralsalia.kidsmode.kidsmode.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.config.FeatureFlags;
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.util.ArrayList;
import java.util.List;

public class WhiteListAppAdapter extends BaseAdapter implements Filterable{
    private static final String TAG = "WhiteListAppAdapter";
    private Context context;
    /**
     * The same list object the activity and presenter share, until a filter result replaces it
     * with a filtered list or the full list.
     */
    private List<AppItem> items = null;
    private WhiteListAppContract.Presenter presenter;
    private LayoutInflater inflater;
    private KidsModeRepository whiteListStore;
    /**
     * Each entry is a package/class pair; setItemSelected never adds a pair that is already
     * present.
     */
    private ArrayList<WhiteListAppItem> selectedItems;
    private AppFilter appFilter;
    /**
     * Read from R.bool.is_tablet; it picks the divider drawable in getView.
     */
    boolean tablet = false;

    public WhiteListAppAdapter(Context context, List<AppItem> items, WhiteListAppContract.Presenter presenter) {
        this.context = context;
        this.presenter = presenter;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        whiteListStore = new KidsModeRepository(this.context);
        selectedItems = whiteListStore.getWhiteListApps();
        Log.d(TAG, "WhiteListAppAdapter: mSelectedItemList.size():" + selectedItems.size());
        ((WhiteListAppActivity)this.context).setTitleCount(selectedItems.size());

        tablet = this.context.getResources().getBoolean(R.bool.is_tablet);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a row and its holder only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.white_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position past the current items, for instance after a filter shrank the
        // list. The row is returned unbound and a refresh is requested.
        if (position >= items.size()){
            notifyDataSetChanged();
            return convertView;
        }

        final AppItem item = (AppItem) getItem(position);

        if (FeatureFlags.APP_LIST_WITH_SHADOW) {
            holder.icon.setImageBitmap(BitmapUtils.addShadow(context, item.getItemIcon(context)));
        } else {
            holder.icon.setImageBitmap(item.getItemIcon(context));
        }

        holder.name.setText(item.getItemName());

        boolean isCheck = false;
        // Linear scan for each row; a row is checked only when both the package name and the class
        // name match an entry.
        for (int i = 0; i < selectedItems.size(); i++) {
            WhiteListAppItem selectItem = selectedItems.get(i);
            if (selectItem.getPkgName().equals(item.getItemIntentComponent().getPackageName())
                    && selectItem.getClsName().equals(item.getItemIntentComponent().getClassName())) {
                isCheck = true;
            }
        }

        holder.checkBox.setChecked(isCheck);

        final ViewHolder clickHolder = holder;
        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // position is captured when the row is bound. If items has changed since then,
                // position may point past the end, and the tap is only logged.
                if (position < 0 || position >= items.size()) {
                    Log.e(TAG, "onClick: size:" + items.size() + ", position:" + position);
                } else {
                    clickHolder.checkBox.setChecked(!clickHolder.checkBox.isChecked());
                    // The item is read from items again at tap time rather than reusing the item
                    // that was bound.
                    AppItem item = items.get(position);
                    setItemSelected(item, clickHolder.checkBox.isChecked());
                    ((WhiteListAppActivity)context).setTitleCount(selectedItems.size());
                }

            }
        });

        // Uses the tablet or phone dotted divider according to the tablet flag.
        holder.divider.setImageResource(tablet ? R.drawable.dot_line_table : R.drawable.dot_line);

        return convertView;
    }

    private void setItemSelected(AppItem item, boolean isCheck) {
        WhiteListAppItem selectItem = new WhiteListAppItem(item.getItemIntentComponent().getPackageName(),
                    item.getItemIntentComponent().getClassName());
        // Adding does nothing when the same package/class pair is already present, so repeated
        // taps cannot create duplicates.
        if (isCheck) {
            for (int i = 0; i < selectedItems.size(); i++) {
                WhiteListAppItem existItem = selectedItems.get(i);
                if (existItem.getPkgName().equals(selectItem.getPkgName())
                        && existItem.getClsName().equals(selectItem.getClsName())) {
                    Log.d(TAG, "item[" + selectItem.getPkgName() + ", " + selectItem.getClsName() + "] is exist.");
                    return;
                }
            }

            selectedItems.add(selectItem);
            Log.d(TAG, "selectItem(" + selectedItems.size() + "): add [" + selectItem.getPkgName() + ", " + selectItem.getClsName() + "]");
        } else {
            // Removes entries whose package and class names both match the tapped app.
            for (int i = 0; i < selectedItems.size(); i++) {
                WhiteListAppItem existItem = selectedItems.get(i);
                if (existItem.getPkgName().equals(selectItem.getPkgName())
                        && existItem.getClsName().equals(selectItem.getClsName())) {
                    selectedItems.remove(i);
                    Log.d(TAG, "selectItem(" + selectedItems.size() + "): remove [" + selectItem.getPkgName() + ", " + selectItem.getClsName() + "]");
                }
            }
        }
        ((WhiteListAppActivity)context).setTitleCount(selectedItems.size());
    }

    public void saveSelection() {
        // Hands the current in-memory selection to the repository's replace call; only this call
        // persists the taps.
        whiteListStore.replaceWhiteListApps(selectedItems);
    }

    public ArrayList<WhiteListAppItem> getSelectedItems() {
        // Returns the live list, not a copy, so onSaveInstanceState stores exactly what the taps
        // have built.
        return selectedItems;
    }

    public void setSelectedItems(ArrayList<WhiteListAppItem> selectedItems) {
        // Swaps in the list by reference without redrawing rows, so the caller must call
        // notifyDataSetChanged.
        this.selectedItems = selectedItems;
    }

    @Override
    public int getCount() {
        // Reflects the filtered list once a filter has published its results.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public Filter getFilter() {
        if (appFilter == null) {
            // Created once and given items as it stands at that moment, so later filters always
            // search this full list rather than an earlier filter's result.
            appFilter = new AppFilter(items);
        }
        return appFilter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
        RelativeLayout container;
        ImageView divider;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_favrtIcon);
            name = (TextView) view.findViewById(R.id.tv_favrtName);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            container = (RelativeLayout) view.findViewById(R.id.favourite_item);
            divider = (ImageView) view.findViewById(R.id.dot_line);
        }
    }


    private class AppFilter extends Filter {
        private List<AppItem> allItems;

        public AppFilter(List<AppItem> newlist) {
            allItems = newlist;
        }

        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String prefixString = constraint == null ? "" : constraint.toString();
            // For example, the constraint "My App" becomes "myapp", which matches the name "My
            // Apps" once normalised to "myapps".
            prefixString = prefixString.replaceAll(" ", "").toLowerCase().trim();

            // A constraint made only of spaces is non-empty but normalises to "", which every
            // non-null name contains, so all named apps pass; apps with a null name are dropped.
            if (constraint != null && constraint.length() != 0) {
                final ArrayList<AppItem> modelFilteredList = new ArrayList();

                for (AppItem item : allItems) {
                    if (item.getItemName() != null && (item.getItemName().toLowerCase().replaceAll(" ", "").contains(prefixString))) {
                        modelFilteredList.add(item);
                    }
                }
                results.values = modelFilteredList;
                results.count = modelFilteredList.size();
            } else {
                // A null or empty constraint restores the full list captured when the filter was
                // created.
                results.values = allItems;
                results.count = allItems.size();
            }

            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the main thread. From now on, positions in getView and in taps
            // index the filtered list.
            items = (List<AppItem>) results.values;
            notifyDataSetChanged();

            ((WhiteListAppActivity)context).setEmptyVisible(items.isEmpty());
        }
    }
}
