package com.ralsalia.kidsmode.view;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.data.ShortcutInfo;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.Period;
import com.ralsalia.kidsmode.ui.LockOverlayController;

import java.util.Date;

/**
 * An app on the home screen: its icon over its title, tagged with its ShortcutInfo. An app with
 * no time left today, or outside its allowed periods, shows locked.
 */
public class ShortcutIcon extends FrameLayout implements LockOverlayController.LockHost {
    private final ImageView iconView;
    private final TextView titleView;
    private final LockOverlayController lockOverlay;

    public ShortcutIcon(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(iconView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(Color.WHITE);
        titleView.setShadowLayer(4, 0, 1, Color.BLACK);
        content.addView(titleView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        lockOverlay = new LockOverlayController(this, context);
    }

    public void applyFromShortcutInfo(ShortcutInfo info, AppConfig appConfig) {
        setTag(info);
        iconView.setImageBitmap(info.getIcon(appConfig));
        titleView.setText(info.title);
        setContentDescription(info.contentDescription);
        updateLockState();
    }

    /**
     * Reads the app's limits for today into its ShortcutInfo, which the lock overlay's message
     * uses, and locks or unlocks the icon to match.
     */
    public void updateLockState() {
        ShortcutInfo info = (ShortcutInfo) getTag();
        ComponentName component = info.getTargetComponent();
        String packageName = component != null ? component.getPackageName() : "";
        KidsModeRepository repository = new KidsModeRepository(getContext());
        // Reading the periods and the remaining time first brings today's values into the store.
        boolean inPeriod = false;
        Date now = new Date();
        for (Period period : repository.getPeriodItemsByKey(packageName).getPeriods()) {
            inPeriod |= period.isInPeriod(now);
        }
        info.setRemainTime(repository.getLimitedAppTime(packageName));
        info.setTimePeriodStr(repository.getLimitedAppLastPeriod(packageName));
        info.setAvailableTimeLength(repository.getLimitedAppTotalTime(packageName));
        lockOverlay.setLocked((info.getRemainTime() <= 0 && info.getAvailableTimeLength() > 0)
                || (!inPeriod && !TextUtils.isEmpty(info.getTimePeriodStr())));
    }

    /**
     * The icon has no locked look other than the overlay's.
     */
    @Override
    public boolean isLockedMode() {
        return false;
    }

    public void unlock() {
        lockOverlay.setLocked(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return lockOverlay.handleTouch(ev) || super.dispatchTouchEvent(ev);
    }
}
