/*
 * Builds the list of settings rows once, in the constructor, and binds them into
 * kids_settings_item views. Rows that carry a guide key are also copied into guideItems, and the
 * activity indexes that list to run the guide, so row order sets guide order. Row clicks go
 * through ItemClickListener, which ignores them while any "NewbieGuide" flag is unset. Then
 * handleItemClick dispatches on the title id stored in the row's ViewHolder. Navigation rows start
 * an activity. Switch rows flip a repository flag, update the switch, and start or stop the
 * matching BackgroundService feature.
 */
package com.ralsalia.kidsmode.kidsmode.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.KidsModeUtils;
import com.ralsalia.kidsmode.display.AntiBlueRayController;
import com.ralsalia.kidsmode.common.EventLogger;
import com.ralsalia.kidsmode.kidsmode.KidsModeManager;
import com.ralsalia.kidsmode.kidsmode.app.WhiteListAppActivity;
import com.ralsalia.kidsmode.kidsmode.apptimelimits.AppTimeLimitListActivity;
import com.ralsalia.kidsmode.kidsmode.background.BackgroundService;
import com.ralsalia.kidsmode.kidsmode.contact.KidsContactListActivity;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.usagetime.SetUsageTimeActivity;
import com.ralsalia.kidsmode.kidsmode.wallpaper.WallpaperActivity;

import java.util.ArrayList;

public class KidsSettingsAdapter extends BaseAdapter {

    private static final String TAG = "KidsSettingsAdapter";

    /**
     * INVALID (-1) is used both for "no description" and for "no guide layout".
     */
    private static int noDescResId = KidsSettingsItem.INVALID;

    private Context context;
    private KidsModeRepository settingsData;

    /**
     * Filled into the rest reminder description. When the reminder is turned on, this value times
     * 60 (30 × 60 = 1800) is stored through setProtectEyesTime.
     */
    public static final long REST_REMINDER_INTERVAL = 30L;
    private SharedPreferences guidePrefs;

    /**
     * Row order here is the display order. Rows whose conditions fail, such as the contact or
     * anti-blue-ray row, are left out, so later rows move up.
     */
    private ArrayList<KidsSettingsItem> items = new ArrayList<>();
    /**
     * The subset of items that have a guide key, in list order. It is indexed by getGuidePref and
     * getGuideLayoutResId.
     */
    private ArrayList<KidsSettingsItem> guideItems = new ArrayList<>();

    public KidsSettingsAdapter(Context context) {
        this.context = context;
        settingsData = new KidsModeRepository(this.context);
        guidePrefs = context.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE);
        KidsModeManager kidsModeManager = KidsModeManager.getInstance();
        // Arguments in order are icon, title, description, hasSwitch, hasNext, guide layout and
        // guide key.
        items.add(new KidsSettingsItem(R.drawable.ic_setting_add_app, R.string.kids_settings_add_app, noDescResId,
                false, true, R.layout.kids_guide_add_app, "KIDS_GUIDE_ADD_APP"));
        // Without voice capability the contact row and its guide are both absent, so the set-time
        // guide becomes guide index 1 instead of 2.
        if (kidsModeManager.getVoiceCapable()) {
            items.add(new KidsSettingsItem(R.drawable.ic_setting_add_contact, R.string.kids_settings_add_contact, noDescResId,
                    false, true, R.layout.kids_guide_add_contact, "KIDS_GUIDE_ADD_CONTACT"));
        }
        items.add(new KidsSettingsItem(R.drawable.ic_setting_set_usage_time, R.string.kids_settings_set_time,
                noDescResId, false, true, R.layout.kids_guide_set_time, "KIDS_GUIDE_SET_TIME"));

        // A null guide key keeps this row out of guideItems.
        items.add(new KidsSettingsItem(R.drawable.ic_setting_wallpaper, R.string.wallpaper_title, noDescResId, false, true, noDescResId, null));
        items.add(new KidsSettingsItem(R.drawable.ic_setting_limited, R.string.app_time_limits_title, noDescResId, false, true, noDescResId, null));
        // isBlockMessageSupported returns false, so this row is not added.
        if (isBlockMessageSupported()) {
            items.add(new KidsSettingsItem(R.drawable.ic_block_msg, R.string.block_message_title,
                    R.string.block_message_desc, true, false, noDescResId, null));
        }
        items.add(new KidsSettingsItem(R.drawable.ic_setting_rest_reminder, R.string.rest_reminder_title,
                R.string.rest_reminder_desc, true, false, noDescResId, null));
        if (AntiBlueRayController.isSupported(this.context)) {
            items.add(new KidsSettingsItem(R.drawable.ic_setting_anti_blue_ray, R.string.anti_blue_ray_title,
                    R.string.anti_blue_ray_desc, true, false, noDescResId, null));
        }
        items.add(new KidsSettingsItem(R.drawable.ic_setting_charge_protection, R.string.charge_protection_title,
                R.string.charge_protection_desc, true, false, noDescResId, null));

