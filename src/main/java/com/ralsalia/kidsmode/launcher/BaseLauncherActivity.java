/*
 * Sets up the launcher screen and puts the presenter's items on it as icons. onCreate builds the
 * grid profile and the model, inflates the layout and finds the DragLayer and Workspace in the
 * view tree. It then lets the subclass create the presenter and asks it to refresh; with
 * BaseLauncherPresenter that loads the model on a worker thread and later calls bindItems on the
 * main thread. Each bound ShortcutInfo becomes a ShortcutIcon in a workspace cell, with this
 * activity as its click listener. Package removals, shortcut updates and lock checks all walk
 * those icons through getShortcutIcons, and many contract callbacks are left empty.
 */
package com.ralsalia.kidsmode.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Toast;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.GridSize;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.common.LayoutState;
import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.custom.CustomViewInfo;
import com.ralsalia.kidsmode.data.ItemInfo;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.dragndrop.DragLayer;
import com.ralsalia.kidsmode.folder.Folder;
import com.ralsalia.kidsmode.model.LauncherModel;
import com.ralsalia.kidsmode.view.CellLayout;
import com.ralsalia.kidsmode.view.ShortcutIcon;
import com.ralsalia.kidsmode.view.Workspace;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A launcher screen: the layout of getLayoutId, whose DragLayer holds a Workspace, the model of
 * createModel, and the presenter that initController creates, which loads the model and binds
 * its items here as app icons. Tapping an icon starts its app.
 */
