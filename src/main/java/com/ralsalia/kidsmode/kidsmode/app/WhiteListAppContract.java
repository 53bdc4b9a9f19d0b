/*
 * Pairs a view that hands out the list to be filled with a presenter whose loadApps fills it.
 */
package com.ralsalia.kidsmode.kidsmode.app;

import com.ralsalia.kidsmode.PresenterView;
import com.ralsalia.kidsmode.data.AppItem;

import java.util.ArrayList;

public class WhiteListAppContract {

    public interface View extends PresenterView<Presenter> {
        ArrayList<AppItem> getAppItems();
    }

    public interface Presenter {
        void loadApps();
    }
}
