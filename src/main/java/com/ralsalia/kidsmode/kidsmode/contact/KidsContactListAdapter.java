/*
 * Backs a searchable contact list in which each row has a check box, keeping the chosen contacts
 * in an in-memory list of ContactDbItem. That list is read from the repository at construction and
 * changed by row clicks through toggleSelection. saveSelection builds an icon for each chosen
 * contact and then replaces the stored contacts with the list. ContactFilter searches the list it
 * was created with by name or phone tag and swaps the shown list for the result. getSelectedIds
 * and setSelectedIds let the selection be saved and restored as ids. The context is cast to
 * KidsContactListActivity to update the title count, the empty state and the keyboard.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.ralsalia.kidsmode.common.ContactPhotoUtils;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;

import java.util.ArrayList;
import java.util.List;

public class KidsContactListAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private ContactFilter filter;
    /**
     * The list currently shown; publishResults replaces it with each filter result, so positions
     * refer to the filtered list.
     */
    private List<ContactItem> contacts = null;
    /**
     * Working selection, which changes only in memory until saveSelection writes it to the
     * repository.
     */
    private ArrayList<ContactDbItem> selectedItems;
    private Context context;
    /**
     * While true, getView never starts a photo load. Rows show only photos the item already holds,
     * and no photo for an item without one.
     */
    public boolean lazyPhotos = true;
    private ContactIconFactory avatarLoader;
    private ContactListContract.ContactLoader loader;
    private KidsModeRepository dbManager;

    private TextAppearanceSpan highlightSpan;

    /**
     * Picks the dotted divider image per row, read once from the is_tablet resource.
     */
    boolean tabletLayout = false;

    /**
     * The context must be a KidsContactListActivity, since it is cast for the title count here and
     * in later callbacks.
     */
    public KidsContactListAdapter(Context context, List<ContactItem> contacts, ContactListContract.ContactLoader loader) {

        this.context = context;
        this.loader = loader;
        this.contacts = contacts;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // user selected contacts
        dbManager = new KidsModeRepository(context);
        selectedItems = dbManager.getContacts();

        ((KidsContactListActivity)context).updateTitleCount(selectedItems.size());

        avatarLoader = (ContactIconFactory) ServiceLocator.getInstance().getAppConfig(2);

        //span the highlights of search text
        highlightSpan = new TextAppearanceSpan(context, R.style.contact_name_span);

        tabletLayout = context.getResources().getBoolean(R.bool.is_tablet);

    }

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
     * lookups.
     */
    class ViewHolder {
        public ImageView photo;
        public TextView indexView;
        public TextView nameView;
        public RelativeLayout itemLayout;
        public CheckBox checkBox;
        public TextView numberView;
        public ImageView dotLine;

        public ViewHolder(View v) {
            photo = (ImageView) v.findViewById(R.id.iv_favrtIcon);
            indexView = (TextView) v.findViewById(R.id.tv_favrtIndex);
            nameView = (TextView) v.findViewById(R.id.tv_favrtName);
            itemLayout = (RelativeLayout) v.findViewById(R.id.favourite_item);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            numberView = (TextView) v.findViewById(R.id.tv_favrtNumber);
            dotLine = (ImageView) v.findViewById(R.id.dot_line);
        }
    }

    /**
     * Binds one row from the shown list: header, photo, name, a matching number while a search is
     * active, and check state. Listeners are attached again on each bind, so they always refer to
     * this position.
     */
    @Override
    public View getView(final int position, View rcView, ViewGroup parent) {

        ViewHolder holder = null;

        View v = null;
        if (rcView == null) {
            v = inflater.inflate(R.layout.kids_contact_item, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else{
            v = rcView;
            holder = (ViewHolder) v.getTag();
        }

        // Guards a position past the end of the shown list, which can occur after a filter shrinks
        // it; the row is returned unbound and the list is asked to redraw.
        if(position >= contacts.size()){
            notifyDataSetChanged();
            return v;
        }

        ContactItem item = (ContactItem) getItem(position);

        // The section header shows the sort key, not the name. It is visible only when it differs,
        // ignoring case, from the previous row's key.
        final String name = item.sortKey;

        holder.indexView.setText(name);
        holder.indexView.setVisibility(isFirstInSection(position, name) ? View.VISIBLE : View.GONE);

        // A held photo is shown at once; otherwise a load starts only when lazyPhotos is false,
        // and a recycled row's old image is cleared.
        if (item.getPhoto() != null) {
            holder.photo.setImageBitmap(item.getPhoto());
        } else if (!lazyPhotos) {
            loadPhoto(holder.photo, item);
        } else {
            holder.photo.setImageDrawable(null);
        }

        // The match test lowercases and trims the name, in the same way ContactFilter stores its
        // query.
        if(item.getName() == null)
            holder.nameView.setText(context.getResources().getString(R.string.nocontact));
        else if(filter!=null && filter.query!=null && item.getName().toLowerCase().trim().contains(filter.query))
            holder.nameView.setText(highlightMatch(item.getName(), filter.query));
        else
            holder.nameView.setText(item.getName());

        // While the query is non-empty, the first tag containing it is shown with the match
        // highlighted; with no such tag the number line is hidden.
        if(filter!=null && !TextUtils.isEmpty(filter.query)) {
            // show one phone number related to filter query.
            String number = null;
            for(String phone:item.getTags()){
                if(phone!=null && phone.contains(filter.query)){
                    number = phone;
                    break;
                }
            }
            if(number!=null) {
                holder.numberView.setVisibility(View.VISIBLE);
                holder.numberView.setText(highlightMatch(number, filter.query));
            }else{
                holder.numberView.setVisibility(View.GONE);
            }
        }else{
            holder.numberView.setVisibility(View.GONE);
        }

        //set check-box status
        boolean isSelected = false;
        // Linear scan of the selection for this contact's id; the cost grows with the number of
        // selected contacts.
        for (int i = 0; i < selectedItems.size(); i++) {
            ContactDbItem item1 = selectedItems.get(i);

            if (item.getId() == item1.getId()) {
                isSelected = true;
            }
        }
        holder.checkBox.setChecked(isSelected);


        // Final copy for the listener, which must reach this row's check box when clicked.
        final ViewHolder clickHolder = holder;
        // position is the one captured at bind time and is checked against the shown list as it
        // stands at click time.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // the list may have changed since this view was bound
                if(position < 0 || position >= contacts.size()){
                    Log.e("KidsContactListAdapter", "onClick: size:"+contacts.size()+", position:"+position);
                    return;
                }

                // The check box is flipped first, and its new state decides whether the contact is
                // added or removed.
                clickHolder.checkBox.setChecked(!clickHolder.checkBox.isChecked());

                ContactItem item = contacts.get(position);
                toggleSelection(item, clickHolder.checkBox.isChecked());
                ((KidsContactListActivity)context).updateTitleCount(selectedItems.size());
            }
        });

        // Hides the keyboard when a row is first touched; returning false lets the click listener
        // still receive the tap.
        holder.itemLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    ((KidsContactListActivity) context).hideKeyboard();
                return false;
            }
        });

        // Right-to-left layouts align the name to the right; the gravity is set only in this case.
        if(holder.nameView.getLayoutDirection()== View.LAYOUT_DIRECTION_RTL){
            holder.nameView.setGravity(Gravity.RIGHT);
        }

        holder.dotLine.setImageResource( tabletLayout ? R.drawable.dot_line_table : R.drawable.dot_line);

        return v;

    }

    /*
    add or remove the contact in the selected list depending on selection.
     */
    private void toggleSelection(ContactItem item, boolean isSelected) {
        // Adds a ContactDbItem when isSelected is true and the id is absent, or removes entries
        // with the id when it is false, then updates the title count.
        if (isSelected) {
            // item is added
            boolean isExist = false;
            for (int i = 0; i < selectedItems.size(); i++) {
                ContactDbItem item1 = selectedItems.get(i);
                if (item.getId() == item1.getId()) {
                    isExist = true;
                    Log.d("KidsContactListAdapter", "item:" + item.getId() + " is exist.");
                    // An id that is already selected returns here, skipping the title update at
                    // the end; onClick still updates the count.
                    return;
                }
            }

            if (!isExist) {
                ContactDbItem newItem = new ContactDbItem(
                        item.getId(),
                        item.getName(),
                        item.getPhoto(),
                        item.getLookupKey(),
                        item.getPhotoId());
                selectedItems.add(newItem);
                Log.d("KidsContactListAdapter", "selectItem(" + selectedItems.size() + "): add "+item.getId());
            }

        } else {
            // item is removed
            for (int i = 0; i < selectedItems.size(); i++) {
                ContactDbItem item1 = selectedItems.get(i);
                if (item.getId() == item1.getId()) {
                    selectedItems.remove(i);
                    Log.d("KidsContactListAdapter", "selectItem(" + selectedItems.size() + "): remove "+item1.getId());
                }
            }
        }

        ((KidsContactListActivity)context).updateTitleCount(selectedItems.size());
    }

    /*
    save the selected items to database.
     */
    public void saveSelection(){
        // set photo for selected contacts
        for (int i = 0; i < selectedItems.size(); i++) {
            // Each selected contact gets an icon before storage: its photo passed through
            // composeContactIcon, or a default avatar when no photo bitmap is found.
            ContactDbItem item = selectedItems.get(i);

            Bitmap avatarBM = ContactPhotoUtils.getPhotoBitmap(context,item.getItemPhotoId(), item.getId());

            Bitmap icon = null;
            if (avatarBM != null) {
                icon = avatarLoader.composeContactIcon(avatarBM);
            } else {
                // The default avatar is made from the lookup key, or from the name when the key is
                // empty.
                String name = item.getLookupKey();
                if (TextUtils.isEmpty(name)) {
                    name = item.getName();
                }
                icon = avatarLoader.createDefaultAvatar(name);
            }

            item.setIcon(icon);
        }


        // Writes the whole selection as the stored contact set.
        dbManager.replaceContacts(selectedItems);
    }

    /*
    @param content
    the text to show
    @param query
    the string user typed in the search box; its first match in the content
    gets the highlight style

    @return
    the spanned string builder
     */
    private SpannableStringBuilder highlightMatch(String content, String query) {

        // The query is expected in lower case and is found in the lowercased content, and the span
        // is placed on the original text at the same offsets. Example: content "Anna Lee" with
        // query "lee" gives start 5 and end 8.
        int start = content.toLowerCase().indexOf(query);

        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        if (start >= 0) {
            int end = start + query.length();
            // With SPAN_EXCLUSIVE_INCLUSIVE, text added at the end of the span widens it, while
            // text added at the start does not.
            builder.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return builder;
    }

    private void loadPhoto(final ImageView photo, final ContactItem contact) {

        // doInBackground does nothing, so the photo is read and set in onPostExecute, which runs
        // on the main thread once the task passes through the thread pool.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ContactPhotoUtils.loadPhoto(context, contact);
                photo.setImageBitmap(contact.getPhoto());
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change whenever a filter changes the shown
        // list.
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created once with the list shown at that moment, and every later search filters that
        // same list rather than the previous result.
        if (filter == null) {
            filter = new ContactFilter(contacts);
        }
        return filter;
    }

    public long[] getSelectedIds(){

        // Copies the selected ids in selection order for saving and restoring.
        long[] selectIds = new long[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++) {
            selectIds[i] = selectedItems.get(i).getId();
        }

        return selectIds;
    }

    /**
     * Rebuilds the selection from ids that match contacts in the shown list, so ids not in a
     * filtered list are dropped. Example: ids 4 and 9 against shown ids 4 and 5 select only 4. A
     * null array or null list leaves the selection as it is.
     */
    public synchronized void setSelectedIds(long[] selectArray) {

        if(selectArray == null){
            Log.d("KidsContactListAdapter", "setSelectList: array is null. return.");
            return;
        }

        if(contacts == null){
            Log.d("KidsContactListAdapter", "setSelectList: mContactList is null. return.");
            return;
        }

        selectedItems.clear();

        for(int i=0; i<selectArray.length; i++){

            for(int j=0;j<contacts.size();j++){

                ContactItem contact = contacts.get(j);
                if(selectArray[i] == contact.getId()){
                    ContactDbItem newItem = new ContactDbItem(
                            contact.getId(),
                            contact.getName(),
                            contact.getPhoto(),
                            contact.getLookupKey(),
                            contact.getPhotoId());
                    selectedItems.add(newItem);
                }

            }
        }

    }

    /**
     * Keeps the last lowercased, trimmed query, which getView reads for highlighting, and the
     * source list it filters.
     */
    private class ContactFilter extends Filter {

        private String query;

        private List<ContactItem> items;

        public ContactFilter(List<ContactItem> items) {
            this.items = items;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // A null constraint clears the query, so getView stops highlighting.
            query = constraint == null ? null : constraint.toString().toLowerCase().trim();
            FilterResults results = new FilterResults();
            // A constraint made only of spaces is non-empty but becomes an empty query, which
            // every name contains, so all contacts match.
            if (constraint != null && constraint.length() != 0) {

                List<ContactItem> filterList = new ArrayList<ContactItem>();

                for (ContactItem contact : items) {

                    String name = contact.getName() == null ? "" : contact.getName().toLowerCase();
                    List<String> tags = contact.getTags();

                    if (name.contains(query)) {
                        filterList.add(contact);
                        continue;
                    }

                    // Tags are compared with the raw query and were stored without spaces, dashes
                    // or parentheses, so a query such as "555-12" never matches a tag.
                    for (String tag : tags) {
                        if (tag.contains(query)) {
                            filterList.add(contact);
                            break;
                        }
                    }
                }

                results.values = filterList;
                results.count = filterList.size();

            } else {
                // An empty or null constraint shows the whole source list again.
                results.values = items;
                results.count = items.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replaces the shown list, redraws, and tells the activity whether the result is
            // empty.
            contacts = (List<ContactItem>) results.values;

            notifyDataSetChanged();

            ((KidsContactListActivity)context).setEmptyState(isEmpty());
        }


    }

    /**
     * The first row always shows its header. Example: sort keys "A", "a", "B" show headers on rows
     * 0 and 2 only.
     */
    private boolean isFirstInSection(int position, String name) {
        if (position == 0) {
            return true;
        }

        String previousName = ((ContactItem)getItem(position - 1)).sortKey;
        return !name.equalsIgnoreCase(previousName);
    }
}
