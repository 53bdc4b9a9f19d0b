/*
 * Pairs a loader that builds a contact list from a Context with a list view that takes that loader
 * as its presenter and can be told to refresh.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import android.content.Context;

import com.ralsalia.kidsmode.PresenterView;

import java.util.ArrayList;

public class ContactListContract {

    interface ContactLoader {

        ArrayList<ContactItem> load(Context context);
    }

    interface ContactListView extends PresenterView<ContactLoader> {

        public void refresh();
    }
}
