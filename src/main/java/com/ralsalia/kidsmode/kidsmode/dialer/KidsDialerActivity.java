/*
 * Shows the kids dialer screen: a header picture, an emergency call button, an add-contact button
 * and a grid of stored contacts that dial when tapped. Loading, removing and updating contacts
 * each run through an AsyncTask whose background step returns null at once; its onPostExecute
 * calls the presenter and then refreshes both the header and the grid. A shared busy flag is set
 * before each task starts and cleared after its refresh, and grid taps and the remove button do
 * nothing while it is set. A tap looks up live contact info through the presenter, which may offer
 * removal when nothing is found.
 */
package com.ralsalia.kidsmode.kidsmode.dialer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.common.DisplayUtils;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.common.PermissionUtils;
import com.ralsalia.kidsmode.kidsmode.contact.ContactItem;
import com.ralsalia.kidsmode.kidsmode.contact.KidsContactListActivity;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;

import java.util.ArrayList;
import java.util.List;

public class KidsDialerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DialerContract.DialerView {
    private TextView emergencyCallView;
    private ImageView addContactView;
    private KidsDialerGridView gridView;
    KidsDialerAdapter adapter;
    private MessageDialog dialog;

    private Resources resources;
    private View headerView;

    /**
     * Pixel size the header was laid out with in initHeader; updateHeader scales later backgrounds
     * to exactly this box so the header keeps its height when the picture is swapped.
     */
    private int headerWidth = 0, headerHeight = 0;
    /**
     * Set when the add-contact screen is launched, so onResume reloads the list once on return.
     */
    private boolean resumeRefresh = false;
    /**
     * True while a RefreshTask, ContactRemoveTask or ContactUpdateTask is pending; set in
     * onPreExecute and cleared at the end of each refreshList, even when the presenter returns a
     * null list.
     */
    private volatile boolean busy = false;

    /**
     * Set only through setPresenter or bindPresenter; initViews hands this field to the adapter,
     * so it must be bound before initViews runs or the adapter keeps null.
     */
    private DialerContract.DialerPresenter presenter;

    @Override
    public void setPresenter(Object presenter) {
        bindPresenter((DialerContract.DialerPresenter) presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // creates the presenter for this view
        new KidsDialerPresenter(this, this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor( Color.TRANSPARENT);

        resources = getResources();
        // Phones in landscape get a black navigation bar; tablets in any orientation and phones in
        // portrait get the dialer background colour.
        boolean tabletMode = resources.getBoolean(R.bool.is_tablet);
        boolean isLandscapeMode = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (!tabletMode && isLandscapeMode) {
            window.setNavigationBarColor(Color.BLACK);
        } else {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.dialer_bg));
        }
        setContentView(R.layout.kids_dialer);

        initViews();

        // Contacts load here only when storage permission is already held; otherwise the first
        // load waits for onRequestPermissionsResult.
        if (PermissionUtils.hasStoragePermissions(this)) {
            loadContacts();
        }
    }

    private void initViews() {
        headerView = findViewById(R.id.dialer_activity_header);
        initHeader();
        emergencyCallView = (TextView) findViewById(R.id.emergency_call);
        addContactView = (ImageView) findViewById(R.id.add_contact);
        emergencyCallView.setOnClickListener(this);
        addContactView.setOnClickListener(this);

        gridView = (KidsDialerGridView) findViewById(R.id.grid_view);
        // The empty view is optional in the layout; when present, the grid shows it while the
        // adapter has no contacts.
        View emptyView = findViewById(R.id.empty_view);
        if (emptyView != null) {
            gridView.setEmptyView(emptyView);
        }

        adapter = new KidsDialerAdapter(this, presenter);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int itemWidth = resources.getDimensionPixelSize(R.dimen.kids_dialer_item_width);
        int num = resources.getInteger(R.integer.kids_dialer_column_num);
        int paddingLeft = gridView.getPaddingLeft();
        int paddingRight = gridView.getPaddingRight();
        // Spreads the leftover width into num + 1 equal gaps: the two outer gaps are added to the
        // side padding and the inner ones become column spacing. For example, a 1080-pixel screen
        // with no padding and 3 columns of 300 pixels gives (1080 - 900) / 4 = 45 pixels per gap.
        int hSpace = (screenWidth - paddingLeft - paddingRight - num * itemWidth) /(num + 1);
        gridView.setPadding(paddingLeft + hSpace, gridView.getPaddingTop(), paddingRight + hSpace, gridView.getPaddingBottom());
        gridView.setHorizontalSpacing(hSpace);
    }

