/*
 * Declares the contract between the kids dialer screen and its presenter. The view exposes
 * permission checks and a removal confirmation dialog. The presenter supplies stored contacts,
 * looks up live contact info, and removes or updates stored entries.
 */
package com.ralsalia.kidsmode.kidsmode.dialer;

import com.ralsalia.kidsmode.PresenterView;
import com.ralsalia.kidsmode.kidsmode.contact.ContactItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;

import java.util.ArrayList;

public class DialerContract {

    interface DialerView extends PresenterView<DialerPresenter> {
        void checkPermissions();

        void showContactRemoveDialog(ContactDbItem contactItem);
    }

    interface DialerPresenter {
        ArrayList<ContactDbItem> getContacts();
        /**
         * The activity treats a null result as a contact gone from the phone.
         */
        ContactItem findContactInfo(long id);
        void askToRemoveContact(ContactDbItem contactItem);
        void removeContact(ContactDbItem contact);
        void updateContact(ContactDbItem contact);
    }

}
