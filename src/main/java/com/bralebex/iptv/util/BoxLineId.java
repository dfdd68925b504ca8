/*
 * Returns the platform user account trimmed and upper-cased, or an empty string when it is null.
 */
package com.bralebex.iptv.util;

import android.content.Context;

public final class BoxLineId {
    private BoxLineId() {}

    public static String get(Context context) {
        String userAccount = PlatformUtil.getUserAccount(context);
        return userAccount != null ? userAccount.trim().toUpperCase() : "";
    }
}
