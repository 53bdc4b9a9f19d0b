/*
 * A text cell that draws a contact bitmap as a square icon above its text and darkens that icon
 * while the cell is pressed. The icon is wrapped in a private drawable. That drawable stretches
 * the bitmap into its bounds and toggles a colour matrix filter on its paint as the pressed state
 * changes.
 */
package com.ralsalia.kidsmode.kidsmode.dialer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tcl.kidsmode.R;

public class KidsDialerItemView extends TextView {
    private IconDrawable mIcon;
    private int mIconSize;

    public KidsDialerItemView(Context context) {
        this(context, null);
    }

    public KidsDialerItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KidsDialerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public KidsDialerItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor chains here, so each instance reads the icon size from resources.
        mIconSize = getContext().getResources().getDimensionPixelSize(R.dimen.kids_dialer_item_icon_size);

    }

    public void setIcon(Bitmap bitmap) {
        mIcon = new IconDrawable(bitmap);
        // Bounds are a fixed square of mIconSize pixels, and the bitmap is stretched to fit
        // whatever its own size.
        mIcon.setBounds(0, 0, mIconSize, mIconSize);
        setCompoundDrawables(null, mIcon, null, null);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Before setIcon is called there is no icon to highlight.
        if (mIcon != null) {
            mIcon.setHighlighted(pressed);
        }
    }

    private class IconDrawable extends Drawable {
        private Bitmap bitmap;
        private Paint paint;
        private ColorFilter colorFilter;

        private IconDrawable(Bitmap bitmap){
            this.bitmap = bitmap;
            paint = new Paint();
        }

        @Override
        public void draw(Canvas canvas) {
            // A null source rectangle draws the whole bitmap into the bounds.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        private void setHighlighted(boolean enable) {
            if (enable) {
                // The filter is built on the first press and reused for later presses.
                if (colorFilter == null) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.set(PRESSED_COLOR_MATRIX);
                    colorFilter = new ColorMatrixColorFilter(colorMatrix);
                }
                paint.setColorFilter(colorFilter);
            } else {
                paint.setColorFilter(null);
            }
            // Invalidates so the icon redraws with or without the filter.
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static final float COLOR_MATRIX_PARAMS = 0.88f;

    /**
     * Scales red, green, blue and alpha by 0.88 with no offset, so a channel value of 200 becomes
     * 176. The icon gets darker and slightly more transparent.
     */
    private static final float PRESSED_COLOR_MATRIX[] =
            new float[] {COLOR_MATRIX_PARAMS, 0, 0, 0, 0,
                        0, COLOR_MATRIX_PARAMS, 0, 0, 0,
                        0, 0, COLOR_MATRIX_PARAMS, 0, 0,
                        0, 0, 0, COLOR_MATRIX_PARAMS, 0};
}
