/*
 * Hosts the account management screen as the passive view of its presenter. It creates the
 * presenter, which binds itself back through setPresenter, finds its views, and then asks the
 * presenter to fill the screen; later clicks, long clicks, back presses, activity results and
 * state save/restore are forwarded as list positions. The items list mirrors the child order of
 * listRoot and the presenter's account list, so a position means the same account on both sides;
 * adding appends to both and removing takes the same index from both.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.MessageDialog;
import com.ralsalia.kidsmode.kidsmode.data.dao.AccountDbItem;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

import java.util.ArrayList;

/**
 * description  : 主账户管理页面
 */
public class ManageAccountActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, AccountContract.View {

    private TextView userNameView;
    private ImageView photoView;
    private LinearLayout listRoot;
    private View bottomButton;
    private TextView bottomButtonText;
    private TextView addAccountView;
    private ArrayList<AccountListViewItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private AccountContract.Presenter presenter;
    private Resources resources;
    private boolean isRtl;
    /**
     * Non-null only while a delete confirmation is open; dismissDeleteDialog clears it.
     */
    private MessageDialog deleteDialog;
    private RelativeLayout listRootLayout;

    @Override
    public void setPresenter(Object presenter) {
        // The presenter's constructor calls this, which is how the presenter field gets set before
        // onCreate uses it.
        bindPresenter((AccountContract.Presenter) presenter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Constructed first so presenter is bound by the time init runs below; the instance is
        // kept only through that back reference.
        new ManageAccountPresenter(this);
        inflater = LayoutInflater.from(this);

        resources = getResources();
        isRtl = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        getWindow().setBackgroundDrawableResource(R.color.account_bg_color);
        setContentView(R.layout.activity_manage_account);

        userNameView = (TextView) findViewById(R.id.user_name);
        photoView = (ImageView) findViewById(R.id.iv_photo);
        listRoot = (LinearLayout) findViewById(R.id.list_root);
        bottomButton = findViewById(R.id.bottom_btn);
        bottomButton.setOnClickListener(this);
        bottomButtonText = (TextView) findViewById(R.id.bottom_btn_text);

        addAccountView = (TextView) findViewById(R.id.add_new_account);
        addAccountView.setOnClickListener(this);

        listRootLayout = (RelativeLayout) findViewById(R.id.list_root_rl);

        // Runs last because init immediately pushes accounts, user info and button states into the
        // views found above.
        presenter.init(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen lets the presenter decide whether to go straight back into
        // kids mode.
        presenter.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release comes before nulling so the presenter drops its own view and context references.
        presenter.release();
        presenter = null;
        dismissDeleteDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        presenter.restoreState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by type and other views by a tag holding their owning row; a row absent
        // from items yields position -1.
        if (v == bottomButton) {
            presenter.onBottomButtonClick();
        } else if (v == addAccountView) {
            presenter.onAddAccount();
        } else if (v instanceof AccountListViewItem) {
            int pos = indexOfItem((AccountListViewItem) v);
            presenter.onItemClick(pos);
        } else {
            Object tag = v.getTag();
            if (tag instanceof AccountListViewItem) {
                int pos = indexOfItem(((AccountListViewItem) tag));
                // The edit icon opens the editor for that row, a radio button switches the current
                // account; other tagged views do nothing.
                if (v.getId() == R.id.edit) {
                    presenter.onEditAccount(pos);
                } else if (v instanceof RadioButton) {
                    presenter.switchAccount(pos);
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child activities are ignored, so the presenter only sees results that carry an
        // account id.
        if (resultCode == RESULT_OK) {
            presenter.onAccountResult(requestCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // True means the presenter consumed the press (left edit mode, sent the user to another
        // home, or blocks leaving), so the activity stays open.
        if (presenter.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    public void bindPresenter(AccountContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showUserInfo(String userName, Bitmap photo) {
        userNameView.setText(userName);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.contact_no_photo);
        }
    }

    @Override
    public void showAccounts(ArrayList<AccountDbItem> accounts) {
        for (AccountDbItem account : accounts) {
            addAccountItem(account);
        }
    }

    @Override
    public void setCheckedItem(int position) {
        // Only the row at position is checked; -1 or an out-of-range value unchecks every row.
        // With three rows, position 1 checks just the middle one.
        int size = items.size();
        for (int index = 0; index < size; index++) {
            boolean isChecked = position == index;
            items.get(index).setRadioCheckedState(isChecked);
        }
    }

    @Override
    public void updateAccountItem(int pos, AccountDbItem account) {
        items.get(pos).setAccountInfo(account.getUserName(), account.getUserPhoto());
    }

    @Override
    public void addAccountItem(AccountDbItem account) {
        // Inflated without a parent, so size and margins come from explicit LinearLayout params;
        // inserting at the current child count appends, keeping listRoot and items in the same
        // order.
        AccountListViewItem item = (AccountListViewItem) inflater.inflate(R.layout.account_list_item, null);
        int itemHeight = resources.getDimensionPixelSize(R.dimen.account_list_item_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        int h = resources.getDimensionPixelSize(R.dimen.account_main_page_btn_margin_horizontal);
        int v = resources.getDimensionPixelSize(R.dimen.account_main_page_btn_margin_vertical);
        layoutParams.setMargins(h, v, h, v);
        int count = listRoot.getChildCount();
        listRoot.addView(item, count, layoutParams);
        items.add(item);
        item.setAccountInfo(account.getUserName(), account.getUserPhoto());
        updateAddButtonLayout();
    }

    @Override
    public void removeAccountItem(int position) {
        // Removes the same index from items and from listRoot to keep both in step with the
        // presenter's list.
        AccountListViewItem item = this.items.remove(position);
        listRoot.removeView(item);
        updateAddButtonLayout();
    }

    private void updateAddButtonLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addAccountView.getLayoutParams();
        // With rows, the add button sits below the list; with none, the list is hidden and the
        // button is centred vertically. Each branch removes the other rule first so the two
        // placements never combine.
        if (items != null && items.size() > 0) {
            listRoot.setVisibility(View.VISIBLE);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.BELOW, R.id.list_root);
        } else {
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            listRoot.setVisibility(View.GONE);
        }
        addAccountView.setLayoutParams(params);
    }

    @Override
    public void setEditMode(boolean edit) {
        // Edit mode swaps each row's radio button and edit icon for a selection checkbox and
        // changes its root click state; leaving edit mode restores them.
        for (AccountListViewItem item : items) {
            if (edit) {
                item.setRootClickState(true);
                item.showCheckBox();
                item.hideEditIcon();
            } else {
                item.setRootClickState(false);
                item.showRadioButton();
                item.showEditIcon();
            }
        }
    }

    @Override
    public void setItemChecked(int position, boolean checked) {
        items.get(position).setItemChecked(checked);
    }

    @Override
    public void setBottomButtonEnabled(boolean enable) {
        bottomButton.setEnabled(enable);
    }

    @Override
    public void setBottomButtonText(String text) {
        bottomButtonText.setText(text);
    }

    @Override
    public void setAddButtonVisible(boolean visible) {
        addAccountView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showHomeScreen() {
        KidsModeNavigator.redirectIfLocked(this);
    }

    @Override
    public void showDeleteConfirm() {
        // A new dialog is built on each call; cancel only dismisses, while OK has the presenter
        // delete the checked accounts before dismissing.
        deleteDialog = new MessageDialog(this);
        deleteDialog.setMessage(R.string.delete_account_tips);
        deleteDialog.setFirstButtonText(R.string.button_cancel);
        deleteDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDeleteDialog();
            }
        });
        deleteDialog.setSecondButtonText(R.string.button_ok);
        deleteDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirmDelete();
                dismissDeleteDialog();
            }
        });
        deleteDialog.build();
        deleteDialog.show();
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof AccountListViewItem) {
            int pos = indexOfItem((AccountListViewItem) v);
            presenter.onItemLongClick(pos);
        }
        // Returns true for every view, so the long press is consumed and not followed by a click.
        return true;
    }

    /**
     * Compares by identity and returns -1 when the view is not in items.
     */
    private int indexOfItem(AccountListViewItem item) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (item == items.get(i)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Context getContext() {
        return this;
    }

}
