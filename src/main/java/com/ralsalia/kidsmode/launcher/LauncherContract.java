/*
 * Declares the two sides of the launcher's presenter and view split as method shapes only.
 * Callbacks groups lifecycle and animation hooks, saved-state handling, workspace item events, and
 * package add, change, removal and suspension notices. LauncherView, a PresenterView parameterized
 * by Callbacks, groups what can be asked of the screen: grid and page queries, binding of
 * shortcuts, items, packages and layout state, edit, drag and visibility control, and launching.
 */
package com.ralsalia.kidsmode.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.GridSize;
import com.ralsalia.kidsmode.PresenterView;
import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.common.LayoutState;
import com.ralsalia.kidsmode.common.ParcelableItemInfo;
import com.ralsalia.kidsmode.custom.CustomViewInfo;
import com.ralsalia.kidsmode.data.FolderInfo;
import com.ralsalia.kidsmode.data.ItemInfo;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.view.CellLayout;

import java.util.ArrayList;
import java.util.HashSet;

public interface LauncherContract {
    interface Callbacks {
        void onIntentReceived(Context context, Intent intent);

        void onSaveState(Bundle state);

        void onRestoreState(Bundle state);

        void onResumeAnimation();

        void onPauseAnimation();

        void onStartAnimation();

        void onStopAnimation();

        void onDestroyAnimation();

        boolean isEditing();

        void setInteractive(boolean interactive);

        boolean runWhenReady(Runnable runnable);

        boolean hasPage(int page);

        void onShortcutAdded(ShortcutInfo shortcutInfo);

        void onFolderOpened(FolderInfo folderInfo);

        /**
         * Items are addressed by container, screen id and cell coordinates, the same tuple taken
         * by onItemDropped, addShortcutToScreen and getCellLayout.
         */
        void onItemPlaced(ItemInfo itemInfo, long container, long screenId, int cellX, int cellY);

        void onItemUpdated(ItemInfo itemInfo);

        /**
         * Unlike onItemPlaced, a drop carries an Intent and a ParcelableItemInfo rather than an
         * existing ItemInfo.
         */
        void onItemDropped(Intent intent, ParcelableItemInfo itemInfo, long container, long screenId, int cellX, int cellY);

        void onItemRemoved(ItemInfo itemInfo);

        void setFocusable(boolean focusable);

        void onVisibilityChanged(boolean visible, boolean isResume);

        void onRefresh();

        boolean isLoading();

        /**
         * Package notices come in single-name and array forms, and each carries a ResultCallback
         * named user, which bindPackages and bindShortcuts also take.
         */
        void onPackagesUnsuspended(String[] packageNames, ResultCallback user);

        void onPackageAdded(String packageName, ResultCallback user);

        void onPackageChanged(String packageName, ResultCallback user);

        /**
         * Same packages and user as onPackagesUnsuspended, plus the replacing flag passed through
         * unchanged.
         */
        void onPackagesAvailable(String[] packageNames, ResultCallback user, boolean replacing);

        void onPackagesSuspended(String[] packageNames, ResultCallback user);

        void onPackageRemoved(String packageName, ResultCallback user);

        /**
         * Takes the same arguments as onPackagesAvailable, including the replacing flag.
         */
        void onPackagesUnavailable(String[] packageNames, ResultCallback user, boolean replacing);

        void onDataReset();

        boolean isDragging();
    }

    interface LauncherView extends PresenterView<Callbacks> {
        GridSize getGridSize();

        void selectScreen(long screenId);

        void showPage(int page);

        Rect getHotseatRect();

        void bindPackages(HashSet<String> packages, HashSet<ComponentName> components, ResultCallback user);

        boolean isWorkspaceLocked();

        void clearDragState();

        void setCurrentPage(int page);

        void addShortcutToScreen(ShortcutInfo shortcutInfo, long container, long screenId, int cellX, int cellY, boolean isRestoring);

        void bindShortcut(ShortcutInfo shortcutInfo);

        void setPageOrder(ArrayList<Long> screenIds);

        /**
         * Additions and removals arrive together in one call, with the same user callback as the
         * package notices.
         */
        void bindShortcuts(ArrayList<ShortcutInfo> add, ArrayList<ShortcutInfo> remove, ResultCallback user);

        AppConfig getAppConfig();

        /**
         * start and end select a range of shortcutAndWidgets to bind in this call.
         */
        void bindItems(ArrayList<ItemInfo> shortcutAndWidgets, int start, int end, boolean forceAnimateIcons);

        void showMessage(String items);

        /**
         * Paired with unbindLayoutState, which takes the same LayoutState type.
         */
        void bindLayoutState(LayoutState layoutState);

        void unbindLayoutState(LayoutState layoutState);

        void setDraggable(boolean draggable);

        void showWorkspace();

        void hideWorkspace();

        boolean isInEditMode();

        int getCurrentPage();

        void clearSelection();

        void setHandler(Handler handler);

        void refreshIcons();

        void updateWidgets();

        void refresh();

        void addCustomView(CustomViewInfo customViewInfo);

        boolean isAnimating();

        void showHotseat();

        CellLayout getCellLayout(long container, long screenId);

        void setTitle(CharSequence title);

        void startActivity(Intent intent, Bundle optinos);

        Bundle getSavedState();

        void onStartView();

        /**
         * Takes the same Intent and options as startActivity, plus the ItemInfo being launched.
         */
        void launchItem(Intent intent, Bundle optinos, ItemInfo itemInfo);

        void onDestroyView();
    }
}
