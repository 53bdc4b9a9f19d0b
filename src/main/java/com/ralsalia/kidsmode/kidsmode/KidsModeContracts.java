/*
 * Declares the contract between kids-mode view and presenter: view callbacks for app updates and
 * wallpaper, and presenter operations driven by clicks and broadcasts.
 */
package com.ralsalia.kidsmode.kidsmode;

import com.ralsalia.kidsmode.launcher.LauncherContract;

public class KidsModeContracts {

    public interface KidsModeCallback extends LauncherContract.LauncherView{

        void sendUpdateAppBroadcast();

        void refreshWallpaper();
    }

    public interface Presenter extends LauncherContract.Callbacks{

        void openSettings();

        void switchAccount(int userId);

        void exitKidsMode();

        void updateApps();

        void changeWallpaper();
    }
}
