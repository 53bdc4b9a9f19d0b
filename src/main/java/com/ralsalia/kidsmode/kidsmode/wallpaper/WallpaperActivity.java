/*
 * Lets the user choose among three bundled wallpapers. A bottom strip shows rounded, bordered
 * thumbnails; the chosen one carries an overlay mark and is previewed full screen as the root
 * background; the save button stores the index. selectedIndex is the state every step reads, and
 * onCreate resolves it and the real screen size before initViews, because marking a thumbnail and
 * decoding the background both need them. The static helpers let other screens turn the stored
 * index into a drawable, with wallpaperIds and settingsWallpaperIds sharing one index.
 */
package com.ralsalia.kidsmode.kidsmode.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;

public class WallpaperActivity extends Activity implements View.OnClickListener {
    private static final int[] wallpaperIds = {
            R.drawable.wallpaper1, R.drawable.wallpaper2, R.drawable.wallpaper3
    };

    /**
     * Parallel to wallpaperIds: the same stored index picks the settings variant, so both arrays
     * must keep the same order and length.
     */
    private static final int[] settingsWallpaperIds = {
            R.drawable.settings_wallpaper1, R.drawable.settings_wallpaper2, R.drawable.settings_wallpaper3
    };

    private ImageView selectedMark;

    private KidsModeRepository settings;
    private ViewGroup root;

    private Resources resources;
    private ViewGroup[] wallpaperItems;
    private int selectedIndex = 0;

    private Bitmap wallpaperBitmap;
    private int screenWidth;
    private int screenHeight;

    /**
     * Builds a fresh repository to read the stored index; an out-of-range value, such as 5 with
     * three wallpapers, falls back to the first wallpaper.
     */
    public static int getWallpaperRes(Context context) {
        final KidsModeRepository settings = new KidsModeRepository(context);
        int index = settings.getWallpaperId();
        if (index < 0 || index >= wallpaperIds.length) {
            index = 0;
        }
        return wallpaperIds[index];
    }

    public static int getSettingsWallpaperRes(Context context) {
        final KidsModeRepository settings = new KidsModeRepository(context);
        int index = settings.getWallpaperId();
        if (index < 0 || index >= settingsWallpaperIds.length) {
            index = 0;
        }
        return settingsWallpaperIds[index];
    }

    /**
     * Bundle key for the in-progress choice, so recreating the activity keeps an unsaved selection
     * instead of reverting to the stored one.
     */
    private static final String SELECTION_STATE = "wallpaper_selection";

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("WallpaperActivity", "onCreate");
        final Window window = getWindow();
        // Lays content under the status and navigation bars, and makes both bars transparent so
        // the wallpaper shows behind them.
        window.getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        settings = new KidsModeRepository(this);
        resources = getResources();
        // -1 is the default for a missing key, so any saved value other than -1 takes precedence
        // over the stored setting.
        if (bundle != null && bundle.getInt(SELECTION_STATE, -1) != -1) {
            selectedIndex = bundle.getInt(SELECTION_STATE, -1);
        } else {
            selectedIndex = settings.getWallpaperId();
        }
        // Clamps both sources, because the index picks an array element and a thumbnail directly.
        if (selectedIndex < 0 || selectedIndex >= wallpaperIds.length) {
            selectedIndex = 0;
        }
        final DisplayMetrics displayMetrics = new DisplayMetrics();

