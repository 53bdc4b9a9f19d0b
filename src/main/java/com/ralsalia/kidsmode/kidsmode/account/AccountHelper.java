/*
 * Removes a child account completely and computes month lengths. Deletion runs in a fixed order:
 * the account row first, and only if that succeeds, the account's own database and preferences
 * file, then its rows in the shared repository tables (whitelist, contacts, usage records,
 * settings).
 */
package com.ralsalia.kidsmode.kidsmode.account;

import android.content.Context;
import android.util.Log;

import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.model.LauncherProvider;

import java.io.File;

/**
 * description  : 账户帮助类
 */
public class AccountHelper {

    private static final String TAG = "AccountUtils";

    static boolean deleteAccount(Context context, KidsModeRepository db, int id) {
        Log.d(TAG, "delete account, id: " + id);
        // remove account info in db
        boolean succ = db.deleteAccount(id);
        // A failed row delete stops here, so storage and related rows stay untouched and the
        // caller keeps the account listed.
        if (!succ) {
            return false;
        }
        // remove account storage
        deleteAccountData(context, id);
        clearAccountDbData(db, id);
        return true;
    }

    private static void deleteAccountData(Context context, int id) {
        String dbName = LauncherProvider.getDatabaseName(id);
        boolean dbDelete = context.deleteDatabase(dbName);
        Log.d(TAG, "delete DB " + dbName + ": " + dbDelete);
        String filename = LauncherProvider.getPrefsName(id) + ".xml";
        // The preferences file is removed directly as a file, so its path is built as the
        // shared_prefs folder beside the files directory; a missing file leaves fileDelete false
        // and is only logged.
        String path = context.getFilesDir().getParent() + "/shared_prefs/" + filename;
        File file = new File(path);
        boolean fileDelete = false;
        if (file.exists()) {
            fileDelete = file.delete();
        }
        Log.d(TAG, "delete SP " + filename + ": " + fileDelete);
    }

    private static void clearAccountDbData(KidsModeRepository db, int id) {
        Log.d(TAG, "deleteAccountDbData: remove db data");
        db.clearWhiteList(id);
        db.clearContacts(id);
        db.removeUsageRecord(id);
        db.deleteSettings(id);
    }

    /**
     * Month is 1 to 12; any other value falls to default and gets 30. February follows the
     * Gregorian leap rule: divisible by 4 and not by 100, or divisible by 400, gives 29, otherwise
     * 28.
     */
    public static int daysInMonth(int month, int year) {
        int lastDay;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                lastDay = 31;
                break;
            case 2:
                lastDay = (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) ? 29
                                                                                        : 28;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
            default:
                lastDay = 30;
        }
        return lastDay;
    }

}
