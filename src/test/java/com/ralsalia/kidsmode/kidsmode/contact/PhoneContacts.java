/*
 * Fakes the phone's contacts provider and drives the app's screens the way a user would. install
 * registers the provider under the contacts authority, backed by an in-memory SQLite table. add
 * and delete(long) change that table, and query serves it back only once READ_CONTACTS has been
 * granted, so a test must call grantRequested before a screen can load contacts. The static
 * helpers share the application shadow's record of started activities. Each of them idles the main
 * looper after acting, so posted work has finished before the test asserts.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsalia.kidsmode.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the phone's contacts. Robolectric has no contacts provider, so this one answers the
 * app's queries on the contacts authority from an in-memory table of data rows (one per name,
 * number or photo, each carrying its contact's columns): the data list, filtered and sorted, and
 * a contact's photo. It also holds the user's steps that the contacts and dialer tests share.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Opened in onCreate and closed in shutdown. SQLiteDatabase.create(null) makes it in-memory,
     * so every provider instance starts with no rows.
     */
    private SQLiteDatabase db;
    /**
     * Post-incremented by add, so the first contact gets 1. Ids are not reused within one
     * instance, even after delete.
     */
    private long nextContactId = 1;

    /**
     * The app as its first-run setup leaves it (TestApp.finishSetup), on a phone with no contacts
     * yet.
     */
    public static PhoneContacts install() {
        // finishSetup runs on the context that TestApp.reset returns. The provider is then
        // registered under ContactsContract.AUTHORITY, so the app's resolver queries on that
        // authority reach query below.
        TestApp.finishSetup(TestApp.reset());
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // The in-memory database loses all rows when shutdown closes it.
        db = SQLiteDatabase.create(null);
        // One table holds name, photo and number rows, told apart by mimetype, and the columns
        // carry ContactsContract's names so the app's projections and selections resolve. Because
        // sort_key is NOCASE, an ORDER BY on it puts "ben" between "Anna" and "Carl". data15 holds
        // the photo bytes.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " sort_key TEXT COLLATE NOCASE, photo_id INTEGER, lookup TEXT, photo_file_id TEXT, data1 TEXT,"
                + " mimetype TEXT, account_type TEXT, data15 BLOB)");
        return true;
    }

    /**
     * Adds a contact with its name row, an optional photo and its numbers; returns its id.
     */
    public long add(String name, boolean withPhoto, String... numbers) {
        long id = nextContactId++;
        // The name row is always written, so add("Ben", false) leaves a contact with one row and
        // no number.
        row(id, name, StructuredName.CONTENT_ITEM_TYPE, name, null);
        if (withPhoto) {
            // A 96x96 solid blue bitmap stored as PNG. PNG is lossless, so the quality value 100
            // has no effect.
            Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            // row returns the new row id, which becomes the contact's photo_id.
            long photoId = row(id, name, Photo.CONTENT_ITEM_TYPE, null, png.toByteArray());
            ContentValues values = new ContentValues();
            values.put("photo_id", photoId);
            // The update reaches only the rows already written, which are the name and photo rows.
            // Number rows inserted below keep the photo_id 0 that row sets.
            db.update("data", values, "contact_id=?", new String[]{"" + id});
        }
        // With no numbers passed, the contact has no Phone rows. The dialer test uses that for its
        // no-number case.
        for (String number : numbers) {
            row(id, name, Phone.CONTENT_ITEM_TYPE, number, null);
        }
        return id;
    }

    /**
     * Every row repeats the contact's id, name, sort key and lookup key, so a query on any
     * mimetype can read them. For contact 3 the lookup is "lookup-3". Returns the insert's row id,
     * which is -1 if SQLite rejects the row.
     */
    private long row(long contactId, String name, String mimetype, String data1, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("display_name", name);
        values.put("sort_key", name);
        values.put("photo_id", 0);
        values.put("lookup", "lookup-" + contactId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        values.put("account_type", "com.google");
        values.put("data15", photo);
        return db.insert("data", null, values);
    }

    /**
     * Removes every row of that contact and does nothing for an unknown id. This is the test's own
     * hook; the provider's delete(Uri, …) below throws.
     */
    public void delete(long contactId) {
        db.delete("data", "contact_id=?", new String[]{"" + contactId});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Checked before any URI matching, so a screen whose permission has not been answered gets
        // a SecurityException instead of rows.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_CONTACTS not granted");
        }
        if (uri.getPathSegments().size() == 3 && uri.getLastPathSegment().equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return db.query("data", projection, "contact_id=? AND mimetype=?",
                    new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null);
        }
        // Uri.equals needs an exact match, so the data URI with an extra path or query parameters
        // is also rejected.
        if (!uri.equals(ContactsContract.Data.CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The caller's selection, arguments and sort go straight to SQLite, so they can only name
        // this table's columns.
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        // The tests call this in @After, and any query made after it fails on the closed database.
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The app only reads contacts. The tests change them through add and delete(long), so insert,
     * delete and update through the resolver throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the screen the app started last, as the system would, and shows it.
     */
    public static Activity next() {
        return start().get();
    }

    /**
     * Takes the newest started intent and then clears the queue, so the next call sees only
     * activities started after this one. The intent must name an explicit component, whose class
     * is loaded by name. If nothing was started, the intent is null and the call throws. setup()
     * runs the activity up to resumed and visible, and the idle lets its posted work run.
     */
    public static ActivityController<? extends Activity> start() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup();
            ShadowLooper.idleMainLooper();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the PIN's digits on the gate's number pad.
     */
    /**
     * Clicks the first shown view with this text, or the nearest clickable view around it.
     */
    public static void click(Activity activity, String text) {
        // Searching from the decor view covers the whole window, including views outside the
        // content view.
        click(activity.getWindow().getDecorView(), text);
    }

    /**
     * The text must be on screen, and some view at or above it must be clickable. The loop climbs
     * from the matched text to its nearest clickable ancestor, such as a list row around its
     * label.
     */
    public static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search with children in index order. The first match is returned. A view that is
     * INVISIBLE or GONE hides its whole subtree. The match compares the full text exactly and is
     * case-sensitive.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Answers the screen's last permission request as the user granting it. As on a device, a
     * permission the manifest does not declare is denied.
     */
    public static void grantRequested(Activity activity) {
        // There must have been a request. If there is none, the field read below throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // PERMISSION_GRANTED is 0, so the zero-filled array already says granted and only the
        // denied entries are written.
        int[] results = new int[asked.length];
        try {
            // The manifest's uses-permission list, read through GET_PERMISSIONS.
            List<String> declared = Arrays.asList(activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            for (int i = 0; i < asked.length; i++) {
                if (declared.contains(asked[i])) {
                    // The grant goes into the application shadow, so later permission checks pass,
                    // including the one in query above.
                    shadowOf(activity.getApplication()).grantPermissions(asked[i]);
                } else {
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The callback gets the original request code and the permissions in the order they were
        // asked.
        activity.onRequestPermissionsResult(request.requestCode, asked, results);
    }

    public static void pressBack(Activity activity) {
        // Down then up, as with a real key. The activity handles Back on the up event that follows
        // a tracked down event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }
}
