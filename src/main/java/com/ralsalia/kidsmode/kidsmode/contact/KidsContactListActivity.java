/*
 * Screen that lists the device's contacts with a search filter and a per-contact selection,
 * loading the list off the UI thread through a presenter and binding it into
 * KidsContactListAdapter. onCreate builds the views and starts loading once contact and phone
 * permissions are held. ContactLoadTask fetches the list in the background, builds the adapter and
 * posts message 274, which marks loading complete. A selection saved in instance state is
 * reapplied by message 275, which retries every 200 ms until loading has finished. The back button
 * and back key save the adapter's selection, but only after loading, because the adapter exists
 * only from then on.
 */
package com.ralsalia.kidsmode.kidsmode.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.common.PermissionUtils;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

/**
 * class KidsContactListActivity
 */
public class KidsContactListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ContactListContract.ContactListView {

    private final String tag = "KidsContactListActivity";

    View searchBar;
    TextView emptyView;

    ImageView backButton;
    ImageButton searchButton;
    ImageView clearButton;
    EditText searchBox;
    TextView searchHint;
    TextView titleView;

    ListView contactList = null;
    KidsContactListAdapter adapter;

    /**
     * True while the search box is open. It decides whether the search button opens the search or
     * clears it, and whether Back closes the search or leaves the screen.
     */
    boolean searching = false;
    /**
     * The same list instance is handed to each adapter; bindContacts clears and refills it.
     */
    ArrayList<ContactItem> contacts = new ArrayList<>();

    /**
     * False from the start of a load until message 274 is handled. It guards saveSelection and the
     * reapplying of a restored selection.
     */
    private boolean loaded = false;
    /**
     * Selection restored from saved instance state. When it is non-null, onResume posts 275 to
     * apply it to the adapter.
     */
    private long[] selectedIds = null;

    private ContactListContract.ContactLoader presenter;