    private void initHeader() {
        int w = DisplayUtils.getScreenSize(this).x;
        Bitmap bitmap = BitmapUtils.drawableToBitmap(getDrawable(R.drawable.dialer_header_without_animal));
        // Header height follows the picture's aspect ratio at full screen width: a 720x240 picture
        // on a 1080-pixel screen gives a rate of 0.333 and a height of 360 pixels.
        float rate = ((float)bitmap.getHeight()) / ((float) bitmap.getWidth());

        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        lp.height = (int)(w * rate);
        Log.d("KidsDialerActivity", "initBackground: "+ bitmap.getHeight() + ", " + bitmap.getWidth() + ", " + rate + ", " + lp.height);
        // Kept so updateHeader can scale either header picture to the same box.
        headerWidth = w;
        headerHeight = lp.height;

        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
        headerView.setBackground(background);
    }

    private void updateHeader(ArrayList<ContactDbItem> list) {
        Drawable drawable;
        // A null or empty list shows the picture without the animal; any contact switches to the
        // one with it.
        if (list == null || list.isEmpty()) {
            drawable = getDrawable(R.drawable.dialer_header_without_animal);
        } else {
            drawable = getDrawable(R.drawable.dialer_header_with_animal);
        }
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapUtils.drawableToBitmap(drawable), headerWidth, headerHeight);
        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
        headerView.setBackground(background);
    }

    private void loadContacts() {
        new RefreshTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before loading so the reload happens once per return from the add-contact
        // screen.
        if (resumeRefresh) {
            resumeRefresh = false;
            loadContacts();
        }
    }

    public void bindPresenter(DialerContract.DialerPresenter presenter) {
        // Rejects null at once, so a missing presenter fails here rather than at first use.
        if (presenter == null) throw new NullPointerException();
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emergency_call:
                Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                // Popups are closed before leaving, so no dialog or number list stays open behind
                // the next activity.
                dismissPopups();
                startActivity(intent);
                break;
            case R.id.add_contact:
                // Flagged before launching so onResume reloads the list with any contacts added
                // there.
                resumeRefresh = true;
                dismissPopups();
                ConfirmPwdActivity.launchInsideClass(this, KidsContactListActivity.class.getName());
                break;
            default:
                Log.d("KidsDialerActivity", "onClick: unknown:" + v.getId());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        dismissPopups();
        super.onDestroy();
    }

    private void dismissPopups() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (adapter != null) {
            adapter.dismissPopup();
        }
    }

    @Override
    public void checkPermissions() {
        // Both checks only log when a permission is missing; the method neither blocks nor
        // retries.
        if (!PermissionUtils.requestContactPermissions(this)) {
            Log.w(getClass().getSimpleName(), "Can't contact read/write and storage permission, don't has permission!");
        }
        if (!PermissionUtils.hasContactAndPhonePermissions(this)) {
            Log.w(getClass().getSimpleName(), "Can't dialer permission, don't has permission!");
        }
    }

    @Override
    public void showContactRemoveDialog(ContactDbItem contactItem) {
        final ContactDbItem contact = contactItem;
        // Only one removal dialog is kept: an open one is dismissed and the field is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new MessageDialog(this);
        dialog.setTitle(R.string.delete_contact_title);
        dialog.setMessage(R.string.delete_contact_msg);
        dialog.setFirstButtonText(R.string.button_cancel);
        dialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setSecondButtonText(R.string.button_remove);
        dialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While another task is pending, the tap does nothing and the dialog stays open.
                if (busy) {
                    Log.d("KidsDialerActivity", "showContactRemoveDialog onClick: is busy now. return.");
                    return;
                }
                // The task gets the contact captured when the dialog opened, not whatever the list
                // holds when the button is pressed.
                new ContactRemoveTask(contact).execute();
                dialog.dismiss();
            }
        });
        dialog.build();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission finishes the activity, and the loop stops at the first denial; the
        // load below starts in every case. An empty result array counts as all granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                finish();
                break;
            }
        }
        loadContacts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are dropped while a task is pending, since the adapter list is replaced when that
        // task finishes.
        if (busy) {
            Log.d("KidsDialerActivity", "onItemClick: is busy now. return.");
            return;
        }
        ContactDbItem contact = (ContactDbItem) adapter.getItem(position);
        if (contact == null) {
            Log.e("KidsDialerActivity", "onItemClick: item is null. return");
            return;
        }
        // Looks up current contact info by the stored id. If none is found, the presenter offers
        // to remove the contact instead of dialing it.
        ContactItem item = presenter.findContactInfo(contact.getId());
        // no contact info found for this item
        if (item == null) {
            presenter.askToRemoveContact(contact);
            return;
        }

        // Copies the live name, lookup key and photo id onto the stored entry; ContactUpdateTask
        // then saves it and reloads the grid.
        contact.updateInfo(item.getName(), item.getLookupKey(), item.getPhotoId());
        new ContactUpdateTask(contact).execute();

        // Zero numbers shows a toast, exactly one dials directly, and two or more open the number
        // popup.
        List<String> numbers = item.getTags();
        int size = numbers != null ? numbers.size() : 0;
        if (numbers == null || size == 0) {
            Toast.makeText(this, this.getString(R.string.contact_no_num), Toast.LENGTH_LONG).show();
        } else if (size == 1) {
            adapter.dial(numbers.get(0));
        } else {
            adapter.showPhonePopup(numbers);
        }
    }

    /**
     * Reloads the grid without changing any stored contact.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void items) {
            refreshList(items);
        }

        /**
         * A null list leaves the header and grid unchanged but still clears busy.
         */
        protected void refreshList(Void items) {
            ArrayList<ContactDbItem> list;
            list = presenter.getContacts();
            if (list != null) {
                updateHeader(list);
                adapter.setContacts(list);
            }
            busy = false;
        }
    }

    /**
     * Removes one stored contact and then reloads the grid.
     */
    private class ContactRemoveTask extends AsyncTask<Void, Void, Void> {
        private final ContactDbItem contact;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
        }

        public ContactRemoveTask(ContactDbItem contact) {
            this.contact = contact;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void items) {
            refreshList(items);
        }

        protected void refreshList(Void items) {
            // Removal runs before the reload, so getContacts is read after the change.
            presenter.removeContact(contact);
            ArrayList<ContactDbItem> list;
            list = presenter.getContacts();
            if (list != null) {
                updateHeader(list);
                adapter.setContacts(list);
            }
            busy = false;
        }
    }

    /**
     * Saves the entry whose info onItemClick refreshed, then reloads the grid.
     */
    private class ContactUpdateTask extends AsyncTask<Void, Void, Void> {
        private final ContactDbItem contact;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
        }

        public ContactUpdateTask(ContactDbItem contact) {
            this.contact = contact;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void items) {
            refreshList(items);
        }

        protected void refreshList(Void items) {
            presenter.updateContact(contact);
            ArrayList<ContactDbItem> list;
            list = presenter.getContacts();
            if (list != null) {
                updateHeader(list);
                adapter.setContacts(list);
            }
            busy = false;
        }
    }
}
