/*
 * Runs the allowed-contacts screen against the phone contacts that PhoneContacts installs. It
 * checks which contacts are shown, ticked, grouped under section letters, filtered by search and
 * saved. Each test adds phone contacts, may save some as already allowed through
 * KidsModeRepository, opens the list, and waits with TestApp.waitFor while the asynchronous load
 * fills the rows. assertRow and photo read a row's section letter, name, tick and photo from its
 * child views. The first test reaches the list from the home screen through the PIN and the
 * settings screen; the others open it directly.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.kidsmode.KidsModeStart;
import com.ralsalia.kidsmode.ScreenFlow;
import com.ralsalia.kidsmode.kidsmode.prevent.BasePasswordActivity;
import com.ralsalia.kidsmode.TestApp;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.tcl.kidsmode.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KidsContactListActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own installed contacts,
     * which tearDown shuts down.
     */
    private final PhoneContacts phone = PhoneContacts.install();
    private final Context context = phone.getContext();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void chooseContactsFromTheSettingsRow() {
        // Only Anna is added with true, and only her row gets a photo below. Bob has two numbers
        // and Ben has none.
        long anna = phone.add("Anna Bell", true, "+1 (555) 123-4567");
        long bob = phone.add("Bob", false, "555 0101", "555 0202");
        long ben = phone.add("Ben", false);
        // Ben starts out allowed, so his row is ticked and the title counts 1.
        new KidsModeRepository(context).replaceContacts(new ArrayList<>(Collections.singletonList(
                new ContactDbItem(ben, "Ben", null, "lookup-" + ben, "0"))));

        Activity home = KidsModeStart.pressHome(context, 0).get(0);
        home.findViewById(R.id.settings).performClick();
        ScreenFlow.typePin((BasePasswordActivity) PhoneContacts.next(), TestApp.PIN);
        Activity settings = PhoneContacts.next();
        // The settings screen's first-visit guides were seen.
        settings.getSharedPreferences("NewbieGuide", 0).edit().putBoolean("KIDS_GUIDE_ADD_APP", true)
                .putBoolean("KIDS_GUIDE_ADD_CONTACT", true).putBoolean("KIDS_GUIDE_SET_TIME", true).commit();
        PhoneContacts.click(settings, "Allowed contacts");
        KidsContactListActivity list = (KidsContactListActivity) PhoneContacts.next();
        PhoneContacts.grantRequested(list);
        TestApp.waitFor(() -> list.adapter != null && list.contactList.getChildCount() == 3);
        assertEquals("Contacts (1)", list.titleView.getText().toString());
        // Bob shows no letter because Ben's row above already starts section B.
        assertRow(list, 0, "A", "Anna Bell", false);
        assertRow(list, 1, "B", "Ben", true);
        assertRow(list, 2, null, "Bob", false);
        TestApp.waitFor(() -> photo(list, 0) != null);
        assertEquals(null, photo(list, 1));

        // Each click toggles a tick: Anna on, Ben off, Bob on, which leaves 2.
        list.contactList.getChildAt(0).findViewById(R.id.favourite_item).performClick();
        list.contactList.getChildAt(1).findViewById(R.id.favourite_item).performClick();
        list.contactList.getChildAt(2).findViewById(R.id.favourite_item).performClick();
        assertEquals("Contacts (2)", list.titleView.getText().toString());

        list.searchBar.performClick();
        // 0202 matches only Bob's second number, and the row shows that number with its space
        // removed.
        list.searchBox.setText("0202");
        TestApp.waitFor(() -> list.contactList.getChildCount() == 1);
        assertRow(list, 0, "B", "Bob", true);
        assertEquals("5550202", ((TextView) list.contactList.getChildAt(0).findViewById(R.id.tv_favrtNumber)).getText().toString());
        list.searchBox.setText("zed");
        TestApp.waitFor(() -> list.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.contactList.getVisibility());

        // The first back only closes the search box. The second finishes the list, which saves the
        // two ticked contacts, each with an icon.
        PhoneContacts.pressBack(list);
        assertEquals(View.GONE, list.searchBox.getVisibility());
        PhoneContacts.pressBack(list);
        assertTrue(list.isFinishing());
        List<ContactDbItem> saved = new KidsModeRepository(context).getContacts();
        assertEquals(2, saved.size());
        for (ContactDbItem item : saved) {
            assertTrue(item.getId() == anna || item.getId() == bob);
            assertTrue(item.getIcon() != null);
        }
    }

    @Test
    public void aRowReboundDuringAFlingShowsNoEarlierPhoto() {
        phone.add("Anna", true);
        phone.add("Ben", false);
        KidsContactListActivity list = openList(2);
        TestApp.waitFor(() -> photo(list, 0) != null);
        // A fling turns photo loading off and hands Anna's row to Ben.
        list.adapter.lazyPhotos = true;
        // Row 0's view is passed as the convertView for position 1, as a reused view would be;
        // with lazy photos on, Ben's row must not keep Anna's photo.
        list.adapter.getView(1, list.contactList.getChildAt(0), list.contactList);
        assertEquals(null, photo(list, 0));
    }

    @Test
    public void sectionLettersComeFromTheSortKeys() {
        phone.add("Bob", false);
        // A name that starts with a digit goes under #, and lower-case ben is grouped under B and
        // sorted ahead of Bob.
        phone.add("42 Pizza", false);
        phone.add("ben", false);
        KidsContactListActivity list = openList(3);
        assertRow(list, 0, "#", "42 Pizza", false);
        assertRow(list, 1, "B", "ben", false);
        assertRow(list, 2, null, "Bob", false);
    }

    @Test
    public void searchMatchesNamesWhateverTheirCaseAndNumbersWithoutTheirFormat() {
        phone.add("Anna Bell", false, "+1 (555) 123-4567");
        phone.add("Ben", false, "555 0101");
        phone.add("Carl", false);
        KidsContactListActivity list = openList(3);
        list.searchBar.performClick();
        // BE matches Anna Bell and Ben whatever their case. 55512 matches Anna's +1 (555) 123-4567
        // once its signs and spaces are ignored. An empty box brings back all three.
        list.searchBox.setText("BE");
        TestApp.waitFor(() -> list.contactList.getChildCount() == 2);
        assertRow(list, 0, "A", "Anna Bell", false);
        assertRow(list, 1, "B", "Ben", false);
        list.searchBox.setText("55512");
        TestApp.waitFor(() -> list.contactList.getChildCount() == 1);
        assertRow(list, 0, "A", "Anna Bell", false);
        list.searchBox.setText("");
        TestApp.waitFor(() -> list.contactList.getChildCount() == 3);
    }

    @Test
    public void deniedPermissionsCloseTheListAndKeepTheSavedContacts() {
        long ben = phone.add("Ben", false, "555 0101");
        KidsModeRepository repository = new KidsModeRepository(context);
        repository.replaceContacts(new ArrayList<>(Collections.singletonList(
                new ContactDbItem(ben, "Ben", null, "lookup-" + ben, "0"))));
        // AsyncTasks run on the calling thread, so each load finishes within the calls below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        KidsContactListActivity list = Robolectric.buildActivity(KidsContactListActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        // All three answers are denials. The list then finishes, and the one saved contact is
        // kept.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertEquals(1, repository.getContacts().size());
        // A load the contacts provider refuses keeps them too.
        new ContactListPresenter(list, list).load(list);
        assertEquals(1, repository.getContacts().size());
    }

    private KidsContactListActivity openList(int rows) {
        // Granting the permissions first lets the list load without a request; the method returns
        // once the list shows the given number of rows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE);
        KidsContactListActivity list = Robolectric.buildActivity(KidsContactListActivity.class).setup().get();
        TestApp.waitFor(() -> list.contactList.getChildCount() == rows);
        return list;
    }

    private static void assertRow(KidsContactListActivity list, int row, String section, String name, boolean checked) {
        View view = list.contactList.getChildAt(row);
        TextView index = view.findViewById(R.id.tv_favrtIndex);
        // A hidden section letter is reported as null, so rows that continue a section compare
        // with null.
        assertEquals(section, index.getVisibility() == View.VISIBLE ? index.getText().toString() : null);
        assertEquals(name, ((TextView) view.findViewById(R.id.tv_favrtName)).getText().toString());
        assertEquals(checked, ((CheckBox) view.findViewById(R.id.checkbox)).isChecked());
    }

    private static Bitmap photo(KidsContactListActivity list, int row) {
        Drawable photo = ((ImageView) list.contactList.getChildAt(row).findViewById(R.id.iv_favrtIcon)).getDrawable();
        // Without a drawable the photo is null; otherwise the drawable is cast to BitmapDrawable
        // to get its bitmap.
        return photo == null ? null : ((BitmapDrawable) photo).getBitmap();
    }
}