public abstract class BaseLauncherActivity extends Activity implements View.OnClickListener,
        LauncherContract.LauncherView {
    private static final String TAG = "BaseLauncherActivity";
    /**
     * Grid measurements for this screen; the insets listener and onConfigurationChanged keep it
     * current, and getGridSize hands it out.
     */
    protected GridSize deviceProfile;
    private LauncherModel model;
    /**
     * Set only by attachPresenter. onCreate, onDestroy, refresh and isWorkspaceLocked call it
     * without a null check, so it must be set by the time initController returns.
     */
    private LauncherContract.Callbacks launcherPresenter;
    private DragLayer dragLayer;
    private Workspace workspace;
    /**
     * The Bundle given to onCreate, which is null on a first start; the presenter reads it through
     * getSavedState.
     */
    private Bundle savedState;

    protected abstract int getLayoutId();

    protected abstract LauncherModel createModel();

    /**
     * Creates the presenter, which registers itself through setPresenter.
     */
    protected abstract void initController();

    /**
     * The order of steps matters. The model must exist before initController passes it on, and the
     * views must be found before attachPresenter binds the workspace. onRefresh needs the
     * presenter to be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        deviceProfile = new GridSize(this);
        model = createModel();
        setContentView(getLayoutId());
        initViews();
        initController();
        launcherPresenter.onRefresh();
    }

    protected LauncherModel getModel() {
        return model;
    }

    /**
     * Both searches walk depth-first from the content root and take the first match. The layout
     * must contain a DragLayer and a Workspace, since both are used afterwards without a null
     * check.
     */
    protected void initViews() {
        View content = findViewById(android.R.id.content);
        dragLayer = findView(content, DragLayer.class);
        workspace = findView(content, Workspace.class);
        dragLayer.setup(this);
        dragLayer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // On each insets dispatch, the system window insets are copied into the grid
                // profile before the default handling runs, so the grid knows the space the system
                // bars take.
                deviceProfile.setInsets(new Rect(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()));
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * A pre-order search: the view itself is tested first, then each child's subtree in index
     * order, and null comes back if nothing matches. For example, with content holding
     * [FrameLayout, DragLayer[Workspace]], a search for Workspace visits content, FrameLayout,
     * DragLayer and then Workspace.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Takes the presenter, hands it the package changes of the model and gives the workspace
     * its own presenter under it.
     */
    public void attachPresenter(LauncherContract.Callbacks presenter) {
        launcherPresenter = presenter;
        // The cast requires the presenter to be a BaseLauncherPresenter. The workspace gets the
        // same model that createModel produced.
        workspace.bindController((BaseLauncherPresenter) presenter, model);
    }

    @Override
    public void onClick(View view) {
        handleOnClick(view);
    }

    /**
     * Only ShortcutIcon views act on a tap, and their tag must be the ItemInfo that was bound to
     * them. Subclasses can override this to handle other views.
     */
    protected void handleOnClick(View view) {
        if (view instanceof ShortcutIcon) {
            ItemInfo info = (ItemInfo) view.getTag();
            launchItem(info.getIntent(), null, info);
        }
    }

    @Override
    public void launchItem(Intent intent, Bundle options, ItemInfo itemInfo) {
        try {
            // A target that is missing or not permitted is logged and ignored, so the launcher
            // keeps running; itemInfo is not used here.
            startActivity(intent, options);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "cannot launch " + intent, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back to the foreground, so each icon rechecks its lock
        // state on resume.
        refreshIcons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With BaseLauncherPresenter this clears the model's callbacks; in AppLauncherModel that
        // unregisters the LauncherApps callback.
        launcherPresenter.onDestroyAnimation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        deviceProfile.updateOrientation(this);
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public Folder getOpenFolder() {
        // Searches the whole drag layer tree, so a Folder is found wherever it is attached; null
        // when none is.
        return findView(dragLayer, Folder.class);
    }

    public void closeFolder(boolean animate) {
        // Only the first folder found is detached from its parent. When no folder is open, nothing
        // happens.
        Folder folder = getOpenFolder();
        if (folder != null) {
            ((ViewGroup) folder.getParent()).removeView(folder);
        }
    }

    @Override
    public GridSize getGridSize() {
        return deviceProfile;
    }

    @Override
    public AppConfig getAppConfig() {
        // Looked up from the ServiceLocator on each call rather than cached; addShortcutToScreen
        // uses it to style each new icon.
        return ServiceLocator.getInstance().getAppConfig(2);
    }

    @Override
    public CellLayout getCellLayout(long container, long screenId) {
        // Only container -100 maps to a workspace screen, which is looked up by screen id. Any
        // other container gives null.
        return container == -100 ? workspace.getScreenWithId(screenId) : null;
    }

    @Override
    public void addShortcutToScreen(ShortcutInfo shortcutInfo, long container, long screenId,
            int cellX, int cellY, boolean isRestoring) {
        CellLayout cellLayout = getCellLayout(container, screenId);
        // A null cell layout means the item is skipped without any message; isRestoring is not
        // consulted.
        if (cellLayout == null) {
            return;
        }
        ShortcutIcon icon = new ShortcutIcon(this);
        icon.applyFromShortcutInfo(shortcutInfo, getAppConfig());
        // This listener is how a tap on the icon reaches handleOnClick.
        icon.setOnClickListener(this);
        cellLayout.addViewToCell(icon, cellX, cellY);
    }

    @Override
    public void bindShortcut(ShortcutInfo shortcutInfo) {
        addShortcutToScreen(shortcutInfo, shortcutInfo.container, shortcutInfo.screenId,
                shortcutInfo.cellX, shortcutInfo.cellY, false);
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> shortcutAndWidgets, int start, int end,
            boolean forceAnimateIcons) {
        // Binds the half-open range from start up to end; the presenter passes 0 and the list
        // size, so every item is visited. Items that are not ShortcutInfo are skipped.
        for (int i = start; i < end; i++) {
            if (shortcutAndWidgets.get(i) instanceof ShortcutInfo) {
                bindShortcut((ShortcutInfo) shortcutAndWidgets.get(i));
            }
        }
    }

    @Override
    public void bindShortcuts(ArrayList<ShortcutInfo> add, ArrayList<ShortcutInfo> remove,
            ResultCallback user) {
        // Removal runs over a fresh list, so detaching icons does not disturb the loop. An icon is
        // removed when its tag equals an entry of remove; the added items are then bound at their
        // stored cells.
        for (ShortcutIcon icon : getShortcutIcons()) {
            if (remove.contains(icon.getTag())) {
                ((ViewGroup) icon.getParent()).removeView(icon);
            }
        }
        for (ShortcutInfo info : add) {
            bindShortcut(info);
        }
    }

    /**
     * Drops the icons of the removed packages or components.
     */
    @Override
    public void bindPackages(HashSet<String> packages, HashSet<ComponentName> components,
            ResultCallback user) {
        for (ShortcutIcon icon : getShortcutIcons()) {
            ItemInfo info = (ItemInfo) icon.getTag();
            ComponentName component = info.getTargetComponent();
            // An icon is dropped only when its item belongs to the given user and targets a
            // component that is listed or sits in a listed package. Items without a target
            // component stay. For example, with packages {a.b}, an icon launching a.b/a.b.Main for
            // the same user goes, but the same icon for another user stays.
            if (user.equals(info.user) && component != null && (components.contains(component)
                    || packages.contains(component.getPackageName()))) {
                ((ViewGroup) icon.getParent()).removeView(icon);
            }
        }
    }

    /**
     * Checks again which apps are locked, as time has passed.
     */
    @Override
    public void refreshIcons() {
        for (ShortcutIcon icon : getShortcutIcons()) {
            icon.updateLockState();
        }
    }

    /**
     * Collects every child of every workspace screen and casts each one, so the screens must hold
     * only ShortcutIcons. Callers get a copy, so they can remove icons while iterating over it.
     */
    private ArrayList<ShortcutIcon> getShortcutIcons() {
        ArrayList<ShortcutIcon> icons = new ArrayList<>();
        for (int page = 0; page < workspace.getScreenCount(); page++) {
            CellLayout cellLayout = (CellLayout) workspace.getChildAt(page);
            for (int i = 0; i < cellLayout.getChildCount(); i++) {
                icons.add((ShortcutIcon) cellLayout.getChildAt(i));
            }
        }
        return icons;
    }

    @Override
    public void refresh() {
        launcherPresenter.onRefresh();
    }

    @Override
    public void selectScreen(long screenId) {
        // indexOfChild gives -1 for a screen that is not a child, so for an unknown id the page
        // stays as it is.
        int page = workspace.indexOfChild(workspace.getScreenWithId(screenId));
        if (page >= 0) {
            workspace.setCurrentPage(page);
        }
    }

    @Override
    public void showPage(int page) {
        workspace.snapToPage(page, 300);
    }

    @Override
    public void setCurrentPage(int page) {
        workspace.setCurrentPage(page);
    }

    @Override
    public int getCurrentPage() {
        return workspace.getNextPage();
    }

    @Override
    public void showWorkspace() {
        workspace.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWorkspace() {
        // INVISIBLE keeps the workspace's layout space, whereas GONE would give it up.
        workspace.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showMessage(String items) {
        Toast.makeText(this, items, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Bundle getSavedState() {
        return savedState;
    }

    @Override
    public Rect getHotseatRect() {
        // Always a new, empty Rect.
        return new Rect();
    }

    @Override
    public boolean isWorkspaceLocked() {
        // The workspace counts as locked exactly while the presenter reports that it is loading.
        return launcherPresenter.isLoading();
    }

    @Override
    public boolean isInEditMode() {
        return false;
    }

    @Override
    public boolean isAnimating() {
        return workspace.isScrolling();
    }

    @Override
    public void setPageOrder(ArrayList<Long> screenIds) {
    }

    @Override
    public void clearDragState() {
    }

    @Override
    public void bindLayoutState(LayoutState layoutState) {
    }

    @Override
    public void unbindLayoutState(LayoutState layoutState) {
    }

    @Override
    public void setDraggable(boolean draggable) {
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void setHandler(Handler handler) {
    }

    @Override
    public void updateWidgets() {
    }

    @Override
    public void addCustomView(CustomViewInfo customViewInfo) {
    }

    @Override
    public void showHotseat() {
    }

    @Override
    public void onStartView() {
    }

    @Override
    public void onDestroyView() {
    }
}
