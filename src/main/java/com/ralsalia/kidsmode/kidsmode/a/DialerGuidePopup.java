/*
 * Shows the dialer guide overlay: the base constructor inflates kids_guide_dialer, then the setup
 * steps wire its exit and highlight views and build the full-screen popup, which show places on
 * screen.
 */
package com.ralsalia.kidsmode.kidsmode.a;

import android.content.Context;
import android.view.View;

import com.tcl.kidsmode.R;

public class DialerGuidePopup extends GuidePopup {

    public DialerGuidePopup(Context context, GuideListener listener) {
        super(context, R.layout.kids_guide_dialer, listener);

        initContent();

        findViews();

        setListeners();

        createPopupWindow();

        configurePopup();
    }

    @Override
    protected void initContent() {
    }

    public void show(final View anchorView, final int gravity, final int x, final int y) {
        getPopupWindow().showAtLocation(anchorView
                , gravity, x, y);
    }
}
