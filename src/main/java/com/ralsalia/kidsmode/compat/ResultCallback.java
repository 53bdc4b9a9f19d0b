/*
 * Wraps a UserHandle so users can be compared and used as map keys; equality and hash delegate to
 * the handle.
 */
package com.ralsalia.kidsmode.compat;

import android.os.Process;
import android.os.UserHandle;

/**
 * The user (profile) that an item or a package change belongs to.
 */
public class ResultCallback {
    private final UserHandle user;

    /**
     * Private: instances come from myUserHandle or fromUser.
     */
    private ResultCallback(UserHandle user) {
        this.user = user;
    }

    public static ResultCallback myUserHandle() {
        return new ResultCallback(Process.myUserHandle());
    }

    public static ResultCallback fromUser(UserHandle user) {
        return new ResultCallback(user);
    }

    public UserHandle getUser() {
        return user;
    }

    @Override
    public boolean equals(Object other) {
        // Instances wrapping equal handles are equal, even if created separately.
        return other instanceof ResultCallback && user.equals(((ResultCallback) other).user);
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }
}
