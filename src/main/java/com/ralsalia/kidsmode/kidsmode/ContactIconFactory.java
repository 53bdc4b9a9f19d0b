/*
 * Builds bitmaps for contact icons. One kind is a default avatar layered from a background and a
 * foreground drawable, both picked by hashing the contact id. The other is a framed icon: a photo
 * is cropped to the pallet mask and stacked over a shadow, with a border drawn on top. Component
 * icons are looked up first in a cache created on first use, and fall back to the parent class.
 * Both drawing methods share one Canvas and Paint from ensurePaintAndCanvas; each binds its own
 * target bitmap and unbinds it when done.
 */
package com.ralsalia.kidsmode.kidsmode;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.IconConfig;
import com.ralsalia.kidsmode.common.BitmapUtils;
import com.ralsalia.kidsmode.common.ImageCropper;
import com.ralsalia.kidsmode.model.ComponentIconCache;

public class ContactIconFactory extends AppConfig {

    /**
     * Static, so every construction overwrites the one inset that all instances pass to the
     * cropper; it is 42% of the pallet width, e.g. 42 for a 100-pixel pallet.
     */
    private static int borderInset = -1;
    private Bitmap palletBitmap;
    private Canvas bitmapCanvas;
    private Paint bitmapPaint;
    /**
     * Starts at 32% of the configured icon size; the clamp in composeContactIcon writes back here,
     * so later calls keep the smaller value.
     */
    private int cornerRadius;
    private ComponentIconCache iconCache;
    private ImageCropper masker = new ImageCropper();

    private static final int[] iconBackgroundIds = new int[]{
            R.drawable.ic_kids_dialer_icon_bg_1,
            R.drawable.ic_kids_dialer_icon_bg_2,
            R.drawable.ic_kids_dialer_icon_bg_3,
            R.drawable.ic_kids_dialer_icon_bg_4,
            R.drawable.ic_kids_dialer_icon_bg_5,
            R.drawable.ic_kids_dialer_icon_bg_6,
            R.drawable.ic_kids_dialer_icon_bg_7,
            R.drawable.ic_kids_dialer_icon_bg_8
    };

    private static final int[] iconForegroundIds = new int[]{
            R.drawable.ic_kids_dialer_icon_1,
            R.drawable.ic_kids_dialer_icon_2,
            R.drawable.ic_kids_dialer_icon_3,
            R.drawable.ic_kids_dialer_icon_4,
            R.drawable.ic_kids_dialer_icon_5,
            R.drawable.ic_kids_dialer_icon_6,
            R.drawable.ic_kids_dialer_icon_7,
            R.drawable.ic_kids_dialer_icon_8
    };

    public ContactIconFactory(Context context, IconConfig iconConfig) {
        super(context, iconConfig);
        cornerRadius = (int) (iconConfig.iconSize * 0.32f);
        Drawable palletDrawable = context.getResources().getDrawable(R.drawable.ic_kids_contact_pallet, null);
        palletBitmap = BitmapUtils.drawableToBitmap(palletDrawable);
        borderInset = (int) (palletBitmap.getWidth() * 0.42f);
    }

    @Override
    protected Bitmap loadComponentIcon(Bitmap icon, ComponentName componentName) {
        // A null component skips the cache and goes straight to the parent loader; a cache miss
        // falls back the same way.
        if (componentName != null) {
            if (iconCache == null) {
                iconCache = new ComponentIconCache(context);
            }
            //load the icon from icon cache
            Bitmap bitmap = iconCache.getIcon(componentName, iconConfig, 2);
            if (bitmap != null) return bitmap;
        }
        return super.loadComponentIcon(icon, componentName);
    }

