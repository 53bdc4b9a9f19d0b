/*
 * Builds a dimmed full-screen guide that frames a copy of a target view at that view's screen
 * position. The constructor puts the copy into the highlight container, sizes and places the
 * container from the GuideHighlight rectangle, then runs the shared setup steps.
 */
package com.ralsalia.kidsmode.kidsmode.a;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tcl.kidsmode.R;

public class HighlightGuidePopup extends GuidePopup {

    public HighlightGuidePopup(Context context, int layoutId, final GuideListener listener, GuideHighlight guideHighlight
            , final View clonedView) {
        // Uses the empty base constructor, so these fields and rootView are set here instead.
        this.context = context;
        this.listener = listener;

        // init root view
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = (ViewGroup) inflater.inflate(layoutId, null, false);
        RelativeLayout highlight = (RelativeLayout) rootView.findViewById(R.id.highlight);
        // clonedView must not already have a parent, or addView throws.
        highlight.addView(clonedView);
        // place the highlight area over the target view
        RelativeLayout.LayoutParams highlightLp = (RelativeLayout.LayoutParams) highlight.getLayoutParams();
        // Example: a rect of left 40, top 300, right 240, bottom 380 gives margins 300 and 40 and
        // a 200 by 80 box; fractions are truncated, and the cast needs highlight's parent to be a
        // RelativeLayout.
        highlightLp.topMargin = (int) guideHighlight.getTargetRect().top;
        highlightLp.setMarginStart((int) guideHighlight.getTargetRect().left);
        highlightLp.width = (int) (guideHighlight.getTargetRect().right - guideHighlight.getTargetRect().left);
        highlightLp.height = (int)(guideHighlight.getTargetRect().bottom - guideHighlight.getTargetRect().top);
        highlight.setLayoutParams(highlightLp);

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
        Log.d("KidsSettingsActivity", "showAtLocation: ");
            getPopupWindow().showAtLocation(anchorView
                    , gravity, x, y);
    }

    @Override
    protected void configurePopup() {
        super.configurePopup();
        // Alpha 0xb2 is 178 of 255, roughly 70% black over the screen.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xb2000000));
    }
}