        // Keeps only rows with a non-null, non-empty guide key, in list order. As built, these are
        // the add-app, add-contact and set-time rows.
        for (int i = 0; i < items.size(); i++) {
            KidsSettingsItem item = items.get(i);
            if (item.getGuidePref() == null || "".equals(item.getGuidePref())) {
                continue;
            }

            guideItems.add(item);
        }
    }

    public ArrayList<KidsSettingsItem> getItems() {
        return items;
    }

    private boolean isBlockMessageSupported() {
        return false;
    }

    public int getGuideCount() {
        return guideItems.size();
    }

    /**
     * Returns null for every position; callers read rows through getItems instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The argument is a guide index into guideItems, not a list position.
     */
    public String getGuidePref(int position) {
        return guideItems.get(position).getGuidePref();
    }

    public int getGuideLayoutResId(int position) {
        return guideItems.get(position).getGuideLayoutResId();
    }

    /**
     * Reuses a recycled row through its ViewHolder tag. titleResId is stored on the holder because
     * handleItemClick dispatches on it.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.kids_settings_item, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.titleResId = items.get(i).getTitleResId();
        holder.titleView.setText(items.get(i).getTitleResId());
        holder.iconView.setImageResource(items.get(i).getIconResId());
        // The listener is attached to the row view itself, so handleItemClick receives the view
        // whose tag is this holder.
        holder.itemView.setOnClickListener(new ItemClickListener());
        bindItemState(i, holder);
        return view;
    }

    /**
     * Resets every optional part on each bind, because a recycled row may have shown a different
     * item.
     */
    private void bindItemState(int position, ViewHolder holder) {
        if (items.get(position).hasDes()) {
            holder.descView.setText(items.get(position).getDescResId());
            holder.descView.setVisibility(View.VISIBLE);
        } else {
            holder.descView.setVisibility(View.GONE);
        }

        if (items.get(position).hasSwitch()) {
            holder.switchView.setVisibility(View.VISIBLE);
        } else {
            holder.switchView.setVisibility(View.GONE);
        }

        if (items.get(position).hasNext()) {
            holder.nextArrowView.setVisibility(View.VISIBLE);
            if (KidsModeUtils.isRtl(context.getResources())) {
                holder.nextArrowView.setRotation(180);
            }
        } else {
            holder.nextArrowView.setVisibility(View.GONE);
        }

        // Replaces the plain description with the format string filled with
        // REST_REMINDER_INTERVAL.
        if (R.string.rest_reminder_title == items.get(position).getTitleResId()) {
            String formatedDesc = String.format(context.getString(R.string.rest_reminder_desc), REST_REMINDER_INTERVAL);
            holder.descView.setText(formatedDesc);
        }

        bindSwitchState(position, holder);
    }

    /**
     * The switch state comes from the repository, matched by title id. Rows without a switch
     * return early, and unmatched titles stay unchecked.
     */
    private void bindSwitchState(int position, ViewHolder holder) {
        KidsSettingsItem citem = items.get(position);
        if (!citem.hasSwitch()) {
            return;
        }

        boolean checked = false;
        switch (citem.getTitleResId()) {
            case R.string.block_message_title:
                checked = settingsData.isBlockMessageOn();
                break;

            case R.string.rest_reminder_title:
                checked = settingsData.isRestReminderOn();
                break;

            case R.string.anti_blue_ray_title:
                checked = settingsData.isAntiBlueRayOn();
                break;

            case R.string.charge_protection_title:
                checked = settingsData.isChargeProtectionOn();
                break;
        }

        holder.switchView.setChecked(checked);
    }

    /**
     * Caches a row's child views and the title id used for click dispatch. It is stored as the row
     * view's tag.
     */
    class ViewHolder {
        public int titleResId;
        public View itemView;
        public ImageView iconView;
        public TextView titleView;
        public TextView descView;
        public Switch switchView;
        public ImageView nextArrowView;

        public ViewHolder(View v) {
            itemView = v;
            iconView = (ImageView) v.findViewById(R.id.iv_icon);
            titleView = (TextView) v.findViewById(R.id.tv_title);
            descView = (TextView) v.findViewById(R.id.tv_desc);
            switchView = (Switch) v.findViewById(R.id.btn_switch);
            nextArrowView = (ImageView) v.findViewById(R.id.iv_next);
        }
    }

    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Blocks normal row clicks until every guide has been seen. During the guide, the
            // popup's highlight click calls handleItemClick directly and bypasses this check.
            if (hasUnseenGuide()) {
                return;
            }
            handleItemClick(view);
        }
    }

    private boolean hasUnseenGuide() {
        boolean result = false;
        for (int i = 0; i < getGuideCount(); i++) {
            if (!guidePrefs.getBoolean(getGuidePref(i), false)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The view must carry a ViewHolder tag, so it must be a row built by getView. Both
     * ItemClickListener and the activity's guide popup call this method.
     */
    public void handleItemClick(View view) {
        ViewHolder tag = (ViewHolder) view.getTag();
        Intent intent;
        switch (tag.titleResId) {
            case R.string.kids_settings_add_app:
                Log.d(TAG, "startActivityWithPosition: click add_app");
                intent = new Intent(context, WhiteListAppActivity.class);
                context.startActivity(intent);
                break;
            case R.string.kids_settings_add_contact:
                Log.d(TAG, "startActivityWithPosition: click add_contact");
                intent = new Intent(context, KidsContactListActivity.class);
                context.startActivity(intent);
                break;
            case R.string.kids_settings_set_time:
                Log.d(TAG, "startActivityWithPosition: click set_time");
                intent = new Intent(context, SetUsageTimeActivity.class);
                context.startActivity(intent);
                break;
            case R.string.block_message_title: {
                Log.d(TAG, "startActivityWithPosition: click block_message");
                // Each toggle reads the stored flag, stores its inverse, and mirrors the new value
                // on the switch. The stored flag is the source of truth, not the switch's own
                // state.
                boolean isEnabled = settingsData.isBlockMessageOn();
                settingsData.setBlockMessageOn(!isEnabled);
                setBlockMessageEnabled(!isEnabled);
                tag.switchView.setChecked(!isEnabled);
            }
            break;
            case R.string.rest_reminder_title: {
                Log.d(TAG, "startActivityWithPosition: click rest_reminder");
                boolean isEnabled = settingsData.isRestReminderOn();
                settingsData.setRestReminderOn(!isEnabled);
                tag.switchView.setChecked(!isEnabled);
                // Turning the reminder on stores the interval before starting it. Turning it off
                // logs an event and stops it.
                if (!isEnabled) {
                    settingsData.setProtectEyesTime(REST_REMINDER_INTERVAL * 60L);
                    BackgroundService.startRestReminder(context);
                } else {
                    EventLogger.logEvent("kl_rest_reminder_off");
                    BackgroundService.stopRestReminder(context);
                }
            }
            break;
            case R.string.anti_blue_ray_title: {
                Log.d(TAG, "startActivityWithPosition: click anti_blue_ray");
                boolean isEnabled = settingsData.isAntiBlueRayOn();
                settingsData.setAntiBlueRayOn(!isEnabled);
                tag.switchView.setChecked(!isEnabled);
                if (!isEnabled) {
                    EventLogger.logEvent("kl_anti_blue_light_on");
                    BackgroundService.startAntiBlueRay(context);
                } else {
                    BackgroundService.stopAntiBlueRay(context);
                }
            }
            break;
            case R.string.charge_protection_title: {
                Log.d(TAG, "startActivityWithPosition: click charge_protection");
                // ignore toggles coming from monkey test runs
                if (ActivityManager.isUserAMonkey()) {
                    // Returns before reading or writing anything, so both the switch and the
                    // stored flag keep their values.
                    return;
                }
                boolean isEnabled = settingsData.isChargeProtectionOn();
                settingsData.setChargeProtectionOn(!isEnabled);
                tag.switchView.setChecked(!isEnabled);
                if (!isEnabled) {
                    EventLogger.logEvent("kl_charge_protect_on");
                    BackgroundService.startChargeProtection(context);
                } else {
                    BackgroundService.stopChargeProtection(context);
                }
            }
            break;
            case R.string.wallpaper_title:
                Log.d(TAG, "startActivityWithPosition: click wallpaper");
                intent = new Intent(context, WallpaperActivity.class);
                context.startActivity(intent);
                break;
            case R.string.app_time_limits_title:
                Log.d(TAG, "startActivityWithPosition: click wallpaper");
                intent = new Intent(context, AppTimeLimitListActivity.class);
                context.startActivity(intent);
                break;
            // Any unmatched title is only logged.
            default:
                Log.d(TAG, "startActivityWithPosition: unknown:" + tag.titleResId);
                break;
        }
    }

    /**
     * Only logs the requested state.
     */
    private void setBlockMessageEnabled(boolean enabled) {
        Log.d(TAG, "enableBlockMsg: " + enabled);
    }

}
