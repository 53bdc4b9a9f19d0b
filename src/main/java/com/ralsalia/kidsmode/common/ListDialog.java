/*
 * Wraps an AlertDialog built from the list popup layout, which holds a title, a content area the
 * caller fills through getContentLayout, and three buttons. The constructor reads the width and
 * header sizes from resources and registers a show listener that applies them once the dialog is
 * shown. Callers set the texts and the listener, call build to hide every button or title left
 * with empty text, then call show. Only the first button has setters here, so the second and third
 * stay hidden unless the inflated layout already gives them text.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tcl.kidsmode.R;

public class ListDialog {

    private TextView titleView;
    private ImageView titleDivider;
    private TextView firstButton, secondButton, thirdButton;
    private LinearLayout contentLayout;

    private LayoutInflater inflater;
    private FrameLayout rootView;
    /**
     * Package-visible and assigned once in the constructor; every method of this class acts on
     * this single dialog.
     */
    final AlertDialog dialog;

    public ListDialog(Context context) {
        final int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        final int headerHeight = context.getResources().getDimensionPixelSize(R.dimen.dialog_header_height);
        final int headerGap = context.getResources().getDimensionPixelSize(R.dimen.dialog_header_gap);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root view gets no parent layout params at this
        // point; setView attaches it to the dialog afterwards.
        rootView = (FrameLayout) inflater.inflate(R.layout.popup_list_window, null);
        dialog = new AlertDialog.Builder(context).setView(rootView).create();
        // A no-argument ColorDrawable is transparent, so the default dialog window background is
        // replaced and only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        titleView = rootView.findViewById(R.id.title);
        titleDivider = rootView.findViewById(R.id.title_divider);
        contentLayout = rootView.findViewById(R.id.content_layout);
        firstButton = rootView.findViewById(R.id.bt_first);
        secondButton = rootView.findViewById(R.id.bt_second);
        thirdButton = rootView.findViewById(R.id.bt_third);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // This looks up dialog_content_layout, a different view from the contentLayout
                // field read in the constructor, and the local variable hides that field inside
                // this method.
                LinearLayout contentLayout = rootView.findViewById(R.id.dialog_content_layout);

                // Runs on every show. It sets the window width to dialogWidth and pushes the
                // content down by headerHeight minus headerGap; for example, 120 px and 24 px give
                // a top margin of 96 px.
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = dialogWidth;
                dialog.getWindow().setAttributes(layoutParams);
                // The cast holds only while dialog_content_layout's parent in the layout is a
                // FrameLayout.
                FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                contentLayoutParams.topMargin = headerHeight - headerGap;
                contentLayout.setLayoutParams(contentLayoutParams);
            }
        });
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public void setTitle(int resourceId) {
        titleView.setText(resourceId);
    }

    public void setFirstButtonText(int resourceId) {
        firstButton.setText(resourceId);
    }

    public void setFirstButtonListener(View.OnClickListener listener) {
        firstButton.setOnClickListener(listener);
    }

    public AlertDialog build() {
        // Visibility is decided from the text present at this moment, so call build after every
        // setter and before show; show itself does not call it.
        updateVisibility(titleView);
        updateVisibility(firstButton);
        updateVisibility(secondButton);
        updateVisibility(thirdButton);
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    private void updateVisibility(TextView view) {
        // Null or empty text sets the view to GONE, so it takes no space in the layout; any other
        // text makes it VISIBLE.
        if (view.getText() != null && !"".equals(view.getText())) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        // Dismisses only a dialog that is currently showing, so calling this twice, or before
        // show, does nothing.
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
