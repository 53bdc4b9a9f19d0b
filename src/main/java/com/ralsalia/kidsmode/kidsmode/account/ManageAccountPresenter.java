/*
 * Holds the state and rules of the account management screen and drives its view. accounts mirrors
 * the rows on screen, checkedPositions holds rows selected in edit mode, and editMode decides
 * whether the bottom button enters kids mode or deletes. Adding and editing run in a child
 * activity whose result, tagged with request code 2 or 3, is merged back by account id; deletions
 * go through AccountHelper and then reselect a current account. Account id 0 is treated as no
 * account throughout.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.common.LogUtils;
import com.ralsalia.kidsmode.kidsmode.ContactIconFactory;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import java.util.ArrayList;

/**
 * description  : 账户交互
 */
public class ManageAccountPresenter implements AccountContract.Presenter {

    private static final String TAG = "ManageAccountPresenter";

    private AccountContract.View view;
    private Context context;
    private boolean editMode = false;
    private KidsModeRepository accountDb;
    /**
     * Loaded in init; its order matches the view's rows, so every position the view sends indexes
     * this list.
     */
    private ArrayList<AccountDbItem> accounts;
    private ArrayList<Integer> checkedPositions = new ArrayList<>();
    private KidsModeManager accountManager;
    private ContactIconFactory iconFactory;
    /**
     * Set from the intent; when true, a back press that nothing else handles is still consumed.
     */
    private boolean cancelBackPress = false;

    ManageAccountPresenter(AccountContract.View v) {
        view = v;
        // Binds the view's presenter field before anything else, which the activity relies on
        // right after construction.
        view.setPresenter(this);
        context = view.getContext();
        accountDb = new KidsModeRepository(context);
        accountManager = KidsModeManager.getInstance();
        iconFactory = (ContactIconFactory) ServiceLocator.getInstance().getAppConfig(2);
    }

    @Override
    public void init(Intent intent) {
        if (intent != null && intent.getBooleanExtra("cancel_back_press", false)) {
            cancelBackPress = true;
        }
        accounts = accountDb.getAllAccounts(iconFactory);
        view.showAccounts(accounts);
        // The current kids account is marked by position; if it is not listed the index is -1 and
        // no row is checked.
        view.setCheckedItem(indexOfAccount(accountManager.getKidsAccountId()));
        updateUserInfo();
        refreshAddButton();
    }

    @Override
    public void saveState(Bundle bundle) {
        bundle.putBoolean("edit_mode", editMode);
        bundle.putIntegerArrayList("check_pos", checkedPositions);
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Edit mode is entered first so checkboxes are shown before the saved positions are
        // re-checked; this runs after init, so positions refer to the freshly loaded list.
        boolean isEdit = bundle.getBoolean("edit_mode", false);
        if (isEdit) {
            enterEditMode();
        }
        ArrayList<Integer> savedPos = bundle.getIntegerArrayList("check_pos");
        if (savedPos != null) {
            for (Integer pos : savedPos) {
                checkItem(pos);
            }
        }
    }

    @Override
    public void onAddAccount() {
        Intent intent = new Intent(context, CreateAccountActivity.class);
        intent.putExtra(CreateAccountActivity.EXTRA_ACTIVITY_MODE, CreateAccountActivity.CUSTOMIZE_ACCOUNT);
        // Request codes 2 and 3 select the matching branch in onAccountResult.
        view.startActivityForResult(intent, 2);
    }

    @Override
    public void onEditAccount(int pos) {
        int id = accounts.get(pos).getAccountId();
        Intent intent = new Intent(context, CreateAccountActivity.class);
        intent.putExtra(CreateAccountActivity.EXTRA_ACTIVITY_MODE, CreateAccountActivity.EDIT_ACCOUNT);
        intent.putExtra("account_id", id);
        view.startActivityForResult(intent, 3);
    }

