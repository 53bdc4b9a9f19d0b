/*
 * One row of the account list, usable only inside ManageAccountActivity, which receives its long
 * clicks and the clicks of its edit icon, its radio button and, when enabled, the whole row. A row
 * shows a name and photo and switches between a radio button and a check box; setRootClickState
 * decides whether taps reach the children or the row itself. Children are looked up in
 * onFinishInflate, so the setters below assume the row was inflated from a layout.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tcl.kidsmode.R;

public class AccountListViewItem extends LinearLayout {
    private ImageView photoView;
    private RadioButton radioButton;
    private ImageView editButton;
    private TextView nameView;
    private CheckBox checkBox;
    private ManageAccountActivity activity;
    private boolean rootClickEnabled = false;

    public AccountListViewItem(Context context) {
        this(context, null);
    }

    public AccountListViewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountListViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AccountListViewItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Any other context throws, since the row hands its clicks to that activity.
        if (context instanceof ManageAccountActivity) {
            activity = (ManageAccountActivity) context;
            this.setOnLongClickListener(activity);
        } else {
            throw new RuntimeException("AccountListItem must used in ManageAccountActivity");
        }

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) this.findViewById(R.id.user_name);
        photoView = (ImageView) this.findViewById(R.id.iv_photo);
        editButton = (ImageView) this.findViewById(R.id.edit);
        editButton.setOnClickListener(activity);
        // The tag gives the activity's shared click handler the row that the tapped child belongs
        // to.
        editButton.setTag(this);

        radioButton = (RadioButton) this.findViewById(R.id.radio);
        // Lookups by id are done first because the id is cleared here; the checked state then
        // changes only through the button itself and setRadioCheckedState.
        radioButton.setId(NO_ID); // disable the radio group checked manager
        radioButton.setOnClickListener(activity);
        radioButton.setTag(this);

        checkBox = (CheckBox) this.findViewById(R.id.check_box);
        checkBox.setId(NO_ID);// 取消单选复选对checked的管理
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While root clicks are on, every touch is taken from the children, so the edit icon and
        // radio button get no taps and the row's own click listener fires.
        if (rootClickEnabled) {
            return true;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    public void setAccountInfo(String name, Bitmap bitmap) {
        nameView.setText(name);
        // A null bitmap falls back to the default no-photo image.
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        } else {
            photoView.setImageResource(R.drawable.contact_no_photo);
        }
    }

    public void setRadioCheckedState(boolean checked) {
        radioButton.setChecked(checked);
    }

    /**
     * 只能设置当前的item是否能够被点击
     */
    public void setRootClickState(boolean enable) {
        rootClickEnabled = enable;
        // The click listener is set or cleared together with the flag, so interception and row
        // clicks stay in step.
        if (enable) {
            this.setOnClickListener(activity);
        } else {
            this.setOnClickListener(null);
        }
    }

    public void showCheckBox() {
        checkBox.setVisibility(VISIBLE);
        radioButton.setVisibility(GONE);
    }


    public void showRadioButton() {
        radioButton.setVisibility(VISIBLE);
        checkBox.setVisibility(GONE);
        // 强制隐去被选中的checkBox
        checkBox.setChecked(false);
    }

    public void hideEditIcon() {
        editButton.setVisibility(GONE);
    }

    public void showEditIcon() {
        editButton.setVisibility(VISIBLE);
    }

    public void setItemChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
}
