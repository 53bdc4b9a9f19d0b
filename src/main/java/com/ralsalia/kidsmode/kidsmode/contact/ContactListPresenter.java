/*
 * Builds a list of the device's contacts from the contacts provider and deletes stored selections
 * whose contact is no longer present. load reads every data row sorted by primary sort key and
 * folds rows with the same contact id into one ContactItem. Each phone number is stripped of
 * spaces, dashes and parentheses before it is kept on the item. Only after a query that raised no
 * exception does load call removeStaleSelections, which checks the repository's saved contacts
 * against the loaded ids. The constructor registers the presenter on its view, and load uses that
 * view to ask for a refresh when reading contacts is not permitted.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.ContactPhotoUtils;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;

import java.util.ArrayList;
import java.util.List;

public class ContactListPresenter implements ContactListContract.ContactLoader {

    private final String tag = "ContactListPresenter";
    /**
     * Columns read by load. They are queried through the Data URI, so each cursor row is one data
     * row of a contact, and a contact with several numbers or other data appears on several rows.
     */
    public static final String[] PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.PHOTO_FILE_ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Contacts.Data.MIMETYPE,
            ContactsContract.RawContacts.ACCOUNT_TYPE};

    private ContactListContract.ContactListView view;
    private Context context;

    public ContactListPresenter(Context context, ContactListContract.ContactListView view) {

        this.view = view; 
        this.view.setPresenter(this);
        this.context = context;
    }

    /**
     * The context argument is used for the query and the fallback name, while
     * removeStaleSelections uses the context given to the constructor.
     */
    @Override
    public ArrayList<ContactItem> load(Context context) {

        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContactItem> contactList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // No selection is given, so data rows of every mime type come back; sorting by
            // SORT_KEY_PRIMARY means items enter contactList in that order.
            cursor = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    PROJECTION, null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    long cid = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                    String number = null;

                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                    // number stays null unless the row is a phone row; rows of other mime types
                    // still create or match the contact.
                    if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                    }

                    // findContact scans the whole list for each row, so the work grows with the
                    // square of the number of contacts.
                    ContactItem contact = findContact(contactList, cid);

                    if (contact == null) {

                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // A null or empty display name is replaced by the nocontact string, so
                        // items built here never carry an empty name.
                        if(TextUtils.isEmpty(name)){
                            name = context.getResources().getString(R.string.nocontact);
                        }

                        String sortKey = KidsModeUtils.formatSortKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY)));
                        long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        String photoFileId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_FILE_ID));
                        // A row of a skipped account type is dropped before any item exists, so
                        // the next row with the same contact id is tested again and may still
                        // create the item if its account type is not skipped.
                        String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                        // skip contacts of excluded account types
                        if (ContactPhotoUtils.isSkippedAccountType(accountType))
                            continue;

                        // When the first accepted row is not a phone row, null reaches
                        // stripPhoneFormat and null is passed as the number; photoId is stored as
                        // text.
                        contact = new ContactItem(
                                cid, name, sortKey, null, null, lookupKey,"" + photoId, photoFileId,accountType,stripPhoneFormat(number));

                        Log.d(tag, "getPhoneContacts: add to list: " + name);
                        contactList.add(contact);
                    } else {
                        // Later rows of a known contact only add phone numbers as tags; other data
                        // rows for it are ignored here.
                        if (number != null) {
                            String strippedNumber = stripPhoneFormat(number);
                            contact.addTag(strippedNumber);
                        }
                    }

                } //end of while
            }

        }catch(IllegalArgumentException exception){
            // A bad column or argument ends the load with the contacts gathered so far, and stored
            // selections are not pruned.
            exception.printStackTrace();
            return contactList;
        }catch(SecurityException exception){
            // Without permission to read contacts, the view is asked to refresh and the list
            // gathered so far is returned, with the stored selection left as it is.
            view.refresh();
            return contactList;
        }finally{
            // Runs on every path, including both early returns, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        /*
        * clean up the invalid contacts in db.
        */
        removeStaleSelections(contactList);
        
        Log.d(tag, "getPhoneContacts: size:" + contactList.size());
        return contactList;
    }

    /**
     * Returns the first item with the given id, or null when the list is null or holds no such id.
     */
    private ContactItem findContact(List<ContactItem> list, long cid) {

        if (list == null)
            return null;

        for (ContactItem contact : list) {
            if (contact.getId() == cid)
                return contact;
        }

        return null;
    }

    /**
     * Deletes stored selections whose contact id is not in the loaded list. It runs only after a
     * query that did not fail.
     */
    private void removeStaleSelections(ArrayList<ContactItem> contacts) {
        // A new repository is made on each call; its saved contacts are read fresh rather than
        // cached.
        KidsModeRepository dbManager = new KidsModeRepository(context);
        ArrayList<ContactDbItem> select = dbManager.getContacts();

        if (contacts == null || select == null)
            return;

        // For each stored id, a linear scan of the loaded list looks for a match. Example: stored
        // ids 3 and 7 with loaded ids 3 and 5 remove only 7.
        for (int i = 0; i < select.size(); i++) {
            Long selected = select.get(i).getId();

            boolean noSelected = true;

            for (int j = 0; j < contacts.size(); j++) {
                long id = contacts.get(j).getId();

                if (id == selected) {
                    noSelected = false;
                    break;
                }
            }

            if (noSelected) {// selected contact no longer exists on the phone
                Log.d(tag, "delInvalidSelectedContact: remove " + selected);
                dbManager.removeContact(selected);
            }

        }

    }

    /**
     * Removes only spaces, dashes and parentheses and keeps every other character. Example: "(555)
     * 123-4567" becomes "5551234567", and "+1 555" becomes "+1555". Null gives null, and an empty
     * string gives an empty string.
     */
    public static String stripPhoneFormat(String number) {

        if (number == null) {
            return null;
        }
        int len = number.length();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            if (' ' != c && '-' != c && '(' != c && ')' != c) {
                builder.append(c);
            }
        }

        return builder.toString();
    }

}
