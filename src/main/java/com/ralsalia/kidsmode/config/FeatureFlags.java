/*
 * Holds one compile-time boolean constant, set to true.
 */
package com.ralsalia.kidsmode.config;

public class FeatureFlags {
    public static final boolean APP_LIST_WITH_SHADOW = true;
}