    @Override
    public void onItemLongClick(int pos) {
        // A long press starts edit mode and selects the pressed row in one step; in edit mode it
        // does nothing.
        if (!editMode) {
            enterEditMode();
            onItemClick(pos);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Checked in order: leave edit mode, then hand off to another home app when this one is
        // not the default launcher, and otherwise fall back to cancelBackPress.
        if (editMode) {
            exitEditMode();
            return true;
        }
        if (returnToHome()) {
            return true;
        }
        return cancelBackPress;
    }

    @Override
    public void onItemClick(int pos) {
        if (!editMode) {
            return;
        }
        if (checkedPositions.contains(pos)) {
            uncheckItem(pos);
        } else {
            checkItem(pos);
        }
    }

    @Override
    public void switchAccount(int pos) {
        int id = accounts.get(pos).getAccountId();
        if (id == 0) {
            return;
        }
        accountManager.switchAccount(context, id);
        view.setCheckedItem(pos);
        updateUserInfo();
    }

    @Override
    public void onBottomButtonClick() {
        // In edit mode the bottom button deletes, and only asks for confirmation when at least one
        // row is selected.
        if (editMode) {
            if (!checkedPositions.isEmpty()) {
                view.showDeleteConfirm();
            }
            return;
        }

        // Before entering kids mode, default settings and usage time are created if missing; then
        // the main account is locked and the home screen shown.
        if (accountDb.getAccountSettings() == null) {
            accountDb.addDefaultSettings();
        }

        if (accountDb.isUsageTimeEmpty()) {
            accountDb.createUsageTime();
        }
        // enter kids mode
        accountManager.setMainAccountLocked(true);
        view.showHomeScreen();
    }

    @Override
    public void confirmDelete() {
        // Selected positions become ids before any removal because each removal shifts later
        // positions. With ids [5, 7, 9] and rows 2 and 0 checked, removeIds is [9, 5]; removing 9
        // leaves [5, 7], then 5 is found again by id at 0, leaving [7].
        ArrayList<Integer> removeIds = new ArrayList<>();
        for (int pos : checkedPositions) {
            view.setItemChecked(pos, false);
            removeIds.add(accounts.get(pos).getAccountId());
        }
        checkedPositions.clear();
        updateDeleteButtonState();
        LogUtils.logCollection(TAG, "delete accounts, remove id ", removeIds, ",");

        boolean dataUpdated = false;
        for (int id : removeIds) {
            boolean succ = AccountHelper.deleteAccount(context, accountDb, id);
            // An account whose delete fails stays in the list and on screen.
            if (succ) {
                dataUpdated = true;
                int pos = indexOfAccount(id);
                accounts.remove(pos);
                view.removeAccountItem(pos);
            }
        }
        if (dataUpdated) {
            // If the current account was removed, the first remaining one becomes current, or 0
            // when none is left, and the view and header follow.
            if (removeIds.contains(accountManager.getKidsAccountId())) {
                if (!accounts.isEmpty()) {
                    int id = accounts.get(0).getAccountId();
                    accountManager.switchAccount(context, id);
                } else {
                    accountManager.switchAccount(context, 0);
                }
                view.setCheckedItem(indexOfAccount(accountManager.getKidsAccountId()));
                updateUserInfo();
            }
            refreshAddButton();
            // refreshAddButton above does nothing while still in edit mode, so an emptied list
            // leaves edit mode here, restoring the buttons, before going home.
            if (accounts.isEmpty()) {
                exitEditMode();
                view.showHomeScreen();
            }
        }
    }

    @Override
    public void onAccountResult(int requestCode, Intent data) {
        switch (requestCode) {
            case 2: {
                int id = data.getIntExtra("account_id", 0);
                if (id == 0) {
                    return;
                }
                int pos = indexOfAccount(id);
                if (pos >= 0) {
                    return;
                }
                // The first account added to an empty list becomes the current one automatically.
                if (accounts.isEmpty()) {
                    // switch to first account automatically
                    accountManager.switchAccount(context, id);
                }
                AccountDbItem item = accountDb.getAccount(id, iconFactory);
                accounts.add(item);
                view.addAccountItem(item);
                view.setCheckedItem(indexOfAccount(accountManager.getKidsAccountId()));
                updateUserInfo();
                refreshAddButton();
            }
            break;
            case 3: {
                int id = data.getIntExtra("account_id", 0);
                if (id == 0) {
                    return;
                }
                int pos = indexOfAccount(id);
                if (pos < 0) {
                    return;
                }
                AccountDbItem item = accountDb.getAccount(id, iconFactory);
                // A null lookup means the account was removed in the editor, so it is dropped like
                // a delete; otherwise the row is replaced and the header refreshed only when it
                // shows this account.
                if (item == null) { // account deleted
                    accounts.remove(pos);
                    view.removeAccountItem(pos);
                    view.setCheckedItem(indexOfAccount(accountManager.getKidsAccountId()));
                    updateUserInfo();
                    refreshAddButton();
                } else { // account edited
                    accounts.set(pos, item);
                    view.updateAccountItem(pos, item);
                    if (id == accountManager.getKidsAccountId()) {
                        updateUserInfo();
                    }
                }
                if (accounts.isEmpty()) {
                    view.showHomeScreen();
                }
            }
            break;
        }
    }

    private void updateUserInfo() {
        // Falls back to an empty name and null icon when there is no current account or its record
        // is missing; the view then shows the default photo.
        String userName = "";
        Bitmap userIcon = null;
        int id = accountManager.getKidsAccountId();
        if (id != 0) {
            AccountDbItem account = accountDb.getAccount(id, iconFactory);
            if (account != null) {
                userName = account.getUserName();
                userIcon = account.getUserPhoto();
            }
        }
        view.showUserInfo(userName, userIcon);
    }

    private void refreshAddButton() {
        // Skipped in edit mode, where the bottom button belongs to deletion and the add button
        // stays hidden.
        if (!editMode) {
            updateEnterButtonState();
            updateAddButton();
        }
    }

    private void enterEditMode() {
        editMode = true;
        view.setEditMode(true);
        view.setBottomButtonText(context.getString(R.string.button_delete));
        view.setAddButtonVisible(false);
        updateDeleteButtonState();
    }

    private void exitEditMode() {
        editMode = false;
        checkedPositions.clear();
        view.setEditMode(false);
        view.setBottomButtonText(context.getString(R.string.button_enter));
        updateAddButton();
        updateEnterButtonState();
    }

    private void updateEnterButtonState() {
        if (!accounts.isEmpty()) {
            view.setBottomButtonEnabled(true);
        } else {
            view.setBottomButtonEnabled(false);
        }
    }

    private void updateDeleteButtonState() {
        if (!checkedPositions.isEmpty()) {
            view.setBottomButtonEnabled(true);
        } else {
            view.setBottomButtonEnabled(false);
        }
    }

    private void updateAddButton() {
        // The add button is hidden once three accounts exist.
        if (accounts.size() >= 3) {
            view.setAddButtonVisible(false);
        } else {
            view.setAddButtonVisible(true);
        }
    }

    private void checkItem(int pos) {
        checkedPositions.add(pos);
        view.setItemChecked(pos, true);
        updateDeleteButtonState();
    }

    /**
     * Takes an Integer so ArrayList.remove removes that value; with an int argument, remove(2)
     * would take the element at index 2 instead of the value 2.
     */
    private void uncheckItem(Integer pos) {
        checkedPositions.remove(pos);
        view.setItemChecked(pos, false);
        updateDeleteButtonState();
    }

    private int indexOfAccount(int id) {
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            if (id == accounts.get(i).getAccountId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void refresh() {
        // A nonzero working account id runs the same path as the bottom button, so resuming goes
        // straight back into kids mode.
        if (accountManager.getWorkingAccountId() != 0) {
            onBottomButtonClick();
        }
    }

    private boolean returnToHome() {
        // False when this launcher is the default home, so back handling continues; otherwise
        // another home is started and the press counts as handled.
        if (KidsModeUtils.isDefaultLauncher(context)) {
            Log.d(TAG, "back2OtherHome: kids Launcher is default home");
            return false;
        }
        Log.d(TAG, "back2OtherHome: start home");
        KidsModeNavigator.goHome(context);
        return true;
    }

    @Override
    public void release() {
        // Drops the view and context so the finished activity is no longer referenced.
        view = null;
        context = null;
    }
}
