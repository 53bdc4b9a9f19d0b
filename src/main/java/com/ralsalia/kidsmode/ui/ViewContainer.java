/*
 * Add and remove view contract that the lock overlay attaches its views through.
 */
package com.ralsalia.kidsmode.ui;

import android.view.View;

public interface ViewContainer {
    void addView(View view);
    void removeView(View view);
}
