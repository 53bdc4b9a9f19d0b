/*
 * Loads the launcher's items and screen ids from the model and binds them to the view, keeping an
 * in-memory copy in containers that the subclass supplies. onRefresh clears the loaded flag and
 * queues a task on the single worker thread. That task reloads the store into the containers under
 * dataLock, then posts a bind to the main thread, which copies the lists and hands screens to the
 * WorkspacePresenter and items to the view. Screen saves go through the same queue, so a load
 * queued after one reads the saved order. Package removal and change events from the model pass
 * through the onPackagesRemoved hook before the view drops icons.
 */
package com.ralsalia.kidsmode.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.IterableLongSparseArray;
import com.ralsalia.kidsmode.common.ParcelableItemInfo;
import com.ralsalia.kidsmode.compat.AppEntry;
import com.ralsalia.kidsmode.compat.IconCache;
import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.custom.CustomViewInfo;
import com.ralsalia.kidsmode.data.AppInfo;
import com.ralsalia.kidsmode.data.FolderInfo;
import com.ralsalia.kidsmode.data.ItemInfo;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.model.LauncherModel;
import com.ralsalia.kidsmode.workspace.WorkspacePresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads the model's items and screens into the lists that bindStaticLists names, and binds them
 * to the launcher view. Store writes and loads run in order on one worker thread, binding on the
 * main thread.
 */
public abstract class BaseLauncherPresenter implements LauncherContract.Callbacks {
    /**
     * Static, so all presenters in the process share one thread. Tasks run one at a time in the
     * order they were submitted.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every read and write of the containers below holds this lock, because the worker refills
     * them while the main thread copies them. bindStaticLists must set it before anything locks on
     * it.
     */
    protected Object dataLock;
    protected IterableLongSparseArray<ItemInfo> itemMap;
    protected ArrayList<ItemInfo> itemList;
    protected ArrayList<Long> screenIdList;
    protected IterableLongSparseArray<FolderInfo> folderMap;
    protected ArrayList<CustomViewInfo> customViews;
    protected Context context;
    protected final LauncherModel itemStore;
    private final LauncherContract.LauncherView view;
    private WorkspacePresenter workspacePresenter;
    /**
     * volatile, so a reset made on the main thread is seen by the next worker task, and the
     * worker's write is seen afterwards.
     */
    private volatile boolean loaded;
    /**
     * Set in rebindWorkspace and cleared in bindWorkspace, which always runs on the main thread.
     */
    private boolean loading;

    /**
     * The containers and lock are bound before the model gets this presenter as its callbacks, and
     * setPresenter comes last, after the presenter is set up. The cast requires the view to be a
     * Context.
     */
    protected BaseLauncherPresenter(LauncherContract.LauncherView view, LauncherModel model) {
        this.view = view;
        this.itemStore = model;
        this.context = (Context) view;
        bindStaticLists();
        model.setCallbacks(this);
        view.setPresenter(this);
    }

    protected abstract boolean isKidsModeSupported();

    /**
     * Points dataLock and the item, screen, folder and custom view lists at the containers to use.
     */
    protected abstract void bindStaticLists();

    protected abstract boolean getExitConfirmed();

    protected abstract void setExitConfirmed(boolean exitConfirmed);

    protected abstract boolean getPasswordRequired();

    protected abstract void setPasswordRequired(boolean passwordRequired);

    protected abstract boolean getSettingsOpened();

    protected abstract void setSettingsOpened(boolean settingsOpened);

    /**
     * Called for each item as it is loaded, under dataLock.
     */
    protected abstract void onItemAdded(ItemInfo item);

    /**
     * Called once all items are loaded, under dataLock.
     */
    protected abstract void onItemsLoaded();

    /**
     * Called before the view drops the items of removed packages or components; false keeps them.
     */
    protected abstract boolean onPackagesRemoved(HashSet<String> packages, HashSet<ComponentName> components);

    /**
     * Must be called before the first bind, because bindWorkspace and hasPage use it without a
     * null check.
     */
    public void attachWorkspacePresenter(WorkspacePresenter workspacePresenter) {
        this.workspacePresenter = workspacePresenter;
    }

