/*
 * Adapts the stored contact list to the dialer grid and handles dialing. Each cell shows a
 * contact's name above its icon, or a placeholder when the name is blank. When a contact has
 * several numbers, the activity calls showPhonePopup, which lists them in a dialog. Tapping a row
 * reads the number back from the row's tag and passes it to dial, which starts a direct call only
 * if the call permission is held.
 */
package com.ralsalia.kidsmode.kidsmode.dialer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.ListDialog;
import com.ralsalia.kidsmode.kidsmode.data.dao.ContactDbItem;
import com.ralsalia.kidsmode.kidsmode.prevent.ObserverService;

import java.util.ArrayList;
import java.util.List;

public class KidsDialerAdapter extends BaseAdapter implements View.OnClickListener{
    private Context context;
    /**
     * Starts empty, so getCount is zero before the first setContacts; after that it holds the list
     * passed in, not a copy.
     */
    private List<ContactDbItem> contacts = new ArrayList<>();
    /**
     * At most one number popup is tracked; showing a new one closes the old one first.
     */
    private ListDialog popupDialog;
    private LayoutInflater inflater;
    private Resources resources;
    private DialerContract.DialerPresenter presenter;

    public KidsDialerAdapter(Context context, DialerContract.DialerPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = this.context.getResources();
    }

    public void setContacts(List<ContactDbItem> contacts) {
        // A null list is ignored, and the grid keeps its current contacts.
        if (contacts != null) {
            this.contacts = contacts;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KidsDialerItemView item;
        if (convertView == null) {
            // New cells get a fixed id; recycled cells are reused as they are, and only their tag,
            // text and icon are reset below.
            item = (KidsDialerItemView) inflater.inflate(R.layout.kids_dialer_grid_item, null);
            item.setId(R.id.kids_dialer_grid_item);
        } else {
            item = (KidsDialerItemView) convertView;
        }

        // hold position id in this view
        item.setTag(position);
        ContactDbItem contact = (ContactDbItem) getItem(position);
        String name = contact.getName();
        // A null or empty name shows the no-contact string instead.
        item.setText((name == null || "".equals(name)) ? resources.getString(R.string.nocontact) : name);
        item.setIcon(contact.getIcon());
        return item;
    }

    public void showPhonePopup(List<String> numbers) {
        // Fewer than two numbers opens nothing; the activity dials a single number directly.
        if (numbers == null || numbers.size() < 2) {
            return;
        }

        // Closes any earlier popup so only one list is on screen.
        dismissPopup();

        popupDialog = new ListDialog(context);
        LinearLayout layout = popupDialog.getContentLayout();

        int itemHeight = (int) resources.getDimension(R.dimen.dialog_list_item_height);
        for (int i = 0; i < numbers.size(); ++i) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.popup_list_item, null);
            TextView textView = (TextView) item.findViewById(R.id.tv_title);
            textView.setClickable(false);
            ImageView imageView = (ImageView) item.findViewById(R.id.iv_icon);
            imageView.setVisibility(View.GONE);
            // Each row is a full-width frame of the list item height, with start and end margins
            // taken from the dialog dimensions.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight);
            (lp).setMarginStart((int) resources.getDimension(R.dimen.dialog_margin_start));
            (lp).setMarginEnd((int) resources.getDimension(R.dimen.dialog_margin_end));
            final String num = numbers.get(i);
            textView.setText(num);
            // The number is stored as the row's tag; dialFromView reads it back on click.
            item.setTag(num);
            item.setOnClickListener(this);
            // All rows share this id, which onClick uses to send row taps to dialFromView.
            item.setId(R.id.popup_list_item);
            layout.addView(item, lp);
        }

        popupDialog.build();
        popupDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_list_item:
                dialFromView(v);
                break;
            default:
                break;
        }
    }

    private void dialFromView(View v) {
        dismissPopup();
        Object obj = v.getTag();
        // A tag that is not a string is ignored, so tapping that view only closes the popup.
        if (obj != null && obj instanceof String) {
            dial((String)obj);
        }
    }

    public void dial(String number) {
        try {
            String target = "tel:" + number;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(target));
            // Without the call permission the method returns silently: no call starts and nothing
            // is shown.
            if (ActivityCompat.checkSelfPermission(context,Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            context.startActivity(intent);
            // Reached only after startActivity returns without throwing.
            ObserverService.setSkipPwdCheck();
        } catch (Exception e) {
            Log.e("KidsDialerListAdapter", "dial exception: num:" + number);
            e.printStackTrace();
        }
    }

    public void dismissPopup() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

}
