/*
 * Provides a null check that throws IllegalStateException only in builds where
 * ProviderConfig.IS_DOGFOOD_BUILD is true; in other builds it does nothing.
 */
package com.ralsalia.kidsmode.common;

import com.ralsalia.kidsmode.config.ProviderConfig;

public class DogfoodAssert {
    public static void assertNotNullInDogfood(Object obj) {
        if (ProviderConfig.IS_DOGFOOD_BUILD && obj == null) {
            throw new IllegalStateException();
        }
    }
}
