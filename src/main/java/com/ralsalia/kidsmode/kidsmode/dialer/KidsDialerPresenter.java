package com.ralsalia.kidsmode.kidsmode.dialer;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.kidsmode.contact.ContactItem;
import com.ralsalia.kidsmode.kidsmode.contact.ContactListPresenter;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;

import java.util.ArrayList;

/**
 * The dialer's presenter. The kids contacts are stored in KidsModeRepository; their current name,
 * photo and numbers are read from the phone's contacts.
 */
public class KidsDialerPresenter implements DialerContract.DialerPresenter {
    private final Context context;
    private final DialerContract.DialerView view;
    private final KidsModeRepository repository;

    public KidsDialerPresenter(Context context, DialerContract.DialerView view) {
        this.context = context;
        this.view = view;
        repository = new KidsModeRepository(context);
        view.setPresenter(this);
        view.checkPermissions();
    }

    @Override
    public ArrayList<ContactDbItem> getContacts() {
        return repository.getContacts();
    }

    /**
     * Builds the item as ContactListPresenter does, with the stripped phone numbers as tags. Null
     * when the phone no longer has the contact.
     */
    @Override
    public ContactItem findContactInfo(long id) {
        ContactItem contact = null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                ContactListPresenter.PROJECTION, ContactsContract.Data.CONTACT_ID + "=?",
                new String[]{String.valueOf(id)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (contact == null) {
                    contact = new ContactItem(id,
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                            KidsModeUtils.formatSortKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY))),
                            null, null,
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)),
                            "" + cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_FILE_ID)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)),
                            null);
                }
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                    contact.addTag(ContactListPresenter.stripPhoneFormat(
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))));
                }
            }
        }
        return contact;
    }

    /**
     * Called for a stored contact that is gone from the phone: the user is offered its removal.
     */
    @Override
    public void askToRemoveContact(ContactDbItem contactItem) {
        view.showContactRemoveDialog(contactItem);
    }

    @Override
    public void removeContact(ContactDbItem contact) {
        repository.removeContact(contact.getId());
    }

    /**
     * Saves the refreshed name, lookup key and photo id of a stored contact.
     */
    @Override
    public void updateContact(ContactDbItem contact) {
        repository.updateContact(contact);
    }
}
