/*
 * Decides how an over-the-air update reaches the device and which URL to fetch, based on the
 * running app's signing certificate, whether it is a system app, whether root is available and
 * whether the separate migrator package is installed and recent enough. resolveRoute picks an
 * UpdateRoute; resolveDownloadUrl and expectsLookMainUpgrade build on that route, and
 * supportsAutomaticUpdate tells callers whether a route can proceed without the user. Signature
 * checks hash certificates with SHA-256 and compare them to one fixed release fingerprint, either
 * for the installed app or for a downloaded archive, while canUpgradeInstalledApk compares an
 * archive's first signer with the installed app's. The remaining methods query, launch, start or
 * uninstall the migrator package, and all shared state is held in constants.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bralebex.iptv.data.bean.AppVersion;

import java.io.File;
import java.security.MessageDigest;

/**
 * OTA route policy:
 * <ul>
 *   <li><b>Release-signed:</b> direct update of {@code com.bralebex.iptv}, silently via root when available.</li>
 *   <li><b>Not release-signed system APK:</b> migrator path.</li>
 *   <li><b>Migrator installed:</b> open migrator app.</li>
 * </ul>
 */
public final class UpdatePathHelper {
    private static final String TAG = "UpdatePathHelper";

    /**
     * Package names matched against archive and installed-package info; the migrator is a distinct
     * package, so it is queried, launched and uninstalled separately from the main app.
     */
    private static final String MIGRATOR_PACKAGE = "com.bralebex.iptv.tempLOOKAPK";
    private static final String MAIN_PACKAGE = "com.bralebex.iptv";

    /** Cert SHA-256 for production release signing. */
    private static final String RELEASE_CERT_SHA256 =
            "18fc2de3ec60ba99570aa602d9a460cff17466fca75dd18fcdc570205a58ad09";

    /**
     * Returned by resolveRoute and consumed by resolveDownloadUrl and supportsAutomaticUpdate.
     */
    public enum UpdateRoute {
        /** Download the migrator package */
        MIGRATOR,
        /** Download and install the main LOOK APK */
        DIRECT_UPDATE,
        /** Migrator installed → open it instead of downloading */
        MIGRATOR_INSTALLED_OPEN_APP
    }

    /**
     * needsMigratorUpgrade flags an installed migrator whose version code is positive but below
     * this value, so codes 1 and 2 trigger a migrator download.
     */
    public static final int MIN_MIGRATOR_VERSION_CODE = 3;
    public static final int MIN_BRIDGE_VERSION_FOR_DIRECT_OTA = 51;
    public static final int FULL_LOOK_VERSION_CODE = 61;
    public static final int BRIDGE_VERSION_CODE = 60;

    private UpdatePathHelper() {
    }