    /**
     * Created during field initialisation on the main thread, so its messages run on the main
     * Looper alongside the UI.
     */
    private ContactLoadHandler loadHandler = new ContactLoadHandler();
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The adapter is null until contacts have been bound, so typing before then filters
            // nothing.
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }
    };

    // Photos are loaded lazily while the list is flinging; once scrolling
    // stops the flag is cleared and the list is refreshed
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    adapter.lazyPhotos = false;
                    break;
                case SCROLL_STATE_IDLE:
                    adapter.lazyPhotos = false;
                    adapter.notifyDataSetChanged();
                    // Visibility is recomputed because a filter can leave the adapter empty.
                    setEmptyState(adapter.isEmpty());
                    break;
                case SCROLL_STATE_FLING:
                    adapter.lazyPhotos = true;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    };

    @Override
    public void setPresenter(Object presenter) {
        // Any object that is not a ContactLoader throws ClassCastException here, and null throws
        // NullPointerException in bindPresenter.
        bindPresenter((ContactListContract.ContactLoader) presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));

        initViews();
        // The title shows zero until message 275 applies a restored selection.
        updateTitleCount(0);

        if (KidsModeUtils.isRtl(getResources())) {
            // Mirrors the back arrow for right-to-left layouts.
            backButton.setRotation(180);
        }

        searchBox.addTextChangedListener(searchWatcher);
        contactList.setOnItemClickListener(this);
        contactList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });

        // The instance is not stored here. presenter is filled only through setPresenter or
        // bindPresenter, and ContactLoadTask dereferences it when it runs.
        new ContactListPresenter(this, this);

        // Without contact and phone permissions they are requested, and loading waits for
        // onRequestPermissionsResult.
        if (PermissionUtils.hasContactAndPhonePermissions(this)) {
            loadContacts();
        } else {
            PermissionUtils.requestContactAndPhonePermissions(this);
        }

    }

    private void initViews() {
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        View itemView = LayoutInflater.from(this).inflate(R.layout.kids_contact, null);
        container.addView(itemView);

        searchBar = findViewById(R.id.layoutSearchBar);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        searchBox = (EditText) findViewById(R.id.etSearchBox);
        searchHint = (TextView) findViewById(R.id.search_hint);
        titleView = (TextView) findViewById(R.id.title);

        backButton = (ImageView) findViewById(R.id.left_corner_btn);
        clearButton = (ImageView) findViewById(R.id.right_corner_btn);
        clearButton.setVisibility(View.INVISIBLE);

        contactList = (ListView) findViewById(R.id.lvFavouritelistview);
        searchButton = (ImageButton) findViewById(R.id.etSearchBtn);

        titleView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchBar.setOnClickListener(this);
    }

    public void updateTitleCount(int count) {
        titleView.setText(String.format(getString(R.string.kids_contact_title), count));
    }

    public void bindPresenter(ContactListContract.ContactLoader p) {
        if (p == null)
            throw new NullPointerException();
        presenter = p;
    }

    public void hideKeyboard() {
        if (searchBox != null && searchBox.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            }
        }
    }

    public void setEmptyState(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        contactList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutSearchBar:
                // Tapping the bar while search is already open does nothing.
                if (!searching) {
                    openSearch();
                }
                break;
            case R.id.etSearchBtn:
                if (!searching) {
                    openSearch();
                } else {
                    // Clearing the text makes the watcher filter with an empty query. Search stays
                    // open.
                    searchBox.setText("");
                }
                break;
            case R.id.left_corner_btn:
                Log.d(tag, "onClick: ivBackView");
                if (loaded) {
                    // adapter is null until contacts are bound, so the selection is saved only
                    // once loading has finished.
                    adapter.saveSelection();
                }
                finish();
                break;
            default:
                Log.d(tag, "onClick: unknown:" + v.getId());
                break;
        }
    }

    private void openSearch() {
        searchBox.setVisibility(View.VISIBLE);
        searchHint.setVisibility(View.GONE);

        searchBox.setFocusable(true);
        searchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling shows the keyboard when it is hidden, after focus has moved to the box.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        searchButton.setImageResource(R.drawable.ic_delete_blue);
        searching = true;
    }

    private void closeSearch() {
        searchBox.setVisibility(View.GONE);
        searchHint.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
        searchButton.setImageResource(R.drawable.ic_search);
        searching = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int actionPos, long id) {
        Log.d(tag, "onClick: position:" + actionPos + ", id:" + id);
    }

    @Override
    public void onBackPressed() {
        if (searching) {
            searchBox.setText(""); // clear the search query and show all
            if (adapter != null){
                // Invalidating forces the list to rebuild its rows after the query has been
                // cleared.
                adapter.notifyDataSetInvalidated();
            }
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so a restored selection is already in
        // selectedIds here.
        if (selectedIds != null) {
            Message msg = loadHandler.obtainMessage(275);
            loadHandler.sendMessage(msg);
        }
    }

    private void loadContacts() {
        loaded = false;
        // The pool executor runs this task in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        new ContactLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void refresh() {
        // Only checks the permissions and logs; when both are held it does nothing further.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS) ||
                !PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            Log.w(getClass().getSimpleName(), "Can't read contact table, don't has permission!");
            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending 275 messages ends the 200 ms retry loop once the activity is gone.
        loadHandler.removeMessages(275);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission finishes the activity without loading, so the stored selection
        // is not purged against an unreadable contact list.
        for (int i = 0; i < grantResults.length; i++) {
            // An empty grantResults array, as from a cancelled request, skips the loop and still
            // loads.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            finish();
            return;
        }

        loadContacts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing this stops a later onResume from reapplying an older restored selection. The
        // state saved instead is the adapter's current selection, and nothing is saved before the
        // adapter exists.
        selectedIds = null;
        if (adapter != null) {
            outState.putLongArray("KEY_SELECTED_LIST", adapter.getSelectedIds());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Returns null when no selection was saved, so onResume then posts nothing.
        selectedIds = savedInstanceState.getLongArray("KEY_SELECTED_LIST");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && loaded) {
            // The back key saves the selection before the default handling, which then reaches
            // onBackPressed.
            EventLogger.logEvent("kl_app_apps");
            adapter.saveSelection();
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ContactLoadHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 274:
                    // Clears any lazy-photo mode left from construction, redraws the rows, shows
                    // the empty view when there are no contacts, and only then marks loading
                    // complete.
                    adapter.lazyPhotos = false;
                    adapter.notifyDataSetChanged();
                    setEmptyState(adapter.isEmpty());
                    loaded = true;
                    break;
                case 275:
                    if (loaded) {
                        if (selectedIds != null) {
                            adapter.setSelectedIds(selectedIds);
                            adapter.notifyDataSetChanged();
                            // The title count comes from the restored selection's length, for
                            // example 3 saved ids give a title count of 3.
                            updateTitleCount(selectedIds.length);
                        }
                    }else {
                        // contacts not loaded yet, try again shortly
                        Message msgDelay = loadHandler.obtainMessage(275);
                        // This keeps retrying as long as loaded is false, for example while a
                        // permission request is still pending.
                        loadHandler.sendMessageDelayed(msgDelay, 200);
                    }
                    break;
            }
        }
    }

    private class ContactLoadTask extends AsyncTask<Void, Void,
            ArrayList<ContactItem>>{
        @Override
        protected ArrayList<ContactItem> doInBackground(Void... params) {
            // Runs on a pool thread, so load must not touch views.
            return load(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> result) {
            // Runs on the main thread, where binding to the ListView is allowed.
            bindContacts(result);
        }

        protected ArrayList<ContactItem> load(Void... params){
            return presenter.load(KidsContactListActivity.this);
        }
        protected void bindContacts(ArrayList<ContactItem> contactItems){
            contacts.clear();
            contacts.addAll(contactItems);
            // A fresh adapter is built on every load, so any selection held by the previous
            // adapter is replaced.
            adapter = new KidsContactListAdapter(KidsContactListActivity.this, contacts, presenter);
            contactList.setAdapter(adapter);
            contactList.setOnScrollListener(scrollListener);
            contactList.setClipToPadding(false);
            // Loading is marked complete through the handler, so the 274 work runs after this
            // method has returned.
            loadHandler.sendEmptyMessage(274);
        }
    }
}
