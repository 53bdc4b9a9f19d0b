package com.ralsalia.kidsmode.kidsmode.whitelist;

import com.ralsalia.kidsmode.kidsmode.data.dao.WhiteListAppItem;

import java.util.ArrayList;

/**
 * Read and remove access to the app whitelist kept by the kids mode data layer.
 */
public interface WhiteListStore {
    ArrayList<WhiteListAppItem> getWhiteListApps();

    void deleteWhiteListApp(WhiteListAppItem item);
}
