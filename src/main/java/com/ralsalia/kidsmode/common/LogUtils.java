/*
 * Writes a collection to the debug log as one message built from a header, the joined elements and
 * an optional footer.
 */
package com.ralsalia.kidsmode.common;

import android.util.Log;

import com.ralsalia.kidsmode.data.ItemInfo;

import java.util.Collection;

public class LogUtils {
    public static void logCollection(String tag, String header,
            Collection<?> collection, String delimiter) {
        logCollectionFull(tag, header, collection, delimiter, null);
    }

    public static void logCollectionFull(String tag, String header,
            Collection<?> collection, String delimiter, String footer) {
        // Buffer stays null for an empty collection, and concatenation then logs the text "null"
        // between header and footer.
        StringBuilder buffer = null;
        for (Object obj : collection) {
            if (buffer == null) {
                buffer = new StringBuilder(obj.toString());
            } else {
                // Elements are joined with the delimiter; a null element throws when toString is
                // called.
                buffer.append(delimiter).append(obj.toString());
            }
        }
        Log.d(tag, (header == null ? "" : header) + buffer
                + (footer == null ? "" : footer));
    }

    public static void logItems(String tag, String header,
            Collection<? extends ItemInfo> collection) {
        logItemsWithFooter(tag, header, collection, null);
    }

    /**
     * Uses each item's dumpSimpleProperties, one item per line, and puts the header and footer on
     * lines of their own.
     */
    public static void logItemsWithFooter(String tag, String header,
            Collection<? extends ItemInfo> collection, String footer) {
        StringBuilder buffer = null;
        for (ItemInfo obj : collection) {
            if (buffer == null) {
                buffer = new StringBuilder(obj.dumpSimpleProperties());
            } else {
                buffer.append("\n").append(obj.dumpSimpleProperties());
            }
        }
        header = header != null ? (header + "\n") : "";
        footer = footer != null ? ("\n" + footer) : "";
        Log.d(tag, header + buffer + footer);
    }
}
