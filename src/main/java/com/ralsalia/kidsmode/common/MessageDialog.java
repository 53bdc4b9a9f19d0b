/*
 * Wraps an AlertDialog built from the popup layout, which holds a title, a message and three
 * buttons, each set from string resource ids. The constructor reads the dialog width and header
 * sizes and registers a show listener that sizes the window and offsets the content once the
 * dialog is shown. Callers set the texts, listeners and cancelability, call build to hide any text
 * view left empty, then call show, which also requests focus for the root view.
 */
package com.ralsalia.kidsmode.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;

public class MessageDialog {

    /**
     * All five views come from the inflated popup_window layout. Setters write into them right
     * away, but whether each one is shown is settled only when build runs.
     */
    private TextView titleView, messageView, firstButton, secondButton, thirdButton;
    private LayoutInflater inflater;
    private FrameLayout rootView;
    final AlertDialog dialog;

    public MessageDialog(Context context) {
        final int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        final int gap = context.getResources().getDimensionPixelSize(R.dimen.dialog_header_gap);
        final int headerHeight = context.getResources().getDimensionPixelSize(R.dimen.dialog_header_height);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root view gets no parent layout params until setView
        // attaches it to the dialog.
        rootView = (FrameLayout) inflater.inflate(R.layout.popup_window, null);
        dialog = new AlertDialog.Builder(context).setView(rootView).create();
        // A no-argument ColorDrawable is transparent, so the window's default background is
        // replaced and only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        titleView = rootView.findViewById(R.id.title);
        messageView = rootView.findViewById(R.id.content);
        firstButton = rootView.findViewById(R.id.bt_first);
        secondButton = rootView.findViewById(R.id.bt_second);
        thirdButton = rootView.findViewById(R.id.bt_third);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The content container is looked up by dialog_content_layout each time the dialog
                // is shown, rather than kept in a field.
                LinearLayout contentLayout = rootView.findViewById(R.id.dialog_content_layout);

                // Runs on every show. The window width becomes dialogWidth, overriding the width
                // the dialog window otherwise gets.
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = dialogWidth;
                dialog.getWindow().setAttributes(layoutParams);
                FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                // The top margin is the header height minus the gap; for example, a header of 120
                // px and a gap of 24 px give 96 px. The cast above requires the container's parent
                // to be a FrameLayout.
                contentLayoutParams.topMargin = headerHeight - gap;
                contentLayout.setLayoutParams(contentLayoutParams);
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        // When false, the back key no longer cancels the dialog; dismiss still closes it.
        dialog.setCancelable(cancelable);
    }

    public void setTitle(int resourceId) {
        titleView.setText(resourceId);
    }

    public void setMessage(int resourceId) {
        messageView.setText(resourceId);
    }

    public void setFirstButtonText(int resourceId) {
        firstButton.setText(resourceId);
    }

    public void setSecondButtonText(int resourceId) {
        secondButton.setText(resourceId);
    }

    public void setThirdButtonText(int resourceId) {
        thirdButton.setText(resourceId);
    }

    public void setFirstButtonListener(View.OnClickListener listener) {
        firstButton.setOnClickListener(listener);
    }

    public void setSecondButtonListener(View.OnClickListener listener) {
        secondButton.setOnClickListener(listener);
    }

    public void setThirdButtonListener(View.OnClickListener listener) {
        thirdButton.setOnClickListener(listener);
    }

    public AlertDialog build() {
        // Each of the five views is shown only if its text is non-empty at this moment, so call
        // build after all setters and before show.
        updateVisibility(titleView);
        updateVisibility(messageView);
        updateVisibility(firstButton);
        updateVisibility(secondButton);
        updateVisibility(thirdButton);
        return dialog;
    }

    public void show() {
        dialog.show();
        // Focus is requested after show, when the root view is attached to the dialog's window.
        rootView.requestFocus();
    }

    private void updateVisibility(TextView view) {
        // Null or empty text sets the view to GONE so it takes no space; any other text makes it
        // VISIBLE.
        if (view.getText() != null && !"".equals(view.getText())) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        // Dismisses only while the dialog is showing, so repeated calls, or a call before show, do
        // nothing.
        if (dialog == null) {
            return;
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (dialog == null) {
            return false;
        }

        return dialog.isShowing();
    }
}
