/*
 * Models a launchable item. It holds a launch intent, an optional promised intent that takes
 * precedence for icon loading, storage and component lookup, a cached icon bitmap, disabled flags
 * and time-limit fields. Constructors build it from an app entry, from an AppInfo, or by copying
 * another instance. createDAO turns it into a ShortcutDAO for storage, writing the effective
 * intent as a URI and the icon as bytes only when the icon is neither a fallback nor low-res.
 * getIcon loads the icon lazily through AppConfig, and only items of type 0 load one.
 */
package com.ralsalia.kidsmode.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.compat.AppEntry;
import com.ralsalia.kidsmode.compat.IconCache;
import com.ralsalia.kidsmode.compat.ResultCallback;
import com.ralsalia.kidsmode.dao.ItemDAO;
import com.ralsalia.kidsmode.dao.ShortcutDAO;

public class ShortcutInfo extends ItemInfo {
    /**
     * The FLAG_DISABLED_* constants are distinct bits and can be combined, for example 0x04 | 0x08
     * = 0x0C; any nonzero value makes isDisabled() return true.
     */
    public int isDisabled = DEFAULT;
    public static final int DEFAULT = 0x00;
    public static final int FLAG_DISABLED_SAFEMODE = 0x01;
    public static final int FLAG_DISABLED_NOT_AVAILABLE = 0x02;
    public static final int FLAG_DISABLED_SUSPENDED = 0x04;
    public static final int FLAG_DISABLED_QUIET_USER = 0x08;
    public static final int FLAG_DISABLED_BY_PUBLISHER = 0x10;
    public static final int FLAG_DISABLED_LOCKED_USER = 0x20;

    public int flags = 0;

    /**
     * The time fields start as an empty string and -1, and they keep those values until the
     * setters below change them.
     */
    private String timePeriodStr = "";
    private long availableTimeLength = -1L;
    private long remainTime = -1L;

    /**
     * Indicates that the icon used by this shortcut was low-res.
     */
    public boolean usingLowResIcon;

    public CharSequence disabledMessage;

    public Intent intent;
    public Intent promisedIntent;
    public Intent.ShortcutIconResource iconResource;
    private Bitmap mIcon;
    private int mInstallProgress;
    public boolean usingFallbackIcon;

    /**
     * Sets itemType 1, which the package-private constructor also gets through this(); updateIcon
     * loads nothing for type 1.
     */
    public ShortcutInfo() {
        itemType = 1;
    }

    /**
     * Built from an app entry: the title is cleaned by processTitle, the launch intent comes from
     * AppInfo.makeLaunchIntent, and itemType 0 lets updateIcon load the icon.
     */
    public ShortcutInfo(AppEntry appEntry, Context context) {
        user = appEntry.getUser();
        title = KidsModeUtils.processTitle(appEntry.getLabel());
        contentDescription = IconCache.get(context).getDescription(appEntry.getLabel(), appEntry.getUser());
        this.intent = AppInfo.makeLaunchIntent(context, appEntry, appEntry.getUser());

        itemType = 0;
        flags = AppInfo.initFlags(appEntry);
    }

    public ShortcutInfo(AppInfo info) {
        super(info);
        title = KidsModeUtils.processTitle(info.title);
        // new Intent(...) copies the source intent, so setters on one item's intent do not change
        // the other's; info.intent must be non-null for this copy.
        intent = new Intent(info.intent);
        flags = info.flags;
        isDisabled = info.isDisabled;
    }

    public ShortcutInfo(ShortcutInfo info) {
        super(info);
        title = info.title;
        intent = new Intent(info.intent);
        iconResource = info.iconResource;
        // The bitmap is shared by reference while the intent is duplicated. promisedIntent,
        // usingLowResIcon, disabledMessage and the time fields keep their defaults in the copy.
        mIcon = info.mIcon;
        flags = info.flags;
        mInstallProgress = info.mInstallProgress;
        isDisabled = info.isDisabled;
        usingFallbackIcon = info.usingFallbackIcon;
    }

