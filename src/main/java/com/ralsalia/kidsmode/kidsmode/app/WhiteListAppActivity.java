/*
 * Screen where a parent picks which launcher apps the white list holds. onCreate builds the
 * presenter, which attaches itself back through setPresenter, and then starts a background task
 * that has the presenter fill appItems. Back on the main thread, the task wraps that list in an
 * adapter, and only after that is dataLoaded set. Leaving through the back button or the back key
 * persists the adapter's selection and sends a local UPDATE_APP broadcast, but only once loading
 * has finished. A selection saved with the instance state is reapplied after the list loads, by a
 * handler that polls every 200 ms.
 */
package com.ralsalia.kidsmode.kidsmode.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

public class WhiteListAppActivity extends Activity implements View.OnClickListener,
        WhiteListAppContract.View{

    /**
     * Set from the presenter's constructor through setPresenter. LoadAppsTask calls it off the
     * main thread, so it must be set before the task starts.
     */
    private WhiteListAppContract.Presenter presenter;
    TextView titleView;
    TextView emptyView;
    ImageView leftCornerButton;
    ImageView rightCornerButton;

    /**
     * Shared with the presenter, which clears and refills this same list in loadApps, and with the
     * adapter, which displays it.
     */
    ArrayList<AppItem> appItems = null;
    ListView listView = null;
    WhiteListAppAdapter adapter;
    /**
     * Selection restored from saved state. It is non-null only between a restore and the next
     * save, and RefreshHandler reapplies it to the adapter.
     */
    ArrayList<WhiteListAppItem> selectedItems = null;

    /**
     * Becomes true only after the adapter exists; it guards every adapter access in the back
     * handlers and in the refresh handler.
     */
    private boolean dataLoaded = false;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    private RefreshHandler handler = new RefreshHandler();


    @Override
    public void setPresenter(Object presenter) {
        // The cast fails if anything other than a WhiteListAppContract.Presenter is passed in.
        attachPresenter((WhiteListAppContract.Presenter) presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));

        // The constructor calls setPresenter on this activity, so presenter is non-null from here
        // on; this must come before the task started at the end of this method.
        new WhiteListAppPresenter(this, this);

        ViewGroup rootView = findViewById(R.id.container);
        rootView.addView(LayoutInflater.from(this).inflate(R.layout.white_list, null));

        emptyView = (TextView) findViewById(R.id.tv_empty);
        titleView = (TextView) findViewById(R.id.title);
        // Shows zero until the adapter constructor replaces it with the size of the stored white
        // list.
        setTitleCount(0);
        leftCornerButton = (ImageView) findViewById(R.id.left_corner_btn);
        rightCornerButton = (ImageView) findViewById(R.id.right_corner_btn);
        rightCornerButton.setVisibility(View.INVISIBLE);
        leftCornerButton.setOnClickListener(this);
        // Must exist before the task runs, because loadApps does nothing when getAppItems returns
        // null.
        appItems = new ArrayList();

        if (KidsModeUtils.isRtl(getResources())) {
            // Mirrors the back icon for right-to-left layouts.
            leftCornerButton.setRotation(180);
        }

        listView = findViewById(R.id.lvFavouritelistview);

        // Uses the thread-pool executor, so the load is not queued behind other serially run
        // AsyncTasks.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so a recreated activity arrives here with
        // the restored list and queues its reapplication.
        if (selectedItems != null) {
            Message msg = handler.obtainMessage(RefreshHandler.MSG_UPDATE_UI);
            handler.sendMessage(msg);
        }
    }

    public void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_corner_btn) {
            Log.d("WhiteListAppActivity", "onClick: ivBackView");
            // Until loading finishes, adapter is still null, so nothing is saved or broadcast and
            // the stored white list is left unchanged.
            if (dataLoaded) {
                EventLogger.logEvent("kl_app_apps");
                adapter.saveSelection();
                sendUpdateBroadcast();
            }
            // The result is RESULT_CANCELED whether or not a selection was saved.
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else {
            Log.d("WhiteListAppActivity", "onClick: unknown:" + v.getId());
        }
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void setTitleCount(int count) {
        // R.string.white_list_title is used as a format pattern, with the count as its only
        // argument.
        titleView.setText(String.format(getString(R.string.white_list_title), count));
    }

    @Override
    public ArrayList<AppItem> getAppItems() {
        return appItems;
    }

    public void attachPresenter(WhiteListAppContract.Presenter presenter) {
        this.presenter = presenter;
    }

    private void sendUpdateBroadcast() {
        // Sent only within this process through LocalBroadcastManager, so only receivers
        // registered with it in this app see the change.
        Intent intent = new Intent("com.ralsalia.kidsmode.UPDATE_APP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared so that a later onResume without recreation does not reapply an older restored
        // selection; a restored one the unloaded list has not taken yet is saved again.
        if (adapter != null) {
            selectedItems = null;
            outState.putParcelableArrayList("KEY_SELECTED_LIST", adapter.getSelectedItems());
        } else {
            // With no adapter yet, the restored list (possibly null) is carried forward unchanged.
            outState.putParcelableArrayList("KEY_SELECTED_LIST", selectedItems);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        selectedItems = savedInstanceState.getParcelableArrayList("KEY_SELECTED_LIST");
    }

    private class RefreshHandler extends Handler {
        public static final int MSG_UPDATE_UI = 1002;

        private RefreshHandler() {
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_UPDATE_UI) {
                if (dataLoaded) {
                    if (selectedItems != null) {
                        // Replaces the adapter's selection wholesale with the restored list; it is
                        // not merged with the stored white list that the adapter constructor read.
                        adapter.setSelectedItems(selectedItems);
                        adapter.notifyDataSetChanged();
                        setTitleCount(selectedItems.size());
                    }
                } else {
                    // Retry until the app list has been loaded
                    Message msgDelay = handler.obtainMessage(MSG_UPDATE_UI);
                    // Polling stops only once dataLoaded turns true.
                    handler.sendMessageDelayed(msgDelay, 200);
                }

            }
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
            dataLoaded = false;
        }

        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and fills appItems in place. It also prunes stored entries,
            // so the adapter built afterwards reads the pruned white list.
            presenter.loadApps();
            return null;
        }

        protected void onPostExecute(Void result) {
            // Runs on the main thread, where the ListView may be touched; result is always null.
            bindAdapter(result);
        }

        protected void bindAdapter(Void result) {
            adapter = new WhiteListAppAdapter(WhiteListAppActivity.this, appItems, presenter);
            listView.setAdapter(adapter);
            setEmptyVisible(adapter.isEmpty());
            // Set last, so the handlers only ever see a fully bound adapter.
            dataLoaded = true;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves and broadcasts only for the back key after loading; every key event then goes on
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && dataLoaded) {
            EventLogger.logEvent("kl_app_apps");
            adapter.saveSelection();
            sendUpdateBroadcast();
        }
        return super.onKeyDown(keyCode, event);
    }

}
