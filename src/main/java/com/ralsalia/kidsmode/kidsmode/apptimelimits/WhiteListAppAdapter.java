/*
 * Shows rows of apps with check boxes and a name filter, and keeps a list of chosen apps
 * identified by package and class name. Selection lives in selectedItems: getView reads it to tick
 * each row, and updateSelection changes it when a row is tapped. The hosting context must be a
 * SelectAppActivity, because the constructor, taps and filter results cast it to update the title
 * count and empty state. Filtering replaces appItems with the matching subset, while selectedItems
 * stays as it is, so ticks survive a search.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.config.FeatureFlags;
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppContract;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.util.ArrayList;
import java.util.List;

public class WhiteListAppAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts as the caller's list and is replaced with the filtered subset each time
     * publishResults runs.
     */
    private List<AppItem> appItems = null;
    private WhiteListAppContract.Presenter listener;
    private KidsModeRepository whiteListDao;
    /**
     * Starts empty and can be replaced through setSelectedItems; entries are matched by package
     * name plus class name.
     */
    private ArrayList<WhiteListAppItem> selectedItems;
    private AppFilter appFilter;
    /**
     * Read from a boolean resource and used only to pick the divider drawable.
     */
    boolean isTablet = false;

    public WhiteListAppAdapter(Context context, List<AppItem> appItems,
                               WhiteListAppContract.Presenter listener) {
        this.context = context;
        this.listener = listener;
        this.appItems = appItems;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        whiteListDao = new KidsModeRepository(this.context);
        selectedItems = new ArrayList<WhiteListAppItem>();
        Log.d("WhiteListAppAdapter", "WhiteListAppAdapter: mSelectedItemList.size():" + selectedItems.size());

        ((SelectAppActivity) this.context).setTitleCount(selectedItems.size());
        Resources res = this.context.getResources();
        isTablet = res.getBoolean(R.bool.is_tablet);
    }

    class AppItemViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
        ImageView divider;
        RelativeLayout container;

        public AppItemViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_favrtIcon);
            name = (TextView) view.findViewById(R.id.tv_favrtName);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            container = (RelativeLayout) view.findViewById(R.id.favourite_item);
            divider = (ImageView) view.findViewById(R.id.dot_line);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.white_list_item, null);
            holder = new AppItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AppItemViewHolder) convertView.getTag();
        }

        // A position past the end can occur after a filter has shrunk appItems; the row is
        // returned unbound and a refresh makes the widget read getCount again.
        if (position >= appItems.size()) {
            notifyDataSetChanged();
            return convertView;
        }

        final AppItem item = (AppItem) getItem(position);

        if (FeatureFlags.APP_LIST_WITH_SHADOW) {
            holder.icon.setImageBitmap(BitmapUtils.addShadow(context,
                    item.getItemIcon(context)));
        } else {
            holder.icon.setImageBitmap(item.getItemIcon(context));
        }
        holder.name.setText(item.getItemName());

        boolean checked = false;
        // A row is ticked when any selected entry has the same package and class as the item's
        // component, so two activities of one package count as separate entries.
        for (int i = 0; i < selectedItems.size(); i++) {
            WhiteListAppItem mItem = selectedItems.get(i);

            if (mItem.getPkgName().equals(
                    item.getItemIntentComponent().getPackageName())
                    && mItem.getClsName().equals(
                    item.getItemIntentComponent().getClassName())) {
                checked = true;
            }
        }
        // The recycled row's listener from its previous item is dropped first.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The box is set while no listener is attached, so restoring the tick does not write to
        // the item.
        holder.checkBox.setChecked(checked);
        holder.checkBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // A change on the box updates only the AppItem flag; selectedItems changes
                        // only through the row tap handler below.
                        item.setChecked(isChecked);
                    }
                });
        final AppItemViewHolder clickHolder = holder;
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position was captured when the row was bound, and the list may have shrunk
                // since.
                if (position < 0 || position >= appItems.size()) {
                    Log.e("WhiteListAppAdapter", "onClick: size:" + appItems.size() + ", position:" + position);
                    return;
                }
                boolean checked = clickHolder.checkBox.isChecked();

                // Flipping the box also fires its listener, which sets the item's flag; the branch
                // below then sets the same flag on the item at that position.
                clickHolder.checkBox.setChecked(!checked);

                AppItem clickItem = appItems.get(position);
                if (checked) {
                    clickItem.setChecked(false);
                } else {
                    clickItem.setChecked(true);
                }
                // Passes the box's new state, so a row that was unticked is added and a ticked one
                // is removed.
                updateSelection(clickItem, clickHolder.checkBox.isChecked());

                ((SelectAppActivity) context).setTitleCount(selectedItems.size());
            }
        });

        if (isTablet) {
            holder.divider.setImageResource(R.drawable.dot_line_table);
        } else {
            holder.divider.setImageResource(R.drawable.dot_line);
        }
        return convertView;
    }

    /**
     * Adds the app item to or removes it from the selected items.
     */
    private void updateSelection(AppItem item, boolean isSelected) {
        // Builds the package and class key used to compare against the stored entries.
        WhiteListAppItem newItem = new WhiteListAppItem(item.getItemIntentComponent().getPackageName(),
                item.getItemIntentComponent().getClassName());
        if (isSelected) {
            // Adding an app that is already selected only logs and returns, so the list holds no
            // duplicates.
            for (int i = 0; i < selectedItems.size(); i++) {
                WhiteListAppItem mItem = selectedItems.get(i);
                if (mItem.getPkgName().equals(newItem.getPkgName())
                        && mItem.getClsName().equals(newItem.getClsName())) {
                    Log.d("WhiteListAppAdapter", "item[" + newItem.getPkgName() + ", " + newItem.getClsName() + "] is exist.");
                    return;
                }
            }
            selectedItems.add(newItem);
            Log.d("WhiteListAppAdapter", "selectItem(" + selectedItems.size() + "): add [" + newItem.getPkgName() + ", " + newItem.getClsName() + "]");
        } else {
            // Deselecting drops the stored entry whose package and class match the key.
            for (int i = 0; i < selectedItems.size(); i++) {
                WhiteListAppItem mItem = selectedItems.get(i);
                if (mItem.getPkgName().equals(newItem.getPkgName())
                        && mItem.getClsName().equals(newItem.getClsName())) {
                    selectedItems.remove(i);
                    Log.d("WhiteListAppAdapter", "selectItem(" + selectedItems.size() + "): remove [" + newItem.getPkgName() + ", " + newItem.getClsName() + "]");
                }
            }
        }
        ((SelectAppActivity) context).setTitleCount(selectedItems.size());
    }

    /**
     * Returns the live list, so changes by the caller show up in the next getView.
     */
    public ArrayList<WhiteListAppItem> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(ArrayList<WhiteListAppItem> selectedItems) {
        // Rows already drawn keep their old ticks until they are bound again, and the title count
        // is not updated here.
        this.selectedItems = selectedItems;
    }

    @Override
    public int getCount() {
        // Counts the current list, which is the filtered subset after a search.
        return appItems.size();
    }

    @Override
    public Object getItem(int position) {
        return appItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created once and given the appItems list of that moment, so later queries search that
        // full list and not the previous result.
        if (appFilter == null) {
            appFilter = new AppFilter(appItems);
        }

        return appFilter;
    }

    private class AppFilter extends Filter {
        private List<AppItem> items;

        public AppFilter(List<AppItem> items) {
            this.items = items;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty or null query returns the whole list the filter was given.
            if (constraint == null || constraint.length() == 0) {
                results.values = items;
                results.count = items.size();
            } else {
                // Spaces are removed and case is lowered on both the query and the names, so "my
                // app" matches "MyApp".
                String condition = constraint.toString().replaceAll(" ", "")
                        .toLowerCase().trim();
                ArrayList<AppItem> filterItems = new ArrayList<AppItem>();
                for (AppItem t : items) {
                    // Apps with no name never match a non-empty query.
                    if (t.getItemName() != null
                            && t.getItemName().toLowerCase()
                            .replaceAll(" ", "").contains(condition)) {
                        filterItems.add(t);
                    }
                }
                results.values = filterItems;
                results.count = filterItems.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Replaces the list shown with the result and refreshes the rows, then tells the
            // activity whether the result is empty.
            appItems = (List<AppItem>) results.values;
            notifyDataSetChanged();
            ((SelectAppActivity) context).updateEmptyState(appItems.isEmpty());
        }

    }
}
