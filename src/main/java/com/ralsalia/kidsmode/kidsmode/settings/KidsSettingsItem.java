/*
 * Holds one settings row's data: resource ids for its icon, title and optional description,
 * whether it shows a switch or a forward arrow, and an optional guide layout and guide preference
 * key. Values are fixed at construction and there are no setters.
 */
package com.ralsalia.kidsmode.kidsmode.settings;

public class KidsSettingsItem {

    /**
     * Marks an absent description or guide layout; hasDes compares the description id against it.
     */
    public static final int INVALID = -1;
    private int iconResId;
    private int titleResId;
    private int descResId;
    private boolean hasSwitch;
    private boolean hasNext;

    private int guideLayoutResId;
    /**
     * A null or empty key means the row has no guide, and the adapter leaves it out of guideItems.
     */
    private String guidePref;

    public KidsSettingsItem(int iconResId, int titleResId, int descResId, boolean hasSwitch, boolean hasNext, int guideLayoutResId, String guidePref) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.descResId = descResId;
        this.hasSwitch = hasSwitch;
        this.guideLayoutResId = guideLayoutResId;
        this.guidePref = guidePref;
        this.hasNext = hasNext;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public boolean hasDes() {
        return descResId != INVALID;
    }

    public int getDescResId() {
        return descResId;
    }

    public boolean hasSwitch() {
        return hasSwitch;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public int getGuideLayoutResId() {
        return guideLayoutResId;
    }

    public String getGuidePref() {
        return guidePref;
    }
}
