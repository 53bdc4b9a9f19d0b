/*
 * Holds one compile-time boolean constant, set to false.
 */
package com.ralsalia.kidsmode.config;

public class ProviderConfig {
    public static final boolean IS_DOGFOOD_BUILD = false;
}