    public long getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(long remainTimeLength) {
        this.remainTime = remainTimeLength;
    }

    public void setTimePeriodStr(String timePeriod){
        this.timePeriodStr = timePeriod;
    }

    public void setAvailableTimeLength(long availableTimeLength){
        this.availableTimeLength = availableTimeLength;
    }

    public String getTimePeriodStr(){
        return this.timePeriodStr;
    }

    public long getAvailableTimeLength(){
        return this.availableTimeLength;
    }
    @Override
    public Intent getIntent() {
        return intent;
    }

    public Intent getPromisedIntent() {
        // Uses intent when no promised intent is set; updateIcon, onCreateDAO and
        // getTargetComponent make the same choice.
        return promisedIntent != null ? promisedIntent : intent;
    }

    ShortcutInfo(Intent intent, CharSequence title, CharSequence contentDescription, Bitmap icon, ResultCallback
            user) {
        // Chaining to the no-argument constructor makes itemType 1 before the other fields are
        // assigned.
        this();
        this.intent = intent;
        this.title = KidsModeUtils.processTitle(title) ;
        this.contentDescription = contentDescription;
        mIcon = icon;
        this.user = user;
    }

    public void setIcon(Bitmap b) {
        mIcon = b;
    }

    public Bitmap getIcon(AppConfig appConfig) {
        // Lazy load: a null icon triggers updateIcon, which acts only for itemType 0, so items of
        // other types can still return null here.
        if (mIcon == null) {
            updateIcon(appConfig);
        }
        return mIcon;
    }

    public void updateIcon(AppConfig appConfig, boolean useLowRes) {
        if (itemType == 0) {
            // The promised intent is passed when present, so a pending item's icon is looked up by
            // its promised target.
            appConfig.loadIcon(this, promisedIntent != null ? promisedIntent : intent, user, useLowRes);
        }
    }

    public void updateIcon(AppConfig appConfig) {
        updateIcon(appConfig, shouldUseLowResIcon());
    }

    public boolean shouldUseLowResIcon() {
        // Always false here, so updateIcon(appConfig) always asks loadIcon for the full-resolution
        // icon.
        return false;
    }

    @Override
    public ItemDAO createDAO(Context context) {
        // The DAO is created from this item, then onCreateDAO fills the base fields first and the
        // shortcut fields after them.
        final ShortcutDAO dao = new ShortcutDAO(this);
        onCreateDAO(dao, context);
        return dao;
    }

    private void onCreateDAO(ShortcutDAO dao, Context context) {
        super.onCreateDAO(dao, context);

        // The title is stored as a String, and a null title stays null.
        dao.title = title != null ? title.toString() : null;
        Intent intent = promisedIntent != null ? promisedIntent : this.intent;
        // toUri(0) turns the effective intent into a string; when both promisedIntent and intent
        // are null, intentDescription is null.
        dao.intentDescription = intent != null ? intent.toUri(0) : null;

        // Only a non-null bitmap that is neither a fallback nor low-res is turned into bytes;
        // otherwise iconBytes is left unset.
        if ((!usingFallbackIcon && !usingLowResIcon) && mIcon != null) {
            dao.iconBytes = KidsModeUtils.bitmapToBytes(mIcon);
        }

        // The icon's package and resource name are stored as a pair whenever an icon resource is
        // set, independent of the bitmap check above.
        if (iconResource != null) {
            dao.iconPackage = iconResource.packageName;
            dao.iconResource = iconResource.resourceName;
        }
    }

    @Override
    public ComponentName getTargetComponent() {
        // Chooses the promised intent over intent, as getPromisedIntent does; getComponent is null
        // for an intent that names no component.
        Intent intent = promisedIntent != null ? promisedIntent : this.intent;
        return intent.getComponent();
    }

    public int getInstallProgress() {
        return mInstallProgress;
    }

    @Override
    public boolean isDisabled() {
        // Any nonzero value counts as disabled, whichever of the flag bits are set.
        return isDisabled != DEFAULT;
    }
}
