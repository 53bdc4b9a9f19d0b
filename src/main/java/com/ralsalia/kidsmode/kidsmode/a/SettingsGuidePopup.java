/*
 * Shows the settings guide overlay from kids_guide_settings and, unlike the other guides, tells
 * its listener once the popup is shown.
 */
package com.ralsalia.kidsmode.kidsmode.a;

import android.content.Context;
import android.view.View;

import com.tcl.kidsmode.R;

public class SettingsGuidePopup extends GuidePopup {


    public SettingsGuidePopup(Context context, final SettingsGuideListener listener) {
        super(context, R.layout.kids_guide_settings, listener);

        initContent();

        findViews();

        setListeners();

        createPopupWindow();

        configurePopup();
    }

    @Override
    protected void initContent() {
    }

    /**
     * The cast below cannot fail because the constructor only accepts a SettingsGuideListener;
     * onGuideShown runs after showAtLocation returns.
     */
    public void show(final View anchorView, final int gravity, final int x, final int y) {
        getPopupWindow().showAtLocation(anchorView
                    , gravity, x, y);
        // notify the listener that the guide is shown
        ((SettingsGuideListener)listener).onGuideShown();
    }

    public interface SettingsGuideListener extends GuideListener {
        void onGuideShown();
    }
}
