package com.ralsalia.kidsmode.common;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.kidsmode.data.dao.LimitedAppDbItem;

import java.util.ArrayList;

public class BitmapUtils {

    /**
     * Draws the drawable at its own size (1 px where it has none) into a new bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()));
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A new bitmap of its own, so the caller may recycle it.
     */
    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * The image scaled to cover width x height and cut to that size about its centre.
     */
    public static Bitmap decodeResource(Context context, int resId, int width, int height) {
        Bitmap source = decodeResource(context, resId);
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Bitmap scaled = scaleBitmap(source, Math.max(width, Math.round(source.getWidth() * scale)),
                Math.max(height, Math.round(source.getHeight() * scale)));
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2,
                (scaled.getHeight() - height) / 2, width, height);
    }

    /**
     * The image scaled to the given width, keeping its proportions.
     */
    public static Bitmap decodeScaledBitmap(Context context, int resId, int width) {
        Bitmap source = decodeResource(context, resId);
        return scaleBitmap(source, width, Math.max(1, source.getHeight() * width / source.getWidth()));
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A copy of the icon on a slightly larger canvas, with a soft shadow below it.
     */
    public static Bitmap addShadow(Context context, Bitmap icon) {
        int pad = Math.max(1, icon.getWidth() / 16);
        Bitmap result = Bitmap.createBitmap(icon.getWidth() + 2 * pad, icon.getHeight() + 2 * pad,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x40000000);
        shadowPaint.setMaskFilter(new BlurMaskFilter(pad, BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(icon.extractAlpha(), pad, 2 * pad, shadowPaint);
        canvas.drawBitmap(icon, pad, pad, null);
        return result;
    }

    /**
     * A folder icon of the first four apps' icons in a 2 x 2 grid, as PNG bytes; null for no apps.
     */
    public static byte[] getIconBytes(Context context, ArrayList<LimitedAppDbItem> apps) {
        if (apps == null || apps.isEmpty()) {
            return null;
        }
        AppConfig appConfig = ServiceLocator.getInstance().getAppConfig(2);
        Bitmap folder = null;
        Canvas canvas = null;
        for (int i = 0; i < Math.min(4, apps.size()); i++) {
            Bitmap icon = appConfig.getIcon(new ComponentName(apps.get(i).getPackageName(),
                    apps.get(i).getClassName()));
            int size = icon.getWidth() / 2;
            if (folder == null) {
                folder = Bitmap.createBitmap(2 * size, 2 * size, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(folder);
            }
            canvas.drawBitmap(scaleBitmap(icon, size, size), (i % 2) * size, (i / 2) * size, null);
        }
        return KidsModeUtils.bitmapToBytes(folder);
    }
}
