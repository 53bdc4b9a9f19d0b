/*
 * Fills the view's app list with the device's launcher activities, excluding this app's own,
 * sorted by name using the default locale's collator. loadApps works in place on the list the view
 * returns and does nothing when that list is null. It then deletes stored white-list entries whose
 * package no longer appears among the loaded apps. The activity runs loadApps off the main thread,
 * before its adapter reads the white list.
 */
package com.ralsalia.kidsmode.kidsmode.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.ralsalia.kidsmode.AppConfig;
import com.ralsalia.kidsmode.ServiceLocator;
import com.ralsalia.kidsmode.data.AppItem;
import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WhiteListAppPresenter implements WhiteListAppContract.Presenter {

    private final String TAG = "WhiteListAppPresent";
    private final WhiteListAppContract.View view;
    private Context context;

    public WhiteListAppPresenter(Context context, WhiteListAppContract.View view) {
        this.view = view;
        this.context = context;
        view.setPresenter(this);
    }

    @Override
    public void loadApps() {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // MATCH_ALL asks for every matching launcher activity, so one package can yield several
        // items.
        List<ResolveInfo> installedApps = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);

        ArrayList<AppItem> appItems = view.getAppItems();

        if (appItems != null) {
            // Cleared first, so a repeated load does not append duplicates.
            clearList(appItems);

            for(ResolveInfo info : installedApps) {
                AppConfig appConfig = ServiceLocator.getInstance().getAppConfig(2);
                AppItem item = new AppItem(context, info, appConfig);
                // Skips this app's own launcher entries, so it never appears in its own white
                // list.
                if(item.getItemIntentComponent().getPackageName().equals(context.getPackageName())){
                    continue;
                }
                appItems.add(item);
            }
            Collections.sort(appItems, new AppItemComparator());
            // Runs only after the list is complete, because the check looks at every loaded app.
            removeInvalidSelections(appItems);
        }
    }

    // Removes white-list entries whose package is no longer installed
    private void removeInvalidSelections(ArrayList<AppItem> apps) {
        KidsModeRepository whiteListStore = new KidsModeRepository(context);
        ArrayList<WhiteListAppItem> selectedItems = whiteListStore.getWhiteListApps();
        if (selectedItems == null || apps == null) return;

        for( int i = 0; i < selectedItems.size(); i++) {
            boolean delete = true;
            WhiteListAppItem item = selectedItems.get(i);
            for(int j = 0; j < apps.size(); j++) {

                // Matches by package only, so an entry survives while any launcher activity of its
                // package is installed, even if its own class is gone. Because this app's package
                // is skipped above, an entry for it would be deleted.
                if (apps.get(j).getItemIntentComponent().getPackageName().equals(item.getPkgName())) {
                    delete = false;
                    break;
                }
            }

            if (delete) {
                Log.d(TAG, "delInvalidWhiteListApp: remove " + item );
                // Deletes from storage only; the local selectedItems list keeps its size, so the
                // index loop is unaffected.
                whiteListStore.deleteWhiteListApp(item);
            }

        }

    }

    public void clearList(ArrayList<AppItem> appItems){
        if(appItems==null){
            return;
        }
        appItems.clear();
    }

    private final class AppItemComparator implements Comparator<AppItem> {
        private AppItemComparator() {
        }

        public int compare(AppItem lhs, AppItem rhs) {
            return compareItems(lhs, rhs);
        }

        public int compareItems(AppItem item1, AppItem item2) {
            // Null items compare as equal.
            if ((item1 == null) || (item2 == null)) {
                return 0;
            }
            // Collator orders names by the locale's collation rules rather than by raw character
            // codes.
            return Collator.getInstance(Locale.getDefault())
                    .compare(item1.getItemName(), item2.getItemName());
        }
    }

}
