/*
 * Brings the app's login screen back after an update has been installed. finishUpdate runs on a
 * background thread because the root check spawns su and blocks. With root, it arms a delayed
 * relaunch on the main looper and then asks RootMigrationHelper to clean up and reboot, so the UI
 * still appears if the reboot never happens. Without root, it posts launchLook to the main thread
 * straight away. launchLook tries an explicit LoginActivity intent first and falls back to the
 * package's launcher intent.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralebex.iptv.activity.login.LoginActivity;

/**
 * Opens the LOOK UI after an OTA update.
 */
public final class PostUpdateLauncher {

    /**
     * This extra is set to true on both launch paths, together with "extra_from_boot", so the
     * started screen can tell it was opened after an update.
     */
    public static final String EXTRA_POST_UPDATE = "extra_post_update";

    private static final String TAG = "PostUpdateLauncher";
    /**
     * The delay, 12 seconds, before the fallback relaunch runs if the device has not rebooted by
     * then.
     */
    private static final long RELAUNCH_FALLBACK_MS = 12_000L;
    private static final String MAIN_PACKAGE = "com.bralebex.iptv";

    private PostUpdateLauncher() {
    }

    public static void launchLook(Context context) {
        if (context == null) return;
        // The application context is used so the launch does not depend on the caller's activity;
        // starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        Context app = context.getApplicationContext();
        try {
            Intent intent = new Intent(app, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_from_boot", true);
            intent.putExtra(EXTRA_POST_UPDATE, true);
            app.startActivity(intent);
            Log.i(TAG, "Launched LOOK after update");
            return;
        } catch (Exception e) {
            Log.w(TAG, "LoginActivity launch failed, trying launcher intent", e);
        }
        try {
            // The second attempt only runs when the explicit launch threw an exception; a null
            // launcher intent is skipped silently.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(MAIN_PACKAGE);
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launch.putExtra("extra_from_boot", true);
                launch.putExtra(EXTRA_POST_UPDATE, true);
                app.startActivity(launch);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to relaunch LOOK", e);
        }
    }

    /**
     * Root: dalvik clear, permission re-grant and reboot, with a delayed relaunch
     * fallback. Non-root: relaunch immediately.
     */
    public static void finishUpdate(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            // hasRoot runs "id" through su and waits for it, which is why this check sits on its
            // own thread.
            if (RootMigrationHelper.hasRoot()) {
                // The fallback is posted before the reboot starts; if the reboot succeeds, the
                // process ends and the delayed launch never runs.
                scheduleRelaunchFallback(app);
                RootMigrationHelper.finishWithReboot();
            } else {
                // The non-root path hands launchLook to the main thread instead of calling it from
                // this worker thread.
                new Handler(Looper.getMainLooper()).post(() -> launchLook(app));
            }
        }, "post-update-finish").start();
    }

    private static void scheduleRelaunchFallback(Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i(TAG, "Reboot fallback – opening LOOK");
            launchLook(context);
        }, RELAUNCH_FALLBACK_MS);
    }
}
