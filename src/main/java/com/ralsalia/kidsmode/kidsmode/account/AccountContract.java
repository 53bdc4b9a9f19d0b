/*
 * Declares the two halves of the account management screen: a passive View that only draws what it
 * is told, and a Presenter that owns the account list and edit state and is driven by the
 * activity's lifecycle and click callbacks. Positions passed either way index the presenter's
 * account list, which the view keeps in the same order.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ralsalia.kidsmode.PresenterView;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;

import java.util.ArrayList;

/**
 * description  : MVP 接口
 */
public class AccountContract {

    interface View extends PresenterView<Presenter> {
        void showUserInfo(String name, Bitmap icon);

        void showAccounts(ArrayList<AccountDbItem> data);

        void addAccountItem(AccountDbItem item);

        void removeAccountItem(int pos);

        void updateAccountItem(int pos, AccountDbItem item);

        /**
         * Marks only the current account's radio button; setItemChecked below toggles edit-mode
         * selection instead.
         */
        void setCheckedItem(int pos);

        void setItemChecked(int pos, boolean checked);

        void setEditMode(boolean edit);

        void setBottomButtonEnabled(boolean enabled);

        void setBottomButtonText(String text);

        void setAddButtonVisible(boolean visible);

        void showHomeScreen();

        void showDeleteConfirm();

        Context getContext();

        void startActivityForResult(Intent intent, int requestCode);
    }

    interface Presenter {
        void init(Intent intent);

        void saveState(Bundle bundle);

        void restoreState(Bundle bundle);

        void onAddAccount();

        void onEditAccount(int pos);

        void onItemLongClick(int pos);

        boolean handleBackPress();

        void onItemClick(int pos);

        void switchAccount(int pos);

        void onBottomButtonClick();

        void confirmDelete();

        /**
         * The activity forwards only successful results; the request code tells an added account
         * from an edited one.
         */
        void onAccountResult(int requestCode, Intent data);

        void refresh();

        void release();
    }

}
