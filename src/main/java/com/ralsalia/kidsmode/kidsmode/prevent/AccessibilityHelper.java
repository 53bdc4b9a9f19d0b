/*
 * Prompts the user to enable this app's accessibility service and checks whether it is enabled.
 * showDialog builds a non-cancelable message dialog whose single button sets
 * ObserverService.showKidsModeOnConnect and opens the system accessibility settings.
 * isAccessibilityOpen reads the secure setting that lists enabled services. showDialog,
 * isDialogShowing and dismissDialog share one dialog reference.
 */
package com.ralsalia.kidsmode.kidsmode.prevent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.common.MessageDialog;

public class AccessibilityHelper {
    private MessageDialog dialog;
    private Context context;

    public AccessibilityHelper(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // Closing any earlier dialog first keeps at most one prompt on screen when showDialog is
        // called repeatedly.
        dismissDialog();

        dialog = new MessageDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.accessibility_prompt_content);
        dialog.setThirdButtonText(R.string.button_go);
        dialog.setThirdButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObserverService.showKidsModeOnConnect = true;
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // The context may not be an activity, so the settings screen is launched in a new
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
                // Clearing the field makes isDialogShowing return false afterwards and lets
                // dismissDialog skip it.
                dialog = null;
            }
        });

        dialog.build();
        dialog.show();
        Log.d("AccessibilityUtils", "showAccessibilityPrompt");
    }

    public boolean isAccessibilityOpen() {
        String pkgName = context.getPackageName();
        String settingValue = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (settingValue == null || "".equals(settingValue)) {
            return false;
        }

        // enabled services are stored as colon-separated flattened component names
        String[] componentNameStrings = settingValue.split(":");

        ComponentName componentName;
        for (int i = 0; i < componentNameStrings.length; i++) {
            componentName = ComponentName.unflattenFromString(componentNameStrings[i]);
            // Any enabled component whose package matches this app counts, whatever its class
            // name. For example, "pkg/.Svc:other/.X" with this app as pkg returns true on the
            // first entry.
            if (pkgName.equals(componentName.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isDialogShowing() {
        return null != dialog ? dialog.isShowing() : false;
    }

    public void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
