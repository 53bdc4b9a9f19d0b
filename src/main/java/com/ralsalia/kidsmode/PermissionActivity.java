package com.ralsalia.kidsmode;

import android.app.Activity;
import android.os.Bundle;

import com.ralsalia.kidsmode.common.PermissionUtils;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

/**
 * Asks for the storage permissions. Once they are granted the setup chain goes on; if they are
 * refused the screen closes.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionUtils.requestStoragePermissions(this)) {
            KidsModeNavigator.redirectIfLocked(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtils asks for the storage permissions under request code 5.
        if (requestCode == 5 && PermissionUtils.hasStoragePermissions(this)) {
            KidsModeNavigator.redirectIfLocked(this);
        } else {
            finish();
        }
    }
}
