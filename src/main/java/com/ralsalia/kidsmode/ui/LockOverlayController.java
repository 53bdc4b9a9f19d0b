/*
 * Covers a host shortcut view with a lock icon and a transparent full-size layer while it is
 * locked. A tap on that layer shows a toast with the reason and starts a background check that may
 * unlock the icon. setLocked runs showLock or hideLock only when the state actually changes, so
 * each show is followed by a hide before the next show. Both overlay views are built once and
 * reused. handleTouch passes gestures that start on the lock icon to that icon. The click handler
 * and LockCheckTask cast host to ShortcutIcon, so the host must be one.
 */
package com.ralsalia.kidsmode.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeApplication;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.view.ShortcutIcon;

import java.util.Date;

public class LockOverlayController {
    private View scrim;
    private ImageView lockIcon;
    private Context context;
    private LockHost host;
    private View touchTarget;
    private int iconSize;
    private int iconPadding;
    /**
     * Starting at -1 means the first click always passes the one-second debounce.
     */
    private long lastClickTime = -1;
    /**
     * Holds the state asked for through setLocked. It is kept apart from host.isLockedMode(),
     * which only decides whether the overlay views get added.
     */
    private boolean locked = false;

    public interface LockHost extends ViewContainer {
        boolean isLockedMode();
    }

    public LockOverlayController(LockHost host, Context context) {
        this.host = host;
        this.context = context;

        iconSize = context.getResources().getDimensionPixelSize(R.dimen.delete_icon_size);
        iconPadding = context.getResources().getDimensionPixelSize(R.dimen.delete_icon_padding);
    }

    /**
     * Returns true only when the state changes. Locking while the host reports locked mode records
     * the new state but adds no views.
     */
    public boolean setLocked(boolean lockMode) {
        if (locked == lockMode) {
            return false;
        }

        locked = lockMode;

        if (locked) {
            if (!host.isLockedMode())
                showLock();
        } else {
            hideLock();
        }
        return true;
    }

    public boolean isLocked() {
        return locked;
    }

    private void showLock() {
        // The views are built lazily on the first show. A transparent scrim still receives clicks,
        // so it blocks taps on the host without darkening it.
        if (lockIcon == null) {
            lockIcon = new ImageView(context);
            lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_app));
            lockIcon.setId(R.id.locked_mode_locked_icon);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            iconParams.setMarginStart(context.getResources().getDimensionPixelOffset(
                    R.dimen.item_app_lock_icon_margin_start));
            iconParams.topMargin =
                        context.getResources().getDimensionPixelOffset(R.dimen.item_app_lock_icon_margin_top);

            iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            lockIcon.setLayoutParams(iconParams);
            scrim = new View(context);
            FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrim.setLayoutParams(scrimParams);
            scrim.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            scrim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks less than 1000 ms after the last accepted click are ignored. For
                    // example, clicks at 0, 600 and 1100 ms: the one at 600 is dropped, and the
                    // one at 1100 is accepted because 1100 − 0 ≥ 1000.
                    if (System.currentTimeMillis() - lastClickTime < 1000)
                        return;
                    lastClickTime = System.currentTimeMillis();
                    ShortcutInfo tag = (ShortcutInfo) ((ShortcutIcon) host).getTag();
                    if (tag == null)
                        return;
                    String timePeriodStr = tag.getTimePeriodStr();
                    long availableTime = tag.getAvailableTimeLength();
                    // The message is chosen in steps. When time is still available it is
                    // not_enough_time. A non-empty period string replaces it with not_in_period
                    // formatted with that period, unless remainTime is 0 and availableTime > 0,
                    // which switches back to not_enough_time. If neither condition holds, an empty
                    // toast is still shown.
                    String msg = "";
                    if (availableTime > 0) {
                        msg = context.getResources().getString(R.string.not_enough_time);
                    }
                    if (!TextUtils.isEmpty(timePeriodStr)) {
                        String str =KidsModeApplication.getInstance().getResources()
                                .getString(R.string.not_in_period);
                        msg = String.format(str, timePeriodStr);
                        if ((tag.getRemainTime() == 0) && (availableTime > 0)) {
                            msg = KidsModeApplication.getInstance().getResources()
                                    .getString(R.string.not_enough_time);
                        }
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    String pkgName = tag.getTargetComponent() != null
                            ? tag.getTargetComponent().getPackageName() : "";
                    // The background recheck runs only when the shortcut has a target component to
                    // read a package name from.
                    if (!"".equals(pkgName)) {
                        LockCheckTask lockCheckTask = new LockCheckTask(context,
                                tag.getTargetComponent().getPackageName());
                        lockCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            });
        }
        // Both views are added on every show. This relies on setLocked changing state only after
        // hideLock has removed them.
        host.addView(lockIcon);
        host.addView(scrim);
    }

    private void hideLock() {
        if(lockIcon != null){
            host.removeView(lockIcon);
        }

        if(scrim != null){
            host.removeView(scrim);
        }
    }

    /**
     * Raw screen coordinates are used because isPointInView compares them with
     * getLocationOnScreen. A DOWN inside the icon claims the gesture. MOVE events are forwarded
     * while the finger stays inside the icon, and the gesture is cancelled and released once it
     * leaves. UP or CANCEL is delivered and then releases the gesture. Returns true only for
     * events that were forwarded.
     */
    public boolean handleTouch(MotionEvent event){
        int screenX = (int) event.getRawX();
        int screenY = (int) event.getRawY();

        switch (event.getAction()){
            case  MotionEvent.ACTION_DOWN:
                touchTarget = null;
                if(isPointInView(lockIcon, screenX, screenY)){
                    touchTarget = lockIcon;
                }

                if(touchTarget != null){
                    touchTarget.onTouchEvent(event);
                    return  true;
                }
                break;
            case  MotionEvent.ACTION_MOVE:
                if(touchTarget != null){
                    if(isPointInView(touchTarget, screenX, screenY)){
                        touchTarget.onTouchEvent(event);
                    } else{
                        // This changes the caller's own MotionEvent to ACTION_CANCEL, so the
                        // caller sees the changed action after this returns.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        touchTarget.onTouchEvent(event);
                        touchTarget = null;
                    }
                    return  true;
                }
                break;
            case  MotionEvent.ACTION_UP:
            case  MotionEvent.ACTION_CANCEL:
                if(touchTarget != null){
                    touchTarget.onTouchEvent(event);
                    touchTarget = null;
                    return true;
                }
                break;

        }
        return false;
    }

    /**
     * Both edges count as inside, and the test uses the measured size. A view that has not been
     * measured yet covers only its top-left point.
     */
    private boolean isPointInView(View view, int screenX, int screenY){
        if(view == null)
            return false;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int viewX = loc[0];
        int viewY = loc[1];
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        return screenY >= viewY && screenY <= (viewY + height)
                && screenX >= viewX && screenX <= (viewX + width);
    }

    /**
     * Reads the usage limits on a pool thread, then on the main thread unlocks the host icon when
     * no lock is needed.
     */
    private class LockCheckTask extends AsyncTask<Void, Void, Boolean> {
        private KidsModeRepository usageData;
        String packageName;

        @Override
        protected Boolean doInBackground(Void... voids) {
            return isLockNeeded();
        }

        @Override
        protected void onPostExecute(Boolean value) {
            applyLockResult(value);
        }

        public LockCheckTask(Context context, String packageName) {
            usageData = new KidsModeRepository(context);
            this.packageName = packageName;
        }

        protected Boolean isLockNeeded() {
            long currentTime = System.currentTimeMillis();
            boolean isInPeriod = false;
            Date now = new Date(currentTime);

            // The app counts as in-period if any one of its periods contains the current moment.
            // With no periods it stays false.
            for (Period next : usageData.getPeriodItemsByKey(packageName).getPeriods()) {
                if (next.isInPeriod(now)) {
                    isInPeriod = true;
                    break;
                }
                isInPeriod = false;

            }
            long remainTime = usageData.getLimitedAppTime(packageName);
            String periodName = usageData.getLimitedAppLastPeriod(packageName);
            long openCount = usageData.getLimitedAppTotalTime(packageName);
            // A lock is needed when no time remains and openCount is above zero, or when the app
            // is outside every period but has a last period name. For example, remainTime 0 with
            // openCount 3 returns true.
            if ((remainTime <= 0 && openCount > 0)
                    || (!isInPeriod && !TextUtils.isEmpty(periodName))) {
                return true;
            }
            return false;
        }

        protected void applyLockResult(Boolean flag) {
            ShortcutIcon targetIcon = (ShortcutIcon) host;
            if (targetIcon == null)
                return;
            // Only a false result changes anything, by unlocking the icon. A true result leaves
            // the current lock in place.
            if(!flag) targetIcon.unlock();
        }
    }
}