    /** Whether the APK file at the given path is the migrator package. */
    public static boolean isMigratorApk(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return false;
        }
        try {
            // Flag 0 reads only the archive's identity; a corrupt file may yield null or throw,
            // and both end in false.
            PackageInfo apk = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            if (apk != null && MIGRATOR_PACKAGE.equals(apk.packageName)) {
                return true;
            }
        } catch (Exception e) {
            // unreadable archive: treat as not the migrator
        }
        return false;
    }

    /** Release-signed LOOK with root — preferred automatic update path on STB. */
    public static boolean supportsSilentLookOta(Context context) {
        // All three conditions must hold; the && short-circuits, so hasRoot is only consulted for
        // a release-signed app.
        return context != null && isReleaseSigned(context) && RootMigrationHelper.hasRoot();
    }

    /** Whether automatic background OTA is possible without user intervention. */
    public static boolean supportsAutomaticUpdate(Context context, UpdateRoute route) {
        if (context == null) {
            return false;
        }
        // Checks run in priority order and the first that holds returns true. Example: a
        // non-release-signed system app on route MIGRATOR without firmware management reaches the
        // system-app check and returns true; the same app on DIRECT_UPDATE without root returns
        // false.
        if (supportsSilentLookOta(context)) {
            return true;
        }
        // Opening an already installed migrator counts as automatic regardless of signing or root.
        if (route == UpdateRoute.MIGRATOR_INSTALLED_OPEN_APP) {
            return true;
        }
        if (PlatformUtil.isFirmwareManagedBox(context)) {
            Log.i(TAG, "supportsAutomaticUpdate: firmware managed box");
            return true;
        }
        if (route == UpdateRoute.MIGRATOR && RootMigrationHelper.isSystemApp(context)) {
            Log.i(TAG, "supportsAutomaticUpdate: system STB migrator path");
            return true;
        }
        // A non-release-signed app on the direct route still qualifies when root is present; the
        // release-signed case was already handled by supportsSilentLookOta.
        if (route == UpdateRoute.DIRECT_UPDATE && RootMigrationHelper.hasRoot()) {
            return true;
        }
        return false;
    }

    /**
     * Release builds only: download from {@code realAppUrl} when it differs from
     * {@code downloadUrl}.
     */
    public static AppVersion applyReleaseSafeRollout(Context context, AppVersion v) {
        // Null inputs and non-release builds get the same object back unchanged.
        if (v == null || context == null || !isReleaseSigned(context)) {
            return v;
        }
        // No copy is made when realAppUrl is missing or already equals downloadUrl, so the caller
        // keeps the original instance.
        if (TextUtils.isEmpty(v.realAppUrl) || v.realAppUrl.equals(v.downloadUrl)) {
            return v;
        }
        // The copy is built from version and realAppUrl; apart from those, only realAppUrl, pilot
        // and firmware are set from the original, so any other field of v is not carried over by
        // this code.
        AppVersion copy = new AppVersion(v.version, v.realAppUrl);
        copy.realAppUrl = v.realAppUrl;
        copy.pilot = v.pilot;
        copy.firmware = v.firmware;
        Log.i(TAG, "applyReleaseSafeRollout: release-signed → download via realAppUrl");
        return copy;
    }

    public static UpdateRoute resolveRoute(Context context, AppVersion v) {
        // Order matters: release signing wins outright, then a non-system install with a
        // realAppUrl goes direct, then an outdated migrator forces MIGRATOR before an installed
        // one is opened. Example: a system app with migrator version 2 gets MIGRATOR; with an
        // enabled version 3, MIGRATOR_INSTALLED_OPEN_APP; with no migrator, the final MIGRATOR.
        if (isReleaseSigned(context)) {
            return UpdateRoute.DIRECT_UPDATE;
        }
        if (!RootMigrationHelper.isSystemApp(context) && v != null && !TextUtils.isEmpty(v.realAppUrl)) {
            return UpdateRoute.DIRECT_UPDATE;
        }
        if (needsMigratorUpgrade(context)) {
            return UpdateRoute.MIGRATOR;
        }
        if (isMigratorInstalled(context)) {
            return UpdateRoute.MIGRATOR_INSTALLED_OPEN_APP;
        }
        return UpdateRoute.MIGRATOR;
    }

    /** Uninstall the legacy migrator via root, if present. */
    public static void removeLegacyMigrator(Context context) {
        if (context == null || !isMigratorInstalled(context)) {
            return;
        }
        // The uninstall is sent through the su shell, so without root the migrator is left
        // installed.
        if (!RootMigrationHelper.hasRoot()) {
            Log.i(TAG, "removeLegacyMigrator: migrator present but no root – leaving in place");
            return;
        }
        Log.i(TAG, "removeLegacyMigrator: pm uninstall " + MIGRATOR_PACKAGE);
        RootMigrationHelper.runSuCommand("pm uninstall " + MIGRATOR_PACKAGE);
    }

    public static int getLocalVersionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Returns 0 when the own package is not found. On API 28+ the long version code is
            // cast to int, which drops its upper 32 bits (the major part).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * URL to download for update. For release-signed installs always the main LOOK APK.
     */
    public static String resolveDownloadUrl(Context context, AppVersion v) {
        if (v == null) {
            return null;
        }
        // MIGRATOR_INSTALLED_OPEN_APP yields null because nothing is downloaded; MIGRATOR
        // delegates to resolveMigratorPackageUrl; the direct route prefers realAppUrl and
        // otherwise renames a migrator URL. Example: a downloadUrl ending in /migrator.apk with no
        // realAppUrl becomes /update.apk.
        UpdateRoute route = resolveRoute(context, v);
        if (route == UpdateRoute.MIGRATOR_INSTALLED_OPEN_APP) {
            return null;
        }
        if (route == UpdateRoute.MIGRATOR) {
            return resolveMigratorPackageUrl(v);
        }
        if (!TextUtils.isEmpty(v.realAppUrl)) {
            return v.realAppUrl;
        }
        String url = v.downloadUrl;
        if (url != null && url.contains("migrator.apk")) {
            return url.replace("migrator.apk", "update.apk");
        }
        return url;
    }

    public static boolean expectsLookMainUpgrade(Context context, AppVersion v) {
        // True only when the resolved URL names the main app: migrator or bridge names rule it out
        // first, then look-full or update.apk must appear. Example: a URL ending in look-full.apk
        // passes; a null URL, as for an installed migrator, returns false.
        String url = resolveDownloadUrl(context, v);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.contains("migrator.apk") || url.contains("bridge.apk")) {
            return false;
        }
        return url.contains("look-full") || url.contains("update.apk");
    }

    /**
     * The file must exist and declare the main package; any exception or missing signing data
     * yields false instead of propagating.
     */
    public static boolean canUpgradeInstalledApk(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return false;
        }
        try {
            File f = new File(apkPath);
            if (!f.isFile()) {
                return false;
            }
            PackageManager pm = context.getPackageManager();
            // GET_SIGNING_CERTIFICATES fills signingInfo on API 28+, GET_SIGNATURES fills
            // signatures before that; the branches below read whichever field the chosen flag
            // populates.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo apkInfo = pm.getPackageArchiveInfo(apkPath, flags);
            if (apkInfo == null || apkInfo.applicationInfo == null
                    || !MAIN_PACKAGE.equals(apkInfo.packageName)) {
                return false;
            }
            apkInfo.applicationInfo.sourceDir = apkPath;
            apkInfo.applicationInfo.publicSourceDir = apkPath;
            apkInfo = pm.getPackageArchiveInfo(apkPath, flags);
            if (apkInfo == null || apkInfo.applicationInfo == null) {
                return false;
            }
            apkInfo.applicationInfo.sourceDir = apkPath;
            apkInfo.applicationInfo.publicSourceDir = apkPath;

            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (installed.signingInfo == null || apkInfo.signingInfo == null) {
                    return false;
                }
                // With several signers the first current content signer of each side is compared;
                // with one signer the first entry of each certificate history is compared.
                boolean multi = installed.signingInfo.hasMultipleSigners();
                if (multi) {
                    return installed.signingInfo.getApkContentsSigners()[0]
                            .equals(apkInfo.signingInfo.getApkContentsSigners()[0]);
                }
                return installed.signingInfo.getSigningCertificateHistory()[0]
                        .equals(apkInfo.signingInfo.getSigningCertificateHistory()[0]);
            }
            // Before API 28 only the first signature on each side is compared, and a null or empty
            // array on either side gives false.
            if (installed.signatures == null || installed.signatures.length == 0
                    || apkInfo.signatures == null || apkInfo.signatures.length == 0) {
                return false;
            }
            return signaturesMatch(installed.signatures[0], apkInfo.signatures[0]);
        } catch (Exception e) {
            Log.w(TAG, "canUpgradeInstalledApk", e);
            return false;
        }
    }

    /**
     * Null on either side counts as a mismatch rather than throwing.
     */
    private static boolean signaturesMatch(Signature a, Signature b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public static int getMigratorVersionCode(Context context) {
        try {
            // Returns 0 when the migrator is absent, which callers treat as not installed.
            PackageInfo pi = context.getPackageManager().getPackageInfo(MIGRATOR_PACKAGE, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isMigratorInstalled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(MIGRATOR_PACKAGE, 0);
            // A disabled migrator counts as not installed even though the package exists, so
            // resolveRoute will not route to opening it.
            if (pi.applicationInfo != null && !pi.applicationInfo.enabled) {
                return false;
            }
            return getMigratorVersionCode(context) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean needsMigratorUpgrade(Context context) {
        int code = getMigratorVersionCode(context);
        // 0 means absent, so only an installed migrator below the minimum needs upgrading.
        // Example: code 2 gives true; codes 0 and 3 give false.
        return code > 0 && code < MIN_MIGRATOR_VERSION_CODE;
    }

    public static boolean isReleaseSigned(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo == null) {
                    return false;
                }
                // Multiple signers use the current content signers; a single signer uses the whole
                // certificate history, so a matching certificate anywhere in a rotation lineage
                // also counts.
                sigs = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory();
            } else {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (pi.signatures == null) {
                    return false;
                }
                sigs = pi.signatures;
            }
            if (sigs == null) {
                return false;
            }
            for (Signature sig : sigs) {
                String fp = sha256Hex(sig.toByteArray());
                // Any single matching certificate is enough; equalsIgnoreCase accepts the constant
                // in either case although sha256Hex emits lower case.
                if (RELEASE_CERT_SHA256.equalsIgnoreCase(fp)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A missing package or any other failure is logged and falls through to false.
            Log.w(TAG, "isReleaseSigned", e);
        }
        return false;
    }

    /**
     * Whether the APK file is {@code com.bralebex.iptv} signed with the production
     * release certificate.
     */
    public static boolean canReplaceSystemApk(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath)) {
            return false;
        }
        try {
            File f = new File(apkPath);
            if (!f.isFile()) {
                return false;
            }
            PackageManager pm = context.getPackageManager();
            // Unlike the installed-app check, the archive is read with GET_SIGNATURES on every API
            // level, and the main package name must match before any fingerprint is computed.
            PackageInfo apk = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (apk == null || !MAIN_PACKAGE.equals(apk.packageName)) {
                Log.w(TAG, "canReplaceSystemApk: wrong package "
                        + (apk != null ? apk.packageName : "null"));
                return false;
            }
            if (apk.signatures == null || apk.signatures.length == 0) {
                return false;
            }
            for (Signature sig : apk.signatures) {
                String fp = sha256Hex(sig.toByteArray());
                if (RELEASE_CERT_SHA256.equalsIgnoreCase(fp)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "canReplaceSystemApk", e);
        }
        return false;
    }

    public static Intent launchMigratorIntent(Context context) {
        try {
            // getLaunchIntentForPackage returns null when the migrator has no launchable activity,
            // and exceptions also map to null, so callers must handle null.
            return context.getPackageManager().getLaunchIntentForPackage(MIGRATOR_PACKAGE);
        } catch (Exception e) {
            return null;
        }
    }

    /** URL of the migrator package to download. */
    public static String resolveMigratorPackageUrl(AppVersion v) {
        if (v == null) {
            return null;
        }
        // Fallback order: explicit migrator URL, then the firmware download URL, then downloadUrl
        // with bridge.apk or look-full.apk renamed to migrator.apk, else downloadUrl as is.
        // Example: .../look-full.apk with no other URLs becomes .../migrator.apk.
        if (!TextUtils.isEmpty(v.migratorDownloadUrl)) {
            return v.migratorDownloadUrl;
        }
        if (v.firmware != null && !TextUtils.isEmpty(v.firmware.downloadUrl)) {
            return v.firmware.downloadUrl;
        }
        String url = v.downloadUrl;
        if (url != null && url.contains("bridge.apk")) {
            return url.replace("bridge.apk", "migrator.apk");
        }
        if (url != null && url.contains("look-full.apk")) {
            return url.replace("look-full.apk", "migrator.apk");
        }
        return url;
    }

    /** Starts the migrator's migration service. */
    public static void startMigratorMigrationService(Context context) {
        if (context == null) {
            return;
        }
        try {
            // The intent targets an explicit component in the migrator package; API 26+ uses
            // startForegroundService because background starts of plain services are restricted
            // there, and any failure is logged and swallowed.
            Intent intent = new Intent();
            intent.setClassName(MIGRATOR_PACKAGE,
                    "com.bralebex.iptv.migrator.MigrationService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "startMigratorMigrationService", e);
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each byte becomes two lower-case hex digits, so a SHA-256 digest yields 64
            // characters.
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
