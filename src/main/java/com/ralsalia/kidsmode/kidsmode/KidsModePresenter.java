/*
 * Presenter for the kids-mode home screen that keeps the workspace in step with a whitelist of
 * apps. Its item map, item list, screen ids, folders, custom views, lock, and exit, password and
 * settings flags are static, so every instance shares them and hands them to the base class
 * through bindStaticLists. Under dataLock, updateApps splits home items into app items and fixed
 * items and marks the fixed items on a grid per screen. It keeps app items still whitelisted,
 * removes the rest, and adds shortcuts for new entries, packing all of them into free cells in
 * whitelist order with one shared cursor. Deletes, moves and screen-list saves run on a worker
 * thread, while new items and new screen ids are fetched inline.
 */
package com.ralsalia.kidsmode.kidsmode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralsalia.kidsmode.GridSize;
import com.ralsalia.kidsmode.common.IterableLongSparseArray;
import com.ralsalia.kidsmode.common.LogUtils;
import com.ralsalia.kidsmode.common.ScreenCellGrid;
import com.ralsalia.kidsmode.custom.CustomViewInfo;
import com.ralsalia.kidsmode.dao.ItemDAO;
import com.ralsalia.kidsmode.data.FolderInfo;
import com.ralsalia.kidsmode.data.ItemInfo;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;
import com.ralsalia.kidsmode.kidsmode.prevent.ConfirmPwdActivity;
import com.ralsalia.kidsmode.kidsmode.settings.KidsSettingsActivity;
import com.ralsalia.kidsmode.kidsmode.whitelist.WhiteListStore;
import com.ralsalia.kidsmode.kidsmode.whitelist.WhiteListStoreImpl;
import com.ralsalia.kidsmode.launcher.BaseLauncherPresenter;
import com.ralsalia.kidsmode.model.LauncherModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class KidsModePresenter extends BaseLauncherPresenter implements KidsModeContracts.Presenter
{
    private static final Object lock = new Object();
    private static final IterableLongSparseArray<ItemInfo> workspaceItems =
            new IterableLongSparseArray<ItemInfo>();
    private static final ArrayList<ItemInfo> homeItems = new ArrayList<ItemInfo>();
    private static final ArrayList<Long> screenIds = new ArrayList<Long>();
    private static final IterableLongSparseArray<FolderInfo> folders =
            new IterableLongSparseArray<FolderInfo>();
    private static final ArrayList<CustomViewInfo> widgets = new ArrayList<CustomViewInfo>();
    private KidsModeContracts.KidsModeCallback activity;
    private int cellCountX;
    private int cellCountY;
    private int cellsPerScreen;
    private WhiteListStore whiteListRepository;

    private static boolean exitConfirmed;
    private static boolean passwordRequired;
    private static boolean settingsOpened;

    @Override
    protected boolean isKidsModeSupported() {
        return true;
    }

    @Override
    protected void bindStaticLists() {
        this.dataLock = KidsModePresenter.lock;
        this.itemMap = KidsModePresenter.workspaceItems;
        this.itemList = KidsModePresenter.homeItems;
        this.screenIdList = KidsModePresenter.screenIds;
        this.folderMap = KidsModePresenter.folders;
        this.customViews = KidsModePresenter.widgets;
    }

    @Override
    protected boolean getExitConfirmed() {
        return KidsModePresenter.exitConfirmed;
    }

    @Override
    protected void setExitConfirmed(final boolean exitConfirmed) {
        KidsModePresenter.exitConfirmed = exitConfirmed;
    }

    @Override
    protected boolean getPasswordRequired() {
        return KidsModePresenter.passwordRequired;
    }

    @Override
    protected void setPasswordRequired(final boolean passwordRequired) {
        KidsModePresenter.passwordRequired = passwordRequired;
    }

    @Override
    protected boolean getSettingsOpened() {
        return KidsModePresenter.settingsOpened;
    }

    @Override
    protected void setSettingsOpened(final boolean settingsOpened) {
        KidsModePresenter.settingsOpened = settingsOpened;
    }

    @Override
    public void openSettings() {
        // The activity callback is cast to Context here, so it must be one; the settings screen is
        // reached through ConfirmPwdActivity with the settings class name.
        ConfirmPwdActivity.launchInsideClass((Context)this.activity, KidsSettingsActivity.class.getName());
    }

    @Override
    public void exitKidsMode() {
        final Intent intent = new Intent(this.context, ConfirmPwdActivity.class);
        intent.putExtra("type", "exit_kid_mode");
        this.activity.startActivity(intent, null);
    }

    @Override
    protected void onItemAdded(ItemInfo item) {
        assignCellPosition(item);
    }

    @Override
    protected void onItemsLoaded() {
        for (ItemInfo info : itemMap) {
           assignCellPosition(info);
        }
    }

    protected KidsModePresenter(final KidsModeContracts.KidsModeCallback activity, final LauncherModel model) {
        super(activity, model);
        this.activity = activity;
        this.whiteListRepository = new WhiteListStoreImpl(this.context);
        final GridSize gridSize = activity.getGridSize();
        this.cellCountX = gridSize.columns;
        this.cellCountY = gridSize.rows;
        // cellsPerScreen bounds the cell index scanned in findNextFreeCell; e.g. 4 columns by 5
        // rows give 20.
        this.cellsPerScreen = this.cellCountX * this.cellCountY;
    }

    private void assignCellPosition(final ItemInfo info) {
        // Only items with container -100 and itemType 0 get a cell from rank, row-major: rank 9 on
        // a 4-column grid gives cellX 1, cellY 2. Other items keep their stored cells.
        if (info.container == -100L && info.itemType == 0) {
            info.cellX = info.rank % this.cellCountX;
            info.cellY = info.rank / this.cellCountX;
        }
    }

    @Override
    public void switchAccount(final int accountId) {
        // The account id is not used; any switch just resets the binding and rebinds the workspace
        // from the shared data.
        this.refreshWorkspace();
    }

    @Override
    public void changeWallpaper() {
        // refreshWallpaper is always run on the main thread, whatever thread calls this.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.refreshWallpaper();
            }
        });
    }

    private void refreshWorkspace() {
        this.resetBinding();
        this.rebindWorkspace();
    }

    @Override
    public void updateApps() {
        boolean changed = false;
        // Every read or change of the shared lists happens under dataLock; the rebind runs after
        // the lock is released, and only if something was removed, moved or added.
        synchronized (dataLock) {
            final ArrayList<ItemInfo> previousList = new ArrayList<ItemInfo>();
            final ArrayList<ItemInfo> others = new ArrayList<ItemInfo>();
            splitHomeItems(itemMap, previousList, others);
            final IterableLongSparseArray<ScreenCellGrid> screens = buildScreenGrids(this.screenIdList, others);
            // Sorting by id lets the lowest-id item win when several point at the same component;
            // the later duplicates stay in previousList and are removed.
            sortByItemId(previousList);
            final ArrayList<ItemInfo> matchList = new ArrayList<ItemInfo>();
            final ArrayList<ComponentName> addList = new ArrayList<ComponentName>();
            // Whitelist order sets placement order: matched items enter matchList in this order,
            // and new components are placed after them.
            for (final WhiteListAppItem whiteListAppItem : this.whiteListRepository.getWhiteListApps()) {
                final ComponentName componentName = new ComponentName(whiteListAppItem.getPkgName(), whiteListAppItem.getClsName());
                boolean found = false;
                for (final ItemInfo item : previousList) {
                    if (componentName.equals(item.getIntent().getComponent())) {
                        // Removing from the list being iterated works only because the loop breaks
                        // right after; another iteration would throw
                        // ConcurrentModificationException.
                        previousList.remove(item);
                        matchList.add(item);
                        found = true;
                        break;
                    }
                }
                // A whitelist entry with no existing item is queued as a new shortcut; this
                // includes a repeated entry whose item was already matched.
                if (!found) {
                    addList.add(componentName);
                }
            }
            // What is left in previousList are home app items no longer on the whitelist.
            final boolean removed = removeItems(previousList);
            // One cursor, starting at screen index 0, cell 0, is shared by both passes, so new
            // shortcuts fill cells after the kept items.
            final int[] cursor = { 0, 0 };
            final boolean moved = placeItems(cursor, matchList, this.screenIdList, screens);
            final boolean added = addShortcuts(cursor, addList, this.screenIdList, screens);
            changed = (removed || moved || added);
        }
        if (changed) {
            this.refreshWorkspace();
        }
    }

    /**
     * Gives each known screen an empty grid and marks the cells of fixed items, so repacked app
     * items never land on them.
     */
    private IterableLongSparseArray<ScreenCellGrid> buildScreenGrids(final ArrayList<Long> screenIds, final ArrayList<ItemInfo> fixedItems) {
        final IterableLongSparseArray<ScreenCellGrid> grids = new IterableLongSparseArray<ScreenCellGrid>();
        for (final Long screenId : screenIds) {
            grids.put(screenId, new ScreenCellGrid(this.cellCountX, this.cellCountY));
        }
        for (final ItemInfo itemInfo : fixedItems) {
            grids.get(itemInfo.screenId).markCells(itemInfo, true);
        }
        return grids;
    }

    private boolean removeItems(final ArrayList<ItemInfo> items) {
        if (items.isEmpty()) {
            return false;
        }
        LogUtils.logItems("KidsModePresenter", "removeItems: ", items);
        final ArrayList ids = new ArrayList();
        for (final ItemInfo itemInfo : items) {
            // Items leave the in-memory map and list at once; the database delete of the collected
            // ids is deferred to the worker thread.
            this.itemMap.remove(itemInfo.id);
            this.itemList.remove(itemInfo);
            ids.add(itemInfo.id);
        }
        this.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                KidsModePresenter.this.itemStore.deleteItems(ids);
            }
        });
        return true;
    }

    private boolean placeItems(final int[] cursor, final ArrayList<ItemInfo> items, final ArrayList<Long> screenIds, final IterableLongSparseArray<ScreenCellGrid> grids) {
        if (items.isEmpty()) {
            return false;
        }
        LogUtils.logItems("KidsModePresenter", "matchItemList: ", items);
        final ArrayList<ItemInfo> movedItems = new ArrayList<ItemInfo>();
        for (final ItemInfo itemInfo : items) {
            // findNextFreeCell marks each cell it returns, so every item gets a different one;
            // once it fails, this item and all later ones keep their old positions.
            if (!this.findNextFreeCell(cursor, screenIds, grids)) {
                break;
            }
            final long screenId = screenIds.get(cursor[0]);
            final int rank = cursor[1];
            final int cellX = rank % this.cellCountX;
            final int cellY = rank / this.cellCountX;
            // An item already at its target cell is not written back, so a workspace already
            // packed in whitelist order reports no change here.
            if (itemInfo.screenId == screenId && itemInfo.cellX == cellX && itemInfo.cellY == cellY) {
                continue;
            }
            itemInfo.screenId = screenId;
            itemInfo.cellX = cellX;
            itemInfo.cellY = cellY;
            itemInfo.rank = rank;
            movedItems.add(itemInfo);
        }
        // Returns true only if at least one item changed position, which is what triggers the
        // rebind.
        if (movedItems.isEmpty()) {
            return false;
        }
        LogUtils.logItems("KidsModePresenter", "rePositionList: ", movedItems);
        this.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                for (final ItemInfo itemInfo : movedItems) {
                    KidsModePresenter.this.itemStore.moveItem(itemInfo.id, itemInfo.container, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY, itemInfo.rank);
                }
            }
        });
        return true;
    }

    private boolean addShortcuts(final int[] cursor, final ArrayList<ComponentName> components, final ArrayList<Long> screenIds, final IterableLongSparseArray<ScreenCellGrid> grids) {
        if (components.isEmpty()) {
            return false;
        }
        LogUtils.logCollection("KidsModePresenter", "addList: ", components, ", ");
        final ArrayList<ItemInfo> shortcuts = new ArrayList<ItemInfo>();
        for (final ComponentName componentName : components) {
            if (!this.findNextFreeCell(cursor, screenIds, grids)) {
                break;
            }
            final long screenId = screenIds.get(cursor[0]);
            final int rank = cursor[1];
            // The cell is claimed before createShortcut runs, so a null shortcut leaves that cell
            // empty in this pass.
            final ShortcutInfo shortcut = this.createShortcut(componentName, screenId, rank % this.cellCountX, rank / this.cellCountX, rank);
            if (shortcut == null) {
                continue;
            }
            shortcuts.add(shortcut);
        }
        // addItem runs on the calling thread, inside dataLock, because its returned id is the key
        // stored in itemMap.
        for (final ItemInfo itemInfo : shortcuts) {
            final ItemDAO dao = itemInfo.createDAO(this.context);
            itemInfo.id = this.itemStore.addItem(dao);
            this.itemMap.put(itemInfo.id, itemInfo);
            this.itemList.add(itemInfo);
        }
        // Returns true whenever components is non-empty, even if no shortcut was created.
        return true;
    }

    // cursor[0] holds the screen index and cursor[1] the cell index; a new screen is appended when all are full
    private boolean findNextFreeCell(final int[] cursor, final ArrayList<Long> screenIds, final IterableLongSparseArray<ScreenCellGrid> grids) {
        // Scans row-major from the cursor: with 4 columns, j = 6 is cellX 2, cellY 1. The first
        // free cell is claimed and its position stored back in cursor.
        int i = cursor[0];
        int j = cursor[1];
        // An empty screenIds list skips the loop entirely, so no screen is created and nothing is
        // placed.
        while (i < screenIds.size()) {
            final ScreenCellGrid screenCellGrid = grids.get(screenIds.get(i));
            while (j < this.cellsPerScreen) {
                final int cellX = j % this.cellCountX;
                final int cellY = j / this.cellCountX;
                if (!screenCellGrid.occupied[cellX][cellY]) {
                    screenCellGrid.occupied[cellX][cellY] = true;
                    cursor[0] = i;
                    cursor[1] = j;
                    return true;
                }
                j++;
            }
            // After the last screen a new screen is requested. A non-negative id is appended with
            // an empty grid, so the loop goes on into it, and the screen list is saved on the
            // worker thread. A negative id ends the loop.
            if (++i >= screenIds.size()) {
                final long newScreenId = this.itemStore.newScreenId();
                if (newScreenId >= 0L) {
                    screenIds.add(newScreenId);
                    grids.put(newScreenId, new ScreenCellGrid(this.cellCountX, this.cellCountY));
                    this.runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            KidsModePresenter.this.itemStore.updateWorkspaceScreen(screenIds);
                        }
                    });
                }
                else {
                    j = 0;
                }
            }
            j = 0;
        }
        // On failure the cursor points past the last screen, so any later call in the same pass
        // fails at once.
        cursor[0] = i;
        cursor[1] = j;
        return false;
    }

    private ShortcutInfo createShortcut(final ComponentName component, final long screenId, final int cellX, final int cellY, final int rank) {
        final ShortcutInfo shortcutInfo = new ShortcutInfo();
        shortcutInfo.container = -100L;
        shortcutInfo.screenId = screenId;
        shortcutInfo.cellX = cellX;
        shortcutInfo.cellY = cellY;
        shortcutInfo.spanX = 1;
        shortcutInfo.spanY = 1;
        shortcutInfo.rank = rank;
        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.setComponent(component);
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutInfo.intent = intent;
        // The result comes from completeShortcutInfo, and addShortcuts treats a null from it as a
        // component to skip.
        return this.completeShortcutInfo(shortcutInfo, intent);
    }

    private void sortByItemId(final ArrayList<ItemInfo> list) {
        Collections.sort(list, new Comparator<ItemInfo>() {
            @Override
            public int compare(final ItemInfo itemInfo, final ItemInfo itemInfo2) {
                return (int)(itemInfo.id - itemInfo2.id);
            }
        });
    }

    private void splitHomeItems(final IterableLongSparseArray<ItemInfo> items, final ArrayList<ItemInfo> apps, final ArrayList<ItemInfo> fixedItems) {
        for (final ItemInfo itemInfo : items) {
            // Items in any other container are neither repacked nor marked on the grids.
            if (itemInfo.container != -100L) {
                continue;
            }
            // itemType 0 items are matched against the whitelist; every other type is a fixed item
            // that keeps its cells.
            if (itemInfo.itemType == 0) {
                apps.add(itemInfo);
            }
            else {
                fixedItems.add(itemInfo);
            }
        }
    }

    @Override
    protected boolean onPackagesRemoved(final HashSet<String> packages, final HashSet<ComponentName> components) {
        final ArrayList<WhiteListAppItem> removeList = new ArrayList<>();
        for (final WhiteListAppItem whiteListAppItem : this.whiteListRepository.getWhiteListApps()) {
            final String pkgName = whiteListAppItem.getPkgName();
            final ComponentName componentName = new ComponentName(pkgName, whiteListAppItem.getClsName());
            // An entry is dropped if its whole package was removed or its exact component was
            // removed.
            if (packages.contains(pkgName) || components.contains(componentName)) {
                removeList.add(whiteListAppItem);
            }
        }
        // Deletes run only after the scan finishes, and the update broadcast is sent only when at
        // least one entry was deleted.
        if (!removeList.isEmpty()) {
            LogUtils.logCollection("KidsModePresenter", "onPackagesOrComponentsRemoved, remove: ", removeList, "\n");
            for (final WhiteListAppItem removed : removeList) {
                this.whiteListRepository.deleteWhiteListApp(removed);
            }
            this.activity.sendUpdateAppBroadcast();
        }
        // Always returns true, whether or not any entry matched.
        return true;
    }
}
