/*
 * Keeps update scheduling state in one private SharedPreferences file. It holds the last
 * version-check time, a skipped and a failed target version each with a timestamp, the pending
 * version, and a migrator relaunch counter. A skipped or failed version is held back for one week
 * from when it was recorded, and only for that exact version number. Writes use apply, so they
 * take effect in memory at once and reach disk later.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Weekly OTA check scheduling and deferred update tracking.
 */
public final class LookUpdatePrefs {

    private static final String PREFS = "look_update_prefs";
    private static final String KEY_LAST_VERSION_CHECK_AT = "last_version_check_at";
    private static final String KEY_USER_SKIPPED_VERSION = "skipped_update_version";
    private static final String KEY_USER_SKIPPED_AT = "skipped_update_at";
    private static final String KEY_FAILED_VERSION = "failed_update_version";
    private static final String KEY_FAILED_AT = "failed_update_at";
    private static final String KEY_PENDING_VERSION = "pending_update_version";
    private static final String KEY_MIGRATOR_LAUNCH_COUNT = "migrator_launch_count";

    /** Maximum number of migrator relaunches before they are capped. */
    public static final int MAX_MIGRATOR_LAUNCHES = 3;

    /**
     * One week in milliseconds, 604,800,000.
     */
    public static final long WEEK_MS = 7L * 24L * 60L * 60L * 1000L;

    private LookUpdatePrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so every caller reads the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isWeeklyCheckDue(Context context) {
        long lastCheck = prefs(context).getLong(KEY_LAST_VERSION_CHECK_AT, 0);
        // A stored 0 means no check yet, so the first call is due. Example: a check 6 days ago
        // gives false; 7 days or more gives true.
        return lastCheck == 0 || System.currentTimeMillis() - lastCheck >= WEEK_MS;
    }

    public static void recordVersionCheck(Context context) {
        prefs(context).edit().putLong(KEY_LAST_VERSION_CHECK_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Returns true while the same version was skipped, checked first, or failed less than a week
     * ago; versions of 0 or less are never deferred. Expired records for this version are removed
     * along the way, and records for other versions are left alone.
     */
    public static boolean shouldDeferUpdate(Context context, int targetVersion) {
        if (targetVersion <= 0) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        if (isDeferred(prefs, KEY_USER_SKIPPED_VERSION, KEY_USER_SKIPPED_AT, targetVersion)) {
            return true;
        }
        clearIfExpired(prefs, KEY_USER_SKIPPED_VERSION, KEY_USER_SKIPPED_AT, targetVersion);
        if (isDeferred(prefs, KEY_FAILED_VERSION, KEY_FAILED_AT, targetVersion)) {
            return true;
        }
        clearIfExpired(prefs, KEY_FAILED_VERSION, KEY_FAILED_AT, targetVersion);
        return false;
    }

    private static boolean isDeferred(SharedPreferences prefs, String versionKey, String atKey,
            int targetVersion) {
        if (prefs.getInt(versionKey, 0) != targetVersion) {
            return false;
        }
        long at = prefs.getLong(atKey, 0);
        // A missing timestamp never defers. Example: failed 3 days ago means deferred; 8 days ago
        // means not deferred, and clearIfExpired then removes the record.
        return at > 0 && System.currentTimeMillis() - at < WEEK_MS;
    }

    private static void clearIfExpired(SharedPreferences prefs, String versionKey, String atKey,
            int targetVersion) {
        if (prefs.getInt(versionKey, 0) != targetVersion) {
            return;
        }
        long at = prefs.getLong(atKey, 0);
        if (at > 0 && System.currentTimeMillis() - at >= WEEK_MS) {
            prefs.edit().remove(versionKey).remove(atKey).apply();
        }
    }

    public static void markUserSkipped(Context context, int targetVersion) {
        if (targetVersion <= 0) {
            return;
        }
        prefs(context).edit()
                .putInt(KEY_USER_SKIPPED_VERSION, targetVersion)
                .putLong(KEY_USER_SKIPPED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Replaces any failure record and removes any skip record, whatever version it held.
     */
    public static void markUpdateFailed(Context context, int targetVersion) {
        if (targetVersion <= 0) {
            return;
        }
        prefs(context).edit()
                .putInt(KEY_FAILED_VERSION, targetVersion)
                .putLong(KEY_FAILED_AT, System.currentTimeMillis())
                .remove(KEY_USER_SKIPPED_VERSION)
                .remove(KEY_USER_SKIPPED_AT)
                .apply();
    }

    /**
     * Leaves the last-check time and migrator counter untouched, so the weekly schedule continues.
     */
    public static void clearResolvedUpdate(Context context) {
        prefs(context).edit()
                .remove(KEY_USER_SKIPPED_VERSION)
                .remove(KEY_USER_SKIPPED_AT)
                .remove(KEY_FAILED_VERSION)
                .remove(KEY_FAILED_AT)
                .remove(KEY_PENDING_VERSION)
                .apply();
    }

    public static void setPendingVersion(Context context, int targetVersion) {
        if (targetVersion <= 0) {
            return;
        }
        prefs(context).edit().putInt(KEY_PENDING_VERSION, targetVersion).apply();
    }

    /**
     * Returns 0 when none is stored; markUpdateFailed ignores 0, so failures then record nothing.
     */
    public static int getPendingVersion(Context context) {
        return prefs(context).getInt(KEY_PENDING_VERSION, 0);
    }

    public static int getMigratorLaunchCount(Context context) {
        return prefs(context).getInt(KEY_MIGRATOR_LAUNCH_COUNT, 0);
    }

    public static void recordMigratorRelaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        int count = prefs.getInt(KEY_MIGRATOR_LAUNCH_COUNT, 0);
        prefs.edit().putInt(KEY_MIGRATOR_LAUNCH_COUNT, count + 1).apply();
    }

    /**
     * True once three relaunches have been recorded.
     */
    public static boolean shouldCapMigratorRelaunch(Context context) {
        return getMigratorLaunchCount(context) >= MAX_MIGRATOR_LAUNCHES;
    }

    public static void clearMigratorRelaunchCap(Context context) {
        prefs(context).edit().remove(KEY_MIGRATOR_LAUNCH_COUNT).apply();
    }

}
