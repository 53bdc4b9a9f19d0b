package com.ralsalia.kidsmode.dragndrop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.folder.Folder;
import com.ralsalia.kidsmode.launcher.BaseLauncherActivity;
import com.ralsalia.kidsmode.launcher.view.BaseDragLayer;

/**
 * Root layer for drags and the open folder. Closes the folder or ends its name editing when a
 * press lands outside it.
 */
public class DragLayer extends BaseDragLayer {

    private BaseLauncherActivity launcher;

    private final int[] tempLocation = new int[2];
    private final Rect hitRect = new Rect();

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(BaseLauncherActivity launcher) {
        this.launcher = launcher;
    }

    /**
     * Determine the rect of the descendant in this DragLayer's coordinates
     *
     * @param descendant The descendant whose coordinates we want to find.
     * @param r The rect into which to place the results.
     * @return The factor by which this descendant is scaled relative to this DragLayer. Caution
     * this scale factor is assumed to be equal in X and Y, and so if at any point this
     * assumption fails, we will need to return a pair of scale factors.
     */
    public float getDescendantRect(View descendant, Rect r) {
        // The helper maps coord in place, and the coord is relative to the descendant. Starting
        // from (0,0) yields the descendant's top-left corner in this layer.
        tempLocation[0] = 0;
        tempLocation[1] = 0;
        float scale = getDescendantCoordRelativeToSelf(descendant, tempLocation);

        // Size is scaled by the returned factor. Example: origin (10,20), scale 0.5 and a 200x100
        // view give the rect (10,20,110,70).
        r.set(tempLocation[0], tempLocation[1],
                (int) (tempLocation[0] + scale * descendant.getMeasuredWidth()),
                (int) (tempLocation[1] + scale * descendant.getMeasuredHeight()));
        return scale;
    }

    /**
     * Given a coordinate relative to the descendant, find the coordinate in this DragLayer's
     * coordinates.
     *
     * @param descendant The descendant to which the passed coordinate is relative.
     * @param coord The coordinate that we want mapped.
     * @return The factor by which this descendant is scaled relative to this DragLayer.
     */
    public float getDescendantCoordRelativeToSelf(View descendant, int[] coord) {
        // Root scroll is excluded here.
        return getDescendantCoordWithScale(descendant, coord, false);
    }

    public float getDescendantCoordWithScale(View descendant, int[] coord, boolean includeRootScroll) {
        return KidsModeUtils.getDescendantCoordWithScale(descendant, this, coord, includeRootScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN can be intercepted. Returning true consumes the press, so no child sees
        // it.
        return ev.getAction() == MotionEvent.ACTION_DOWN && handleFolderTouch(ev, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With shouldOnlyHandle false, handleFolderTouch always returns false, so touches reaching
        // here are never consumed.
        return ev.getAction() == MotionEvent.ACTION_DOWN && handleFolderTouch(ev, false);
    }

    private boolean handleFolderTouch(MotionEvent ev, boolean shouldOnlyHandle) {
        // Precondition: setup() must have been called before any touch arrives, or this throws
        // NullPointerException.
        final Folder folder = launcher.getOpenFolder();
        if (folder != null) {
            if (shouldOnlyHandle) {
                // A touch outside the name field ends editing; a touch outside the folder closes it
                if (folder.isEditingText() && !isTouchOnEditText(folder, ev)) {
                    folder.clearEditTextFocus();
                    // A press that only ends text editing is consumed here, so it does not also
                    // close the folder.
                    return true;
                }
                if (!isTouchInFolder(folder, ev)) {
                    launcher.closeFolder(true);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isTouchOnEditText(Folder folder, MotionEvent ev) {
        return isTouchInView(folder.getEditTextRegion(), ev);
    }

    private boolean isTouchInFolder(Folder folder, MotionEvent ev) {
        return isTouchInView(folder, ev);
    }

    /**
     * A helper method for determining whether a touch is in a particular {@link View} or not.
     *
     * @param view The view to be checked
     * @param ev This touch event
     */
    public boolean isTouchInView(View view, MotionEvent ev) {
        // The shared hitRect is overwritten on every call. ev.getX/getY are in this layer's
        // coordinates, the same space as the rect.
        getDescendantRect(view, hitRect);
        return hitRect.contains((int) ev.getX(), (int) ev.getY());
    }

    public static class LayoutParams extends BaseDragLayer.LayoutParams {

        public int cellX;

        public int cellY;

        public boolean ignoreTouch = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
