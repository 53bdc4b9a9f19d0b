/*
 * Lets the user pick apps from a list and returns the picks to the caller. presenter is assigned
 * only through setPresenter, and the background task relies on it to load apps, so it must be set
 * before LoadAppsTask runs. After loading, the main thread builds the WhiteListAppAdapter over
 * appItems, applies any preselection from select_list and sets loaded. Back, from the corner
 * button or the key, returns the adapter's selection once loaded and a cancel before that.
 * onResume re-applies the preselection through a handler message that waits for loading, and saved
 * state carries the selection across recreation.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppContract;
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppPresenter;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

public class SelectAppActivity extends Activity implements View.OnClickListener, WhiteListAppContract.View {

    ImageView leftCornerButton;
    ImageView rightCornerButton;
    TextView emptyView;
    TextView titleView;
    WhiteListAppAdapter appListAdapter;

    private WhiteListAppContract.Presenter presenter;
    /**
     * Returned by getAppItems and given to the adapter once loadApps has run on a worker thread.
     */
    ArrayList<AppItem> appItems = null;
    ListView appListView = null;
    /**
     * Comes from the intent or saved state. onSaveInstanceState nulls it once the adapter exists.
     */
    ArrayList<WhiteListAppItem> selectedList = null;

    @Override
    public void setPresenter(Object presenter) {
        setAppPresenter((WhiteListAppContract.Presenter) presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_secondary);
        getWindow().setBackgroundDrawableResource(WallpaperActivity.getSettingsWallpaperRes(this));
        // Built before LoadAppsTask starts, since the task calls into presenter.
        new WhiteListAppPresenter(this, this);
        ViewGroup contentView = (ViewGroup) findViewById(R.id.container);
        contentView.addView(LayoutInflater.from(this).inflate(R.layout.white_list, null));
        selectedList = getIntent().getParcelableArrayListExtra("select_list");

        emptyView = (TextView) findViewById(R.id.tv_empty);
        titleView = (TextView) findViewById(R.id.title);
        // The count shows 0 until onPostExecute applies a non-empty preselection.
        setTitleCount(0);

        leftCornerButton = (ImageView) findViewById(R.id.left_corner_btn);
        rightCornerButton = (ImageView) findViewById(R.id.right_corner_btn);
        rightCornerButton.setVisibility(View.GONE);
        leftCornerButton.setOnClickListener(this);
        rightCornerButton.setOnClickListener(this);
        appItems = new ArrayList<>();
        // Rotates the back arrow to point the right way in right-to-left layouts.
        if (KidsModeUtils.isRtl(getResources())) {
            leftCornerButton.setRotation(180);
        }
        appListView = (ListView) findViewById(R.id.lvFavouritelistview);
        // THREAD_POOL_EXECUTOR keeps the load from queuing behind other AsyncTasks on the default
        // serial executor.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted instead of applied directly, because loading may still be running. The handler
        // waits for it.
        if (selectedList != null) {
            Message msg = refreshHandler.obtainMessage(1002);
            refreshHandler.sendMessage(msg);
        }
    }

    public void updateEmptyState(boolean isListEmpty) {
        if (isListEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            appListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_corner_btn:

                Log.d("SelectAppActivity", "onClick: ivBackView");
                // Before loading ends, the caller gets RESULT_CANCELED. After it, the adapter's
                // current selection is returned under result code 3.
                if (loaded) {
                    if (appListAdapter == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_app_items", appListAdapter.getSelectedItems());
                    setResult(3, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
                break;
            default:
                Log.d("SelectAppActivity", "onClick: unknown:" + view.getId());
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Same outcome as the corner button. The event is still passed to super after the
            // result is set.
            if (loaded) {
                if (appListAdapter == null)
                    return super.onKeyDown(keyCode, event);
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("select_app_items", appListAdapter.getSelectedItems());
                setResult(3, intent);
                finish();
            } else {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setTitleCount(int count) {
        // The title string takes the selected count as its format argument.
        titleView.setText(String.format(getString(R.string.white_list_title), count));
    }

    @Override
    public ArrayList<AppItem> getAppItems() {
        return appItems;
    }

    public void setAppPresenter(WhiteListAppContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once the apps have loaded, cleared so that onResume does not re-apply the intent's
        // selection; the adapter's current selection is saved instead. Before that, the caller's
        // selection is kept and saved. Either is read back in onRestoreInstanceState.
        if (appListAdapter != null) {
            // Nulled so onResume does not re-apply the intent's older selection over the adapter's
            // current one.
            selectedList = null;
            outState.putParcelableArrayList("select_list", appListAdapter.getSelectedItems());
        } else {
            outState.putParcelableArrayList("select_list", selectedList);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedList = savedInstanceState.getParcelableArrayList("select_list");
    }

    /**
     * Written in onPreExecute and onPostExecute on the main thread, and read by clicks and the
     * refresh handler.
     */
    private boolean loaded = false;
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            presenter.loadApps();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loaded = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            appListAdapter = new WhiteListAppAdapter(SelectAppActivity.this, appItems, presenter);
            appListView.setAdapter(appListAdapter);
            // The title is updated only for a non-empty preselection; otherwise it keeps 0.
            if (selectedList != null && selectedList.size() > 0) {
                appListAdapter.setSelectedItems(selectedList);
                setTitleCount(selectedList.size());
            }
            // update the empty state
            updateEmptyState(appListAdapter.isEmpty());
            loaded = true;
        }
    }

    private RefreshHandler refreshHandler = new RefreshHandler();
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1002:
                    if (loaded) {
                        if (selectedList != null) {
                            // loaded is set only after appListAdapter is assigned, so it is
                            // non-null here.
                            appListAdapter.setSelectedItems(selectedList);
                            appListAdapter.notifyDataSetChanged();
                            setTitleCount(selectedList.size());
                        }
                    } else {
                        // retry until the apps are loaded
                        Message ms = refreshHandler.obtainMessage(1002);
                        refreshHandler.sendMessageDelayed(ms, 200);
                    }
                    break;
            }
        }
    }

}
