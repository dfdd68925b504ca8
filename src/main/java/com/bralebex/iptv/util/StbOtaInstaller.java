package com.bralebex.iptv.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Installs a newly downloaded LOOK release APK on Android STB boxes.
 * <p>
 * Routes:
 * <ol>
 *   <li>{@link RootMigrationHelper} — {@code pm install}</li>
 *   <li>Manual install — system package installer</li>
 * </ol>
 */
public final class StbOtaInstaller {
    /**
     * Each check returns false before root is tried, so a caller cannot tell a rejected APK from a
     * box without root.
     */
    private static final String TAG = "StbOtaInstaller";
    private static final String STAGED_APK = "/data/local/tmp/look-ota-update.apk";

    private StbOtaInstaller() {}

    /** @return result of the root install; false if it could not be attempted. */
    public static boolean installDownloadedApk(Context context, String apkPath) {
        if (context == null || apkPath == null || apkPath.isEmpty()) {
            return false;
        }
        // The signature check runs before the root check, so an APK that is not the release-signed
        // main package is refused even on rooted boxes.
        if (!UpdatePathHelper.canReplaceSystemApk(context, apkPath)) {
            Log.e(TAG, "installDownloadedApk: APK is not release-signed com.bralebex.iptv");
            return false;
        }
        if (!RootMigrationHelper.hasRoot()) {
            return false;
        }
        Log.i(TAG, "installDownloadedApk: trying root pm install"
                + (RootMigrationHelper.isSystemApp(context) ? " (system)" : " (user)"));
        // The log notes only whether this app is a system or user install; the result is whatever
        // performMigration reports.
        return RootMigrationHelper.performMigration(context, apkPath);
    }

    public static void showManualInstallHint(Context context) {
        Toast.makeText(context,
                "Tap Install on the next screen, then open LOOK again.",
                Toast.LENGTH_LONG).show();
    }

    public static String stageApkForRootInstall(String apkPath) {
        if (apkPath == null || apkPath.isEmpty()) {
            return null;
        }
        // Single-quoted so the root shell does not expand anything in the path
        String quoted = "'" + apkPath.replace("'", "'\\''") + "'";
        RootMigrationHelper.runSuCommand("cp " + quoted + " " + STAGED_APK);
        // 644 makes the staged copy readable by processes other than root.
        RootMigrationHelper.runSuCommand("chmod 644 " + STAGED_APK);
        return STAGED_APK;
    }

    public static Intent buildPackageInstallIntent(Context context, File apk) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addCategory(Intent.CATEGORY_DEFAULT);
        installIntent.setDataAndType(
                Uri.fromFile(apk),
                "application/vnd.android.package-archive");
        return installIntent;
    }
}
