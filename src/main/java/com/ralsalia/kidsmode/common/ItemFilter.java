/*
 * Accepts or rejects items by package name. The private constructor means the only instances are
 * the anonymous ones from the two factories: one accepts everything, the other accepts only names
 * in a given set.
 */
package com.ralsalia.kidsmode.common;

import java.util.Set;

public abstract class ItemFilter {
    private ItemFilter() {
    }

    public static ItemFilter acceptAll() {
        return new ItemFilter() {
            @Override
            public boolean accepts(String packageName) {
                return true;
            }
        };
    }

    public static ItemFilter acceptOnly(final Set<String> validPkgs) {
        return new ItemFilter() {
            @Override
            public boolean accepts(String pkg) {
                // Checks against the set that was passed in, without copying it, so later changes
                // to that set change what this filter accepts.
                return validPkgs.contains(pkg);
            }
        };
    }

    public abstract boolean accepts(String packageName);
}