        // Real metrics cover the full display including the bar areas, matching the edge-to-edge
        // layout set above; the background bitmap is decoded at this size.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        initViews();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(SELECTION_STATE, selectedIndex);
    }

    private void initViews() {
        setContentView(R.layout.activity_wallpaper);
        root = (ViewGroup) findViewById(R.id.root);
        findViewById(R.id.save).setOnClickListener(this);
        addWallpaperItems();
        updateBackground();
    }

    private void addWallpaperItems() {
        wallpaperItems = new ViewGroup[wallpaperIds.length];
        final LinearLayout container = (LinearLayout) findViewById(R.id.bottom_container);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final int itemWidth;
        final int itemHeight;

        // Thumbnails follow the screen's shape, wide in landscape and tall in portrait, by
        // swapping the two dimension resources.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            itemWidth = resources.getDimensionPixelSize(R.dimen.wallpaper_item_long_size);
            itemHeight = resources.getDimensionPixelSize(R.dimen.wallpaper_item_short_size);
        } else {
            itemWidth = resources.getDimensionPixelSize(R.dimen.wallpaper_item_short_size);
            itemHeight = resources.getDimensionPixelSize(R.dimen.wallpaper_item_long_size);
        }

        final int interval = resources.getDimensionPixelSize(R.dimen.wallpaper_item_image_interval);

        for (int i = 0; i < wallpaperIds.length; ++i) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.item_wallpaper, null);
            wallpaperItems[i] = item;

            ImageView imageView = (ImageView) item.findViewById(R.id.image);
            imageView.setImageBitmap(decorateBitmap(BitmapUtils.decodeResource(this, wallpaperIds[i], itemWidth, itemHeight), itemWidth, itemHeight));

            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(itemWidth, itemHeight);
            // Margin goes only before items after the first, so the interval falls between
            // thumbnails, not at the strip's edge.
            if (i != 0) {
                params.setMarginStart(interval);
            }

            container.addView(item, params);
            // The tag carries the wallpaper index; onClick uses it to tell thumbnails from the
            // save button.
            item.setTag(i);
            item.setOnClickListener(this);
        }

        // One overlay view is moved between thumbnails rather than one per item.
        selectedMark = new ImageView(this);
        selectedMark.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        selectedMark.setScaleType(ImageView.ScaleType.FIT_XY);
        selectedMark.setImageResource(R.drawable.wallpaper_selected);
        wallpaperItems[selectedIndex].addView(selectedMark);
    }

    private void updateBackground() {
        // Recycles the previous full-screen bitmap before decoding the next, so two screen-sized
        // bitmaps are not held at once.
        if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
            wallpaperBitmap.recycle();
        }

        wallpaperBitmap = BitmapUtils.decodeResource(this, wallpaperIds[selectedIndex], screenWidth, screenHeight);
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), wallpaperBitmap);
        drawable.setDither(true);
        root.setBackground(drawable);
    }

    private void saveSelection() {
        EventLogger.logEvent("kl_set_wallpaper");
        // Only a changed index is written and broadcast, so receivers reload the wallpaper only
        // when needed; the event is logged and the screen closes either way.
        if (settings.getWallpaperId() != selectedIndex) {
            settings.setWallpaperId(selectedIndex);
            Intent i = new Intent("com.ralsalia.kidsmode.CHANGE_WALLPAPER");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save) {
            saveSelection();
            return;
        }
        Object tag = view.getTag();
        if (!(tag instanceof Integer)) {
            return;
        }
        int i = (Integer) tag;
        // The overlay must leave its current parent before it can be added to another, since a
        // view can have only one parent. Tapping the already selected thumbnail re-adds it to the
        // same item and decodes the background again.
        wallpaperItems[selectedIndex].removeView(selectedMark);
        selectedIndex = i;
        wallpaperItems[selectedIndex].addView(selectedMark);
        updateBackground();
    }

    /**
     * Rounds the decoded thumbnail's corners, renders the border drawable at the thumbnail's size,
     * and overlays the border on top.
     */
    private Bitmap decorateBitmap(Bitmap bitmap, int width, int height) {
        Bitmap radiusBitmap = KidsModeUtils.toRoundedBitmap(bitmap, getResources().getDimensionPixelSize(R.dimen.wallpaper_item_bg_radius));
        Bitmap drawableBitmap = BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.wallpaper_item_border, null), width, height);
        return KidsModeUtils.overlayBitmaps(radiusBitmap, drawableBitmap);
    }
}
