/*
 * Speech-bubble panel holding a centered title and an edit button, both created in code with the
 * ids tv_pwd_title and edit_pwd that BasePasswordActivity looks up. Orientation and layout
 * direction are read once in the constructor. onMeasure then sizes the title and places the button
 * as fractions of the space it is given, and switches to a larger title block when the edit button
 * is GONE. Margins go on the start side and are mirrored for right-to-left layouts.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tcl.kidsmode.R;

public class PwdTips extends FrameLayout {

    private Resources resources;
    private boolean landscape;
    private boolean rtl;

    private TextView titleView;
    private ImageButton editButton;

    public PwdTips(Context context) {
        this(context, null);
    }

    public PwdTips(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PwdTips(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PwdTips(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        resources = context.getResources();
        // Both flags are captured only at construction, so a later configuration change is seen
        // only by a newly created view.
        landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        rtl = resources.getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        initViews(context);
    }

    private void initViews(Context context) {
        // Landscape picks a different background drawable, matched by the different title
        // fractions in onMeasure.
        this.setBackgroundResource(landscape ? R.drawable.ic_pwd_tips_reverse : R.drawable.ic_pwd_tips);

        titleView = new TextView(context);
        titleView.setId(R.id.tv_pwd_title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(resources.getString(R.string.create_password_title));
        titleView.setTextColor(ContextCompat.getColor(context, R.color.create_password_title_text_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.create_password_title_text_size));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Long titles wrap to at most three lines and then end with an ellipsis.
        titleView.setMaxLines(3);
        this.addView(titleView);

        // 'edit' btn
        editButton = new ImageButton(context);
        editButton.setId(R.id.edit_pwd);
        editButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        editButton.setImageResource(R.drawable.ic_edit_pwd);
        editButton.setBackgroundColor(Color.TRANSPARENT);
        this.addView(editButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int titleMarginY;
        int titleMarginX;
        int titleWidth;
        int titleHeight;

        // Only GONE drops the button from the layout, so an INVISIBLE button still keeps its space
        // above the title.
        boolean hasEditButton = editButton.getVisibility() != GONE;

        // With the button, the title sits lower to leave room for it. For example, portrait
        // 1000×500 gives a 700×200 title at x 150, y 150. Without the button, the same size gives
        // 600×290 at x 200, y 62.
        if (hasEditButton) {
            titleWidth = (int)(width * (landscape ? 0.7f : 0.7f));
            titleHeight = (int)(height * (landscape ? 0.47f : 0.4f));
            titleMarginY = (int)(height * (landscape ? 0.36f : 0.3f));
            titleMarginX = (int)(width * (landscape ? (rtl ? 0.19f : 0.12f) : 0.15f));
        } else {
            titleWidth = (int)(width * (landscape ? 0.6f : 0.6f));
            titleHeight = (int)(height * (landscape ? 0.67f : 0.58f));
            titleMarginY = (int)(height * (landscape ? 0.19f : 0.124f));
            titleMarginX = (int)(width * (landscape ? (rtl ? 0.23f : 0.16f) : 0.2f));
        }

        // layout title
        LayoutParams params = (LayoutParams)titleView.getLayoutParams();
        params.width = titleWidth;
        params.height = titleHeight;
        // Only the start-side margin is set, left in left-to-right and right in right-to-left, so
        // the title keeps the same offset from the start edge.
        params.setMargins(rtl ? 0 : titleMarginX, titleMarginY, rtl ? titleMarginX : 0, 0);

        if (hasEditButton) {
            //layout edit button
            int buttonSize = resources.getDimensionPixelSize(R.dimen.edit_password_btn_size);
            int marginToTitle = resources.getDimensionPixelSize(R.dimen.edit_password_btn_margin_to_title);
            // Centres the button over the title and places it marginToTitle above it. For example,
            // a title at x 150 and 700 wide with a 60 px button gives x 470, and a title at y 150
            // with a 10 px gap gives y 80. The y margin is clamped at 0 when the title is too
            // close to the top.
            int buttonMarginX = titleMarginX + (titleWidth - buttonSize) / 2;
            int buttonMarginY = Math.max(0, titleMarginY - marginToTitle - buttonSize);
            LayoutParams paramsEdit = (LayoutParams)editButton.getLayoutParams();
            paramsEdit.width = buttonSize;
            paramsEdit.height = buttonSize;
            paramsEdit.setMargins(rtl ? 0 : buttonMarginX, buttonMarginY, rtl ? buttonMarginX : 0, 0);
            // Padding is removed so the image fills the whole square.
            editButton.setPadding(0,0,0,0);
        }

        // The incoming sizes are forced to EXACTLY, so the panel takes all the space offered
        // whatever the parent's mode, and under UNSPECIFIED that size may be 0.
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }
}
