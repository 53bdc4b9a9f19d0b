/*
 * Base for full-screen guide overlays that close on a tap of either the exit view or the highlight
 * area and report which one to a GuideListener. A subclass constructor sets rootView, then calls
 * findViews before setListeners and createPopupWindow before configurePopup, since each later step
 * reads fields the earlier one sets.
 */
package com.ralsalia.kidsmode.kidsmode.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.tcl.kidsmode.R;

public abstract class GuidePopup implements View.OnClickListener {
    // this view is the actual content
    // which user see
    protected ViewGroup rootView;
    protected Context context;

    protected PopupWindow popupWindow;

    protected ImageView exitButton;
    protected RelativeLayout highlightLayout;

    // guide事件监听
    protected GuideListener listener;

    public interface GuideListener {
        void onHighlightClick();

        void onExitClick();
    }

    /**
     * Leaves all fields null, so a subclass using it must set context, listener and rootView
     * itself.
     */
    public GuidePopup() {
    }

    public GuidePopup(Context context, int layoutId, GuideListener listener) {
        this.context = context;
        // init root view
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = (ViewGroup) inflater.inflate(layoutId, null, false);

        this.listener = listener;
    }

    protected void createPopupWindow() {
        // The final false makes the window non-focusable; both sizes fill the parent.
        popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
    }

    public View getGuideView() {
        return rootView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    protected void findViews() {
        exitButton = (ImageView) rootView.findViewById(R.id.exit);
        highlightLayout = (RelativeLayout) rootView.findViewById(R.id.highlight);
    }

    protected void setListeners() {
        exitButton.setOnClickListener(this);
        highlightLayout.setOnClickListener(this);
    }

    protected void configurePopup() {
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // With clipping off the window may be drawn past the screen edges.
        popupWindow.setClippingEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Ids of other views fall through; in both handled cases the popup is dismissed before the
        // callback runs, and listener must be non-null.
        switch (v.getId()) {
            case R.id.exit:
                getPopupWindow().dismiss();
                listener.onExitClick();
                break;
            case R.id.highlight:
                getPopupWindow().dismiss();
                listener.onHighlightClick();
                break;
        }
    }

    protected abstract void initContent();

}
