/*
 * Runs shell commands through su to check for root, to reinstall the app's package from a
 * downloaded APK, and to reboot afterwards. Each command starts a fresh su process via
 * runSuCollect. The su binary path is probed once by resolveSuPath and cached in cachedSuPath, and
 * this includes caching a failure. performMigration tries pm install twice and then falls back to
 * overwriting the existing APK file on a remounted /system. Its success paths end in
 * finishWithReboot, which clears the dalvik cache, re-grants the storage permissions, syncs and
 * reboots. Every method here blocks on child processes, so callers should stay off the main
 * thread.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Helper for detecting whether the current build is a system app and, when
 * running with root privileges, replacing the installed APK with an updated
 * one so that it behaves like a firmware-managed app.
 */
public class RootMigrationHelper {

    private static final String TAG = "RootMigrationHelper";

    /** Candidate system APK paths to check (covers common OEM naming). */
    private static final String[] SYSTEM_APK_CANDIDATES = {
        "/system/app/LOOKIPTV/LOOKIPTV.apk",
        "/system/priv-app/LOOKIPTV/LOOKIPTV.apk",
        "/system/app/LOOK/LOOK.apk",
        "/system/priv-app/LOOK/LOOK.apk"
    };

    /** Main release package. */
    private static final String MAIN_PACKAGE = "com.bralebex.iptv";

    /** su binaries tried in order. */
    private static final String[] SU_PATH_CANDIDATES = {
        "su",
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/sbin/su",
        "/vendor/bin/su",
        "/magisk/.core/bin/su"
    };

    /**
     * Three states: null means not yet probed, an empty string means probing found no working su,
     * and any other value is the path in use; volatile lets other threads see the cached value.
     */
    private static volatile String cachedSuPath;

    // ── System app detection ────────────────────────────────────────────────

    /**
     * Returns {@code true} when the app has the system flag or its APK lives
     * under /system/.
     */
    public static boolean isSystemApp(Context context) {
        try {
            ApplicationInfo info = context.getApplicationContext().getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
            // The path check covers APKs installed under /system that lack FLAG_SYSTEM; a null
            // context throws inside the try and is reported as false.
            return info.sourceDir != null && info.sourceDir.startsWith("/system/");
        } catch (Exception e) {
            Log.e(TAG, "isSystemApp", e);
            return false;
        }
    }

    // ── Root check ──────────────────────────────────────────────────────────

    /** Returns {@code true} when su is available and returns uid=0. */
    public static boolean hasRoot() {
        SuResult result = runSuCollect("id");
        // With no working su, runSuCollect leaves the output empty, so this returns false without
        // running anything.
        return result.output != null && result.output.contains("uid=0");
    }

    /** Runs a single command via the best available su binary. */
    public static void runSuCommand(String command) {
        runSuCollect(command);
    }

    // ── Migration ───────────────────────────────────────────────────────────

    /**
     * Replaces the installed APK with the file at {@code apkFilePath}.
     *
     * Tries {@code pm install -r -d <path>} first, then {@code pm install -r <path>}.
     * Falls back to copying over the existing system APK with {@code cp} if pm fails.
     *
     * @param apkFilePath path to the downloaded APK
     * @return {@code true} when the operation succeeded
     */
    public static boolean performMigration(Context context, String apkFilePath) {
        if (context == null || apkFilePath == null || apkFilePath.isEmpty()) {
            return false;
        }
        if (!UpdatePathHelper.canReplaceSystemApk(context, apkFilePath)) {
            Log.e(TAG, "performMigration: refused – APK is not signed com.bralebex.iptv release");
            return false;
        }
        // A non-null staged copy replaces the given path for every later command; a null result
        // keeps the original path.
        String stagedApk = StbOtaInstaller.stageApkForRootInstall(apkFilePath);
        if (stagedApk != null) {
            apkFilePath = stagedApk;
        }
        // Single quotes keep the shell from expanding anything in the path
        String escapedPath = "'" + apkFilePath.replace("'", "'\\''") + "'";

        Log.i(TAG, "performMigration: pm install -r -d " + apkFilePath);
        // With the quoting above, a path such as /sdcard/a'b.apk reaches the shell as
        // '/sdcard/a'\''b.apk'. -r reinstalls over the existing package and -d also allows a lower
        // version code; the second attempt drops -d.
        SuResult r = runSuCollect("pm install -r -d " + escapedPath);
        // Success is judged by "success" appearing anywhere in the combined output, ignoring case,
        // not by the exit code.
        if (isPmInstallSuccess(r)) {
            Log.i(TAG, "performMigration: pm install succeeded");
            finishWithReboot();
            return true;
        }
        Log.w(TAG, "performMigration: pm install -r -d failed, trying -r, output=" + r.output);

        r = runSuCollect("pm install -r " + escapedPath);
        if (isPmInstallSuccess(r)) {
            Log.i(TAG, "performMigration: pm install -r succeeded");
            finishWithReboot();
            return true;
        }
        Log.w(TAG, "performMigration: pm install failed, output=" + r.output);

        // The copy fallback is attempted only when both pm installs failed, and it needs an
        // existing APK path verified with test -f as root.
        String systemApkPath = findExistingSystemApkPath(context);
        if (systemApkPath == null) {
            Log.e(TAG, "performMigration: no system APK path found");
            return false;
        }

        Log.i(TAG, "performMigration: fallback copy to " + systemApkPath);
        String backupPath = systemApkPath + ".bak";
        // If /system cannot be made writable, the method stops before the existing APK has been
        // moved.
        if (!runSuExitOk("mount -o rw,remount /system")) {
            return false;
        }
        // The copy's exit code alone decides whether the backup is restored or the migration
        // continues.
        runSuExitOk("mv " + systemApkPath + " " + backupPath);
        if (!runSuExitOk("cp " + escapedPath + " " + systemApkPath)) {
            // When the copy fails, the original APK is moved back from .bak and /system is
            // remounted read-only before returning false.
            runSuExitOk("mv " + backupPath + " " + systemApkPath);
            runSuExitOk("mount -o ro,remount /system");
            return false;
        }
        // The replaced file gets mode 644 and root ownership, and sync flushes it to storage
        // before the cache is cleared and /system is remounted read-only.
        runSuExitOk("chmod 644 " + systemApkPath);
        runSuExitOk("chown root:root " + systemApkPath);
        runSuExitOk("sync");
        clearDalvikCache();
        grantLegacyStoragePermissions();
        runSuExitOk("mount -o ro,remount /system");
        finishWithReboot();
        return true;
    }

