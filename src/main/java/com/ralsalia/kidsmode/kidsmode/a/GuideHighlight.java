package com.ralsalia.kidsmode.kidsmode.a;

import android.graphics.RectF;
import android.view.View;

public class GuideHighlight {

    public enum HighlightShape {
        CIRCLE,
        RECTANGLE,
        OVAL,
        ROUND_RECTANGLE
    }

    private View targetView;
    private HighlightShape shape;

    private int offsetX;
    private int offsetY;
    private int radius;
    private int statusBarOffset;

    public GuideHighlight(final View targetView, HighlightShape shape) {
        this.targetView = targetView;
        this.shape = shape;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    // corner radius of a ROUND_RECTANGLE highlight
    public void setRadius(int radius) {
        this.radius = radius;
    }

    // the guide's window starts below the status bar, so the target rect is moved up by it
    public void setStatusBarOffset(int statusBarOffset) {
        this.statusBarOffset = statusBarOffset;
    }

    // screen bounds of the target view, empty when there is no target
    public RectF getTargetRect() {
        RectF rect = new RectF();
        if (targetView != null) {
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            rect.left = location[0];
            rect.top = location[1] - statusBarOffset;

            rect.right = location[0] + targetView.getWidth();
            rect.bottom = rect.top + targetView.getHeight();
        }
        return rect;
    }
}