    /**
     * Returns a new bitmap the size of the background drawable; a given contact id always gets the
     * same pair, since String.hashCode and hashMix are deterministic.
     */
    public Bitmap createDefaultAvatar(String contactId) {
        ensurePaintAndCanvas();

        int[] iconIds = pickIconIds(contactId);

        //source id 0 is background, id 1 is foreground
        Bitmap sourceBitmap = BitmapUtils.decodeResource(context, iconIds[0]);
        int width = sourceBitmap.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bitmapCanvas.setBitmap(bitmap);
        bitmapCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
        if (!sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }

        sourceBitmap = BitmapUtils.decodeResource(context, iconIds[1]);
        // Centers the foreground horizontally and pins it to the top: a 120-pixel background with
        // an 80-pixel foreground gives a left of 20, and a wider foreground gets a negative left
        // and is clipped on both sides.
        int foregroundLeft = (width - sourceBitmap.getWidth()) / 2;
        int foregroundTop = 0;
        bitmapCanvas.drawBitmap(sourceBitmap, foregroundLeft, foregroundTop, bitmapPaint);
        if (!sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }

        bitmapCanvas.setBitmap(null);
        return bitmap;
    }

    private int[] pickIconIds(String contactId) {
        // Null or empty ids get the first background and first foreground instead of a hashed
        // pair.
        if (TextUtils.isEmpty(contactId)) {
            return new int[]{R.drawable.ic_kids_dialer_icon_bg_1, R.drawable.ic_kids_dialer_icon_1};
        }
        //background comes from the high half of the mixed hash, foreground from the low half
        int id = hashMix(contactId.hashCode());
        // The unsigned shift keeps the index non-negative; e.g. a mixed id of 0x0003000A gives
        // background 3 and foreground 10 % 8 = 2, both within the eight-entry tables.
        int bgIndex = (id >>> 16) % 8;
        int fgIndex = (id & 0x0000FFFF) % 8;
        return new int[]{iconBackgroundIds[bgIndex], iconForegroundIds[fgIndex]};
    }

    public Bitmap composeContactIcon(Bitmap bitmap) {
        // Caps the radius at a third of the pallet width; e.g. icon size 200 gives 64, and a
        // 150-pixel pallet lowers it to 50.
        if (cornerRadius > palletBitmap.getWidth() / 3) {
            cornerRadius = palletBitmap.getWidth() / 3;
        }
        bitmap = masker.cropWithMask(bitmap, palletBitmap, palletBitmap, cornerRadius, borderInset);

        //TODO optimize code, do not decode drawable every time
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The shadow is 74/72 of the cropped size, so a 144x144 crop gets a 148x148 shadow and
        // canvas, and the crop and border sit at left (148-144)/2 = 2, top 0.
        int shadowWidth = (int) (width / 72f * 74f);
        int shadowHeight = (int) (height / 72f * 74f);
        Bitmap border = BitmapUtils.scaleBitmap(BitmapUtils.drawableToBitmap(context
                .getDrawable(R.drawable.ic_kids_contact_pallet_border)), width, height);
        Bitmap shadow = BitmapUtils.scaleBitmap(BitmapUtils.drawableToBitmap(context
                .getDrawable(R.drawable.ic_kids_contact_pallet_shadow)), shadowWidth, shadowHeight);

        Bitmap mergedBitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
        ensurePaintAndCanvas();
        bitmapCanvas.setBitmap(mergedBitmap);
        // Order matters: shadow first, then the cropped image, then the border drawn over both.
        bitmapCanvas.drawBitmap(shadow, 0, 0, bitmapPaint);
        int leftMargin = (shadowWidth - width) / 2;
        int topMargin = 0;
        bitmapCanvas.drawBitmap(bitmap, leftMargin, topMargin, bitmapPaint);
        bitmapCanvas.drawBitmap(border, leftMargin, topMargin, bitmapPaint);
        // The intermediate crop is recycled once it is copied into mergedBitmap, which is the only
        // bitmap returned.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        bitmapCanvas.setBitmap(null);
        return mergedBitmap;
    }

    private void ensurePaintAndCanvas() {
        if (bitmapCanvas == null) {
            bitmapCanvas = new Canvas();
        }
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
        }
    }

    //integer hash that mixes the bits of the given value
    private static int hashMix(int a) {
        a += (a << 15) ^ 0xffffcd7d;
        a ^= (a >>> 10);
        a += (a << 3);
        a ^= (a >>> 6);
        a += (a << 2) + (a << 14);
        return a ^ (a >>> 16);
    }
}