    @Deprecated
    public static boolean performMigration(String apkFilePath) {
        return false;
    }

    /** Applies post-install fixes and reboots the device. */
    public static void finishWithReboot() {
        // The order matters: cache cleanup and permission grants happen before sync, and sync
        // happens before the reboot.
        clearDalvikCache();
        grantLegacyStoragePermissions();
        runSuCollect("sync");
        SuResult reboot = runSuCollect("reboot");
        // A non-zero exit code, including the -1 given when su is missing or the call throws,
        // triggers the sys.powerctl property as a second way to reboot.
        if (reboot.exitCode != 0) {
            Log.w(TAG, "reboot failed, trying sys.powerctl");
            runSuCollect("setprop sys.powerctl reboot");
        }
    }

    private static final class SuResult {
        /**
         * The defaults, exit code -1 and empty output, stay in place when su is unavailable, so
         * callers can read both fields without a null check.
         */
        int exitCode = -1;
        String output = "";
    }

    private static boolean isPmInstallSuccess(SuResult r) {
        return r.output != null && r.output.toLowerCase().contains("success");
    }

    /**
     * Three sources are tried in order, the app's own sourceDir, then pm path output, then the
     * fixed candidate list, and each must end in .apk where required and pass test -f as root.
     */
    private static String findExistingSystemApkPath(Context context) {
        if (context != null) {
            try {
                String sourceDir = context.getApplicationContext()
                        .getApplicationInfo().sourceDir;
                if (sourceDir != null && sourceDir.endsWith(".apk")) {
                    if (runSuExitOk("test -f " + sourceDir)) {
                        Log.i(TAG, "findExistingSystemApkPath: using sourceDir " + sourceDir);
                        return sourceDir;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "findExistingSystemApkPath sourceDir", e);
            }
        }

        SuResult pmPath = runSuCollect("pm path com.bralebex.iptv");
        if (pmPath.output != null) {
            // Each "package:/path/base.apk" line of pm path output gives the text after the prefix
            // as a path to check.
            for (String line : pmPath.output.split("\n")) {
                line = line.trim();
                if (line.startsWith("package:")) {
                    String path = line.substring("package:".length()).trim();
                    if (path.endsWith(".apk") && runSuExitOk("test -f " + path)) {
                        Log.i(TAG, "findExistingSystemApkPath: using pm path " + path);
                        return path;
                    }
                }
            }
        }

        for (String candidate : SYSTEM_APK_CANDIDATES) {
            if (runSuExitOk("test -f " + candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static void clearDalvikCache() {
        runSuExitOk("rm -rf /data/dalvik-cache/arm");
        runSuExitOk("rm -rf /data/dalvik-cache/arm64");
        // The first two commands remove the whole arm and arm64 cache directories; the glob in the
        // third is expanded by the su shell to match only entries containing the package name.
        runSuExitOk("rm -rf /data/dalvik-cache/*com.bralebex.iptv*");
    }

    /**
     * Re-grants the runtime storage permissions after the APK has been replaced.
     */
    private static void grantLegacyStoragePermissions() {
        runSuExitOk("pm grant com.bralebex.iptv android.permission.READ_EXTERNAL_STORAGE");
        runSuExitOk("pm grant com.bralebex.iptv android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Grants VpnService consent via root appops and verifies the result.
     */
    public static boolean tryGrantActivateVpn() {
        if (!hasRoot()) {
            return false;
        }
        // Two forms of the appops command are tried in turn, the plain one and then via cmd; the
        // grant counts only if one of them exits with 0.
        boolean granted = runSuExitOk("appops set com.bralebex.iptv ACTIVATE_VPN allow");
        if (!granted) {
            granted = runSuExitOk("cmd appops set com.bralebex.iptv ACTIVATE_VPN allow");
        }
        if (!granted) {
            Log.w(TAG, "tryGrantActivateVpn: appops set failed");
            return false;
        }
        SuResult verify = runSuCollect("appops get com.bralebex.iptv ACTIVATE_VPN");
        // The follow-up appops get must show "allow", ignoring case, before the method reports
        // success.
        granted = verify.output != null
                && verify.output.toLowerCase().contains("allow");
        Log.i(TAG, "tryGrantActivateVpn: " + (granted ? "granted" : "verify failed: " + verify.output));
        return granted;
    }

    private static boolean runSuExitOk(String command) {
        SuResult result = runSuCollect(command);
        // Only exit code 0 counts; a missing su or a thrown error yields -1 and therefore false.
        return result.exitCode == 0;
    }

    private static String resolveSuPath() {
        String cached = cachedSuPath;
        if (cached != null) {
            // A cached empty string returns null right away, so a device without su is probed once
            // per process instead of on every command.
            return cached.isEmpty() ? null : cached;
        }
        for (String candidate : SU_PATH_CANDIDATES) {
            // Candidates are tried in array order and the first one whose probe reports uid=0 is
            // kept for the rest of the process.
            if (probeSu(candidate)) {
                Log.i(TAG, "resolveSuPath: using " + candidate);
                cachedSuPath = candidate;
                return candidate;
            }
        }
        Log.w(TAG, "resolveSuPath: no working su binary found");
        cachedSuPath = "";
        return null;
    }

    private static boolean probeSu(String suPath) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(suPath);
            DataOutputStream out = new DataOutputStream(process.getOutputStream());
            // Writing exit after id lets the shell terminate, so readLine reaches end of stream
            // instead of blocking.
            out.writeBytes("id\n");
            out.writeBytes("exit\n");
            out.flush();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
            process.waitFor();
            // A binary that starts but does not run as root fails here; a missing binary throws
            // from exec and is caught below as false.
            return output.toString().contains("uid=0");
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                try {
                    // The process is destroyed on every path, including after an exception.
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Executes a single command via the best working su binary.
     */
    private static SuResult runSuCollect(String command) {
        SuResult result = new SuResult();
        // Each call starts a new su process, so shell state such as the working directory or
        // variables does not carry over between commands.
        String suPath = resolveSuPath();
        if (suPath == null) {
            result.exitCode = -1;
            return result;
        }
        Process process = null;
        DataOutputStream out = null;
        BufferedReader stdout = null;
        BufferedReader stderr = null;
        try {
            process = Runtime.getRuntime().exec(suPath);
            out = new DataOutputStream(process.getOutputStream());
            out.writeBytes(command + "\n");
            // Without this exit the su shell would wait for more input and the stdout read below
            // would never end.
            out.writeBytes("exit\n");
            out.flush();

            stdout = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            stderr = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));
            StringBuilder combined = new StringBuilder();
            String line;
            // All of stdout is read before stderr, so the combined output lists stdout lines first
            // and does not keep their original interleaving.
            while ((line = stdout.readLine()) != null) {
                combined.append(line).append('\n');
            }
            while ((line = stderr.readLine()) != null) {
                combined.append(line).append('\n');
            }
            result.output = combined.toString();
            // waitFor is called after both streams reach end of stream, and the su process's exit
            // status becomes the exit code.
            result.exitCode = process.waitFor();
            Log.d(TAG, "su[" + command + "] exit=" + result.exitCode
                    + " out=" + result.output);
        } catch (Throwable t) {
            Log.e(TAG, "runSuCollect: " + command, t);
            // Any failure, including an exception from exec, leaves the output collected so far
            // and sets the exit code to -1.
            result.exitCode = -1;
        } finally {
            try {
                if (out != null) out.close();
                if (stdout != null) stdout.close();
                if (stderr != null) stderr.close();
                if (process != null) process.destroy();
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
