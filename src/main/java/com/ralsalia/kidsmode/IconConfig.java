/*
 * Holds the pixel size that AppConfig scales launcher icons to.
 */
package com.ralsalia.kidsmode;

public class IconConfig {
    public int iconSize;

    public IconConfig(int iconSize) {
        this.iconSize = iconSize;
    }
}
