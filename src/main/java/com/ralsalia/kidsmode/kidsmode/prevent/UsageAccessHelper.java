/*
 * Prompts the user to grant usage access and checks whether it has been granted. showDialog opens
 * a non-cancelable dialog whose button sets usagePromptClicked and opens the usage-access
 * settings. isUsageOpen probes by querying the last day of usage stats. showDialog,
 * isDialogShowing and dismissDialog share one dialog reference.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.MessageDialog;

import java.util.List;

public class UsageAccessHelper {
    private MessageDialog dialog;
    private Context context;

    /**
     * Static, so it stays set across helper instances, and nothing in this class resets it.
     */
    public static boolean usagePromptClicked = false;

    public UsageAccessHelper(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // Any earlier dialog is closed first so only one prompt is visible.
        dismissDialog();

        dialog = new MessageDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.usage_states_manager_prompt_content);
        dialog.setThirdButtonText(R.string.button_go);
        dialog.setThirdButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usagePromptClicked = true;
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
                // Clearing the reference makes isDialogShowing report false afterwards.
                dialog = null;
            }
        });

        dialog.build();
        dialog.show();
        Log.d("UsageAccessUtils", "showAccessibilityPrompt");
    }

    public boolean isDialogShowing() {
        return null != dialog ? dialog.isShowing() : false;
    }

    public boolean isUsageOpen() {
        long current = System.currentTimeMillis();
        // The window is the last 24 hours, clamped at 0.
        long delta = current - DateUtils.DAY_IN_MILLIS;
        long beginTime = delta > 0 ? delta : 0;

        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // Without usage access the query returns an empty list, so an empty result reads as not
        // granted. A device with no usage recorded in the window reads the same way.
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, current);

        return stats != null && !stats.isEmpty();
    }

    public void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
