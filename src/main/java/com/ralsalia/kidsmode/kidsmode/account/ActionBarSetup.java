/*
 * Builds the shared frame of the account pages: sets the window background and the animal
 * background layout, then inflates the caller's layout into its scroll container. The optional
 * animal banner, title bar and half-overlapping bottom button each change the container's margins
 * and padding, so the steps depend on each other: the banner height must be known before the
 * container top is set, and the bottom button height feeds both the container bottom and the
 * button's own negative margin.
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.common.DisplayUtils;

/**
 * description  : 设置账户视图
 */
public class ActionBarSetup {

    /**
     * setup Layout of the account pages
     */
    public static void setupAccountLayout(final Activity activity, int layout, boolean useAnimal,
                                          boolean useBottomButton, String title) {
        Resources res = activity.getResources();
        Point realSize = DisplayUtils.getRealSize(activity);
        int maxWidth = realSize.x;
        activity.getWindow().setBackgroundDrawableResource(R.color.account_bg_color);
        activity.setContentView(R.layout.background_account_animal);

        ImageView animalImage = (ImageView) activity.findViewById(R.id.account_animal);
        int animalTop = 0;
        int animalImageH = 0;
        // The banner is decoded to the screen width minus both side margins, so its height, read
        // back from the bitmap, follows its aspect ratio.
        if (useAnimal) {
            int hMargin = res.getDimensionPixelSize(R.dimen.account_animal_margin_horizontal);
            int animalImageW = maxWidth - 2 * hMargin;
            Bitmap b = BitmapUtils.decodeScaledBitmap(activity,
                    R.drawable.kids_mode_animals, animalImageW);
            animalImage.setImageBitmap(b);
            animalTop = res.getDimensionPixelSize(R.dimen.account_animal_margin_top);
            animalImageH = b.getHeight();
        } else {
            animalImage.setVisibility(View.GONE);
        }

        int bottomButtonH = res.getDimensionPixelSize(R.dimen.account_bottom_button_height);

        ViewGroup rootContainer = (ViewGroup) activity.findViewById(R.id.container);
        RelativeLayout.LayoutParams contentPara = (RelativeLayout.LayoutParams) rootContainer.getLayoutParams();
        int containerTop;
        if (useAnimal) {
            // The container starts 2.5% of the banner height above the banner's bottom edge so the
            // two overlap slightly; for a 400 px banner with top margin 20 the top is 20 + 400 -
            // 10 = 410.
            containerTop = animalTop + animalImageH - (int) (animalImageH * .025f);
        } else {
            containerTop = res.getDimensionPixelSize(R.dimen.account_animal_container_margin_top);
        }
        int containerBottom = res.getDimensionPixelSize(R.dimen.account_animal_margin_bottom);
        // Half the button height is added here and to the padding below because the button hangs
        // half outside the container; for a 120 px button both grow by 60.
        if (useBottomButton) {
            containerBottom += bottomButtonH / 2;
        }
        contentPara.setMargins(contentPara.leftMargin, containerTop, contentPara.rightMargin, containerBottom);

        int bottomPadding = res.getDimensionPixelSize(R.dimen.account_animal_content_padding_bottom);
        if (useBottomButton) {
            bottomPadding += bottomButtonH / 2;
        }
        rootContainer.setPadding(rootContainer.getPaddingLeft(),
                rootContainer.getPaddingTop(),
                rootContainer.getPaddingRight(),
                bottomPadding);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent, so the content's top padding is set by hand and the view is
        // added to the ScrollView afterwards.
        View contentView = inflater.inflate(layout, null);
        int contentPadding = res.getDimensionPixelSize(R.dimen.account_animal_content_padding_top);
        contentView.setPadding(contentView.getPaddingLeft(),
                contentPadding,
                contentView.getPaddingRight(),
                contentView.getPaddingBottom());
        ScrollView container = (ScrollView) rootContainer.findViewById(R.id.scroll_container);
        container.addView(contentView);

        // An empty or null title hides the title bar and its border; the back arrow is only wired
        // when a title is shown and just forwards to the activity's back handling.
        if (!TextUtils.isEmpty(title)) {
            ImageView backBtn = (ImageView) activity.findViewById(R.id.back);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
            TextView titleView = (TextView) activity.findViewById(R.id.content_title);
            titleView.setText(title);
        } else {
            activity.findViewById(R.id.content_title_bar).setVisibility(View.GONE);
            activity.findViewById(R.id.title_border).setVisibility(View.GONE);
        }

        View btn = activity.findViewById(R.id.bottom_btn);
        if (useBottomButton) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            // The negative bottom margin of half the height pushes the button down so it straddles
            // the container edge; a 120 px button gets -60.
            int btnBottomMargin = -1 * bottomButtonH / 2;
            params.setMargins(0, 0, 0, btnBottomMargin);
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

}
