/*
 * Sets up process-wide behavior when the application starts: it installs a default User-Agent,
 * runs legacy migrator cleanup on a background thread, and registers a screen-on receiver that
 * forwards wakes to the boot launcher. Analytics starts last, and the device is identified only
 * when that setup reports success, so a skipped or failed setup never leads to an identify call.
 */
package com.bralebex.iptv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bralebex.iptv.util.Analytics;
import com.bralebex.iptv.util.LookBootLauncher;
import com.bralebex.iptv.util.LookUserAgent;
import com.bralebex.iptv.util.UpdatePathHelper;

public class LookApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Install the app's User-Agent as the process-wide default.
        LookUserAgent.installAsSystemDefault(this);
        // Remove the legacy migrator off the main thread.
        new Thread(() -> {
            // Any Throwable is swallowed so a cleanup failure cannot escape the background thread
            // and bring down the process.
            try {
                UpdatePathHelper.removeLegacyMigrator(LookApplication.this);
            } catch (Throwable ignored) {
            }
        }, "look-migrator-cleanup").start();
        // A device wake (screen on) reaches only a receiver registered at runtime.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LookBootLauncher.handleDeviceWake(context, intent.getAction());
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_ON));
        if (initPostHog()) {
            Analytics.identifyDevice(this);
        }
    }

    /**
     * Returns true only when setup ran without throwing; it returns false below API 23, for an
     * empty key, or for a key equal to the placeholder constant.
     */
    private boolean initPostHog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        String apiKey = BuildConfig.POSTHOG_API_KEY;
        if (TextUtils.isEmpty(apiKey) || API_KEY_PLACEHOLDER.equals(apiKey)) {
            return false;
        }
        try {
            PostHogBootstrap.setup(this, apiKey, BuildConfig.POSTHOG_HOST, BuildConfig.DEBUG);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "PostHog setup failed: " + throwable.getMessage());
            return false;
        }
    }

    private static final String TAG = "LookApplication";
    private static final String API_KEY_PLACEHOLDER =
            "phc_REPLACE_WITH_YOUR_PROJECT_API_KEY";
}
