/*
 * Handles the PackageInstaller status broadcast sent with ACTION_INSTALL_COMPLETE and decides what
 * to do first by status, then by package name. It delegates update bookkeeping to LookUpdatePrefs
 * and the follow-up work to PostUpdateLauncher.
 */
package com.bralebex.iptv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.bralebex.iptv.util.LookUpdatePrefs;
import com.bralebex.iptv.util.PostUpdateLauncher;

/**
 * Receives install results from both the migrator and update flows.
 * - Main LOOK package succeeded -> clear prefs, finish the update
 * - Temp/migrator package succeeded -> launch it
 * - Pending user action -> open the installer's confirm screen
 * - Failure -> log and mark failed
 */
public class InstallResultReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallResultReceiver";
    private static final String MAIN_PACKAGE = "com.bralebex.iptv";
    private static final String MIGRATOR_PACKAGE = "com.bralebex.iptv.tempLOOKAPK";
    public static final String ACTION_INSTALL_COMPLETE = "com.bralebex.iptv.INSTALL_COMPLETE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored so that only install results are handled.
        if (intent == null || !ACTION_INSTALL_COMPLETE.equals(intent.getAction())) {
            return;
        }

        // A missing status extra defaults to STATUS_FAILURE and takes the failure path.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is needed because a receiver's context is not an activity.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w(TAG, "Install failed, status=" + status + " " + msg);
            // The failure is recorded against the version stored as pending, not against the
            // package in the broadcast.
            LookUpdatePrefs.markUpdateFailed(context, LookUpdatePrefs.getPendingVersion(context));
            return;
        }

        // On success, a package that is neither the main app nor the migrator is ignored.
        if (MAIN_PACKAGE.equals(pkg)) {
            Log.i(TAG, "LOOK main APK install succeeded");
            LookUpdatePrefs.clearResolvedUpdate(context);
            PostUpdateLauncher.finishUpdate(context);
        } else if (MIGRATOR_PACKAGE.equals(pkg)) {
            try {
                // Returns null when the migrator has no launcher activity, and then nothing is
                // started.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(MIGRATOR_PACKAGE);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launch);
                    Log.i(TAG, "Launched migrator app");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch migrator", e);
            }
        }
    }
}
