package com.ralsalia.kidsmode.custom;

import com.ralsalia.kidsmode.data.ItemInfo;

/**
 * A custom view (widget) placed on the home screen.
 */
public class CustomViewInfo extends ItemInfo {
}
