package com.ralsalia.kidsmode.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root layer of the launcher screen, over which drags and folders are shown.
 */
public class BaseDragLayer extends FrameLayout {
    public BaseDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
