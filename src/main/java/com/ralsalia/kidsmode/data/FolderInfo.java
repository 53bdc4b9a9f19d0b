package com.ralsalia.kidsmode.data;

/**
 * A folder of items on the home screen.
 */
public class FolderInfo extends ItemInfo {
}
