/*
 * Implements WhiteListStore by passing both calls straight to a KidsModeRepository built from the
 * given context. It keeps no other state, and every read goes to the repository.
 */
package com.ralsalia.kidsmode.kidsmode.whitelist;

import android.content.Context;

import com.ralsalia.kidsmode.kidsmode.data.KidsModeRepository;
import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.util.ArrayList;

public class WhiteListStoreImpl implements WhiteListStore {

    private KidsModeRepository dataStore;

    public WhiteListStoreImpl(Context context) {
        dataStore = new KidsModeRepository(context);
    }

    @Override
    public ArrayList<WhiteListAppItem> getWhiteListApps() {
        return dataStore.getWhiteListApps();
    }

    @Override
    public void deleteWhiteListApp(WhiteListAppItem item) {
        dataStore.deleteWhiteListApp(item);
    }

}
