/*
 * Checks and requests three groups of runtime permissions: contacts, contacts plus phone calling,
 * and external storage. The has-methods return true only when every permission in a group is
 * granted, and they use the application instance when the context is null. The request methods
 * collect the permissions not yet granted and request them with a group-specific request code (2,
 * 4 or 5). They return true only when nothing had to be requested. The user's answer arrives later
 * through the activity's permission-result callback, so false means a request was made, not that
 * it was denied.
 */
package com.ralsalia.kidsmode.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ralsalia.kidsmode.KidsModeApplication;

import java.util.ArrayList;

public class PermissionUtils {

    private static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS };

    private static final String[] CONTACT_AND_PHONE_PERMISSIONS = {
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE };

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    /**
     * Any result other than PERMISSION_GRANTED counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestContactPermissions(Activity activity) {
        ArrayList<String> needToRequestPermissionList = new ArrayList<>();
        // For example, if READ_CONTACTS is granted and WRITE_CONTACTS is not, only WRITE_CONTACTS
        // is requested and the method returns false.
        for (int i = 0; i < CONTACT_PERMISSIONS.length; i++) {
            if (!hasPermission(activity, CONTACT_PERMISSIONS[i])) {
                needToRequestPermissionList.add(CONTACT_PERMISSIONS[i]);
            }
        }

        boolean hasPermissions = true;
        if (needToRequestPermissionList.size() != 0 ) {
            hasPermissions = false;
            String[] permissions = new String[needToRequestPermissionList.size()];
            needToRequestPermissionList.toArray(permissions);
            // Request code 2 tells the activity's result callback that this group was asked for;
            // it must stay different from 4 and 5 used below.
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
        return hasPermissions;
    }

    public static boolean requestContactAndPhonePermissions(Activity activity) {
        ArrayList<String> needToRequestPermissionList = new ArrayList<>();
        // Same flow as the contacts request over three permissions; for example, with both contact
        // permissions granted and CALL_PHONE missing, only CALL_PHONE is requested with code 4.
        for (int i = 0; i < CONTACT_AND_PHONE_PERMISSIONS.length; i++) {
            if (!hasPermission(activity, CONTACT_AND_PHONE_PERMISSIONS[i])) {
                needToRequestPermissionList.add(CONTACT_AND_PHONE_PERMISSIONS[i]);
            }
        }

        boolean hasPermissions = true;
        if (needToRequestPermissionList.size() != 0 ) {
            hasPermissions = false;
            String[] permissions = new String[needToRequestPermissionList.size()];
            needToRequestPermissionList.toArray(permissions);
            ActivityCompat.requestPermissions(activity, permissions, 4);
        }
        return hasPermissions;
    }

    public static boolean hasContactAndPhonePermissions(Context context) {
        // With a null context the check falls back to the application instance, so it works
        // without an activity.
        if (null == context) {
            context = KidsModeApplication.getInstance();
        }
        // Stops at the first missing permission; for example, contacts granted but CALL_PHONE
        // denied gives false.
        for (String permission : CONTACT_AND_PHONE_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermissions(Context context) {
        if (null == context) {
            context = KidsModeApplication.getInstance();
        }
        // Returns false as soon as either storage permission is missing.
        for (String permission : STORAGE_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean requestStoragePermissions(Activity activity) {
        ArrayList<String> needToRequestPermissionList = new ArrayList<>();
        for (int i = 0; i < STORAGE_PERMISSIONS.length; i++) {
            if (!hasPermission(activity, STORAGE_PERMISSIONS[i])) {
                needToRequestPermissionList.add(STORAGE_PERMISSIONS[i]);
            }
        }

        boolean hasPermissions = true;
        if (needToRequestPermissionList.size() != 0 ) {
            hasPermissions = false;
            String[] permissions = new String[needToRequestPermissionList.size()];
            needToRequestPermissionList.toArray(permissions);
            // Code 5 identifies the storage group in the activity's result callback.
            ActivityCompat.requestPermissions(activity, permissions, 5);
        }
        return hasPermissions;
    }
}