    /**
     * The workspace is not edited while it is loaded and bound.
     */
    public boolean isLocked() {
        return loading;
    }

    /**
     * Items are never dragged in kids mode.
     */
    public boolean isDragLocked() {
        return isKidsModeSupported() || isLocked();
    }

    /**
     * Takes the new page order and stores it; the trailing empty page is not a screen of its own.
     */
    public void saveScreenIds(ArrayList<Long> screenIds) {
        // The copy leaves the caller's list unchanged and gives the worker a list that nothing
        // else modifies. Long.valueOf makes this remove(Object), where a bare int would remove by
        // index; only the first match goes, so [3, 1, -201] becomes [3, 1].
        final ArrayList<Long> ids = new ArrayList<>(screenIds);
        ids.remove(Long.valueOf(-201L));
        // The in-memory order changes at once, and the store is written later on the worker.
        synchronized (dataLock) {
            screenIdList.clear();
            screenIdList.addAll(ids);
        }
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                itemStore.updateWorkspaceScreen(ids);
            }
        });
    }

    protected void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void runOnWorkerThread(Runnable runnable) {
        WORKER.execute(runnable);
    }

    /**
     * The next rebind loads the items again from the store.
     */
    protected void resetBinding() {
        loaded = false;
    }

    /**
     * Loads the items if needed, after every store write queued before, then binds them.
     */
    protected void rebindWorkspace() {
        // loading is set before the task is queued, so isLocked and runWhenReady turn work away
        // straight away. If loaded is still true, the store is not read again and the current
        // lists are bound once more.
        loading = true;
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    loadWorkspace();
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        bindWorkspace();
                    }
                });
            }
        });
    }

    private void loadWorkspace() {
        // The store is read outside the lock, so main-thread readers are not held up by disk
        // reads. Under the lock, the contents of the lists and maps are replaced in one step, so a
        // bind never copies a half-loaded mix. folderMap and customViews are only cleared here.
        ArrayList<ItemInfo> items = itemStore.loadItems();
        ArrayList<Long> screenIds = itemStore.loadScreenIds();
        synchronized (dataLock) {
            itemMap.clear();
            itemList.clear();
            folderMap.clear();
            customViews.clear();
            screenIdList.clear();
            screenIdList.addAll(screenIds);
            for (ItemInfo item : items) {
                itemMap.put(item.id, item);
                itemList.add(item);
                onItemAdded(item);
            }
            onItemsLoaded();
        }
        // Later rebinds skip the store until resetBinding clears this flag.
        loaded = true;
    }

    private void bindWorkspace() {
        ArrayList<ItemInfo> items;
        ArrayList<Long> screenIds;
        synchronized (dataLock) {
            // The copies are taken under the lock and binding runs outside it, so the worker can
            // start another load while views are being built. Screens are cleared and rebound
            // before the items are placed by screen id.
            items = new ArrayList<>(itemList);
            screenIds = new ArrayList<>(screenIdList);
        }
        workspacePresenter.clearScreens();
        workspacePresenter.bindScreenIds(screenIds);
        view.bindItems(items, 0, items.size(), false);
        // loading is cleared before removeEmptyScreens runs.
        loading = false;
        workspacePresenter.removeEmptyScreens();
    }

    /**
     * Fills in an app shortcut from the activity its intent resolves to: title, description and
     * icon. Null when no installed activity matches.
     */
    protected ShortcutInfo completeShortcutInfo(ShortcutInfo info, Intent intent) {
        // With no matching activity there is nothing to fill in, and info is left unchanged.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo == null) {
            return null;
        }
        AppEntry appEntry = new AppEntry(context, resolveInfo);
        info.itemType = 0;
        info.title = KidsModeUtils.processTitle(appEntry.getLabel());
        info.contentDescription = IconCache.get(context).getDescription(appEntry.getLabel(), info.user);
        info.flags = AppInfo.initFlags(appEntry);
        info.updateIcon(view.getAppConfig());
        return info;
    }

    private void removePackages(HashSet<String> packages, HashSet<ComponentName> components,
            ResultCallback user) {
        // The subclass hook decides first; the view drops icons only when the hook returns true.
        if (onPackagesRemoved(packages, components)) {
            view.bindPackages(packages, components, user);
        }
    }

    @Override
    public void onPackageRemoved(String packageName, ResultCallback user) {
        removePackages(new HashSet<>(Arrays.asList(packageName)), new HashSet<ComponentName>(), user);
    }

    @Override
    public void onPackagesUnavailable(String[] packages, ResultCallback user, boolean replacing) {
        // A package that is only being replaced is expected to return, so its items are kept.
        if (!replacing) {
            removePackages(new HashSet<>(Arrays.asList(packages)), new HashSet<ComponentName>(), user);
        }
    }

    /**
     * A changed package may have lost activities that items launch.
     */
    @Override
    public void onPackageChanged(String packageName, ResultCallback user) {
        // Under the lock, every item of this package whose intent no longer resolves adds its
        // component to the removal set. For example, if package x.y disables x.y/x.y.Game, items
        // launching Game are removed, while items launching x.y/x.y.Main still resolve and stay.
        HashSet<ComponentName> removed = new HashSet<>();
        synchronized (dataLock) {
            for (ItemInfo item : itemList) {
                ComponentName component = item.getTargetComponent();
                if (component != null && packageName.equals(component.getPackageName())
                        && context.getPackageManager().resolveActivity(item.getIntent(), 0) == null) {
                    removed.add(component);
                }
            }
        }
        // When nothing in the package stopped resolving, neither the hook nor the view is called.
        if (!removed.isEmpty()) {
            removePackages(new HashSet<String>(), removed, user);
        }
    }

    @Override
    public void onPackageAdded(String packageName, ResultCallback user) {
    }

    @Override
    public void onPackagesUnsuspended(String[] packages, ResultCallback user) {
    }

    @Override
    public void onPackagesAvailable(String[] packages, ResultCallback user, boolean replacing) {
    }

    @Override
    public void onPackagesSuspended(String[] packages, ResultCallback user) {
    }

    /**
     * Loads the items again and binds them.
     */
    @Override
    public void onRefresh() {
        resetBinding();
        rebindWorkspace();
    }

    @Override
    public void onDataReset() {
        onRefresh();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasPage(int page) {
        // True unless the workspace presenter answers -1 for that page.
        return workspacePresenter.getScreenId(page) != -1;
    }

    @Override
    public boolean runWhenReady(Runnable runnable) {
        // While loading, the task is turned away and not queued. Otherwise it runs at once on the
        // caller's thread.
        if (loading) {
            return false;
        }
        runnable.run();
        return true;
    }

    /**
     * The view is going away: no more package changes.
     */
    @Override
    public void onDestroyAnimation() {
        // In AppLauncherModel this unregisters the system package callback; the base LauncherModel
        // does nothing.
        itemStore.setCallbacks(null);
    }

    @Override
    public void onIntentReceived(Context context, Intent intent) {
    }

    @Override
    public void onSaveState(Bundle state) {
    }

    @Override
    public void onRestoreState(Bundle state) {
    }

    @Override
    public void onResumeAnimation() {
    }

    @Override
    public void onPauseAnimation() {
    }

    @Override
    public void onStartAnimation() {
    }

    @Override
    public void onStopAnimation() {
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public void setInteractive(boolean interactive) {
    }

    @Override
    public void onShortcutAdded(ShortcutInfo shortcutInfo) {
    }

    @Override
    public void onFolderOpened(FolderInfo folderInfo) {
    }

    @Override
    public void onItemPlaced(ItemInfo itemInfo, long container, long screenId, int cellX, int cellY) {
    }

    @Override
    public void onItemUpdated(ItemInfo itemInfo) {
    }

    @Override
    public void onItemDropped(Intent intent, ParcelableItemInfo itemInfo, long container, long screenId,
            int cellX, int cellY) {
    }

    @Override
    public void onItemRemoved(ItemInfo itemInfo) {
    }

    @Override
    public void setFocusable(boolean focusable) {
    }

    @Override
    public void onVisibilityChanged(boolean visible, boolean isResume) {
    }

    @Override
    public boolean isDragging() {
        return false;
    }
}
