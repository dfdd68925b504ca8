/*
 * Turns boot and wake broadcasts into a LoginActivity start and drops repeats using timestamps
 * kept in one private SharedPreferences file. handleBootCompleted filters duplicates and stamps
 * the boot and cold-boot times. It then tries an immediate start; if that fails, it falls back by
 * SDK level to a foreground service, an exact alarm, or one more direct try. handleDeviceWake
 * reads the cold-boot stamp to allow a start within 20 minutes of boot. Every direct start goes
 * through launchMainActivity, which refuses within 45 s of the last recorded start.
 */
package com.bralebex.iptv.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.bralebex.iptv.activity.login.LoginActivity;
import com.bralebex.iptv.service.BootLaunchService;

/**
 * Opens LoginActivity after boot or device wake, with debouncing of repeated events.
 *
 * Firmware-managed boxes get an immediate LoginActivity launch on BOOT_COMPLETED. The custom
 * HOME auto-start alias stays off for those devices.
 */
public final class LookBootLauncher {

    private static final String TAG = "LookBootLauncher";
    private static final String PREFS = "look_boot_prefs";
    private static final String KEY_LAST_BOOT_LAUNCH_AT = "last_boot_launch_at";
    private static final String KEY_LAST_BOOT_EVENT_AT = "last_boot_event_at";
    private static final String KEY_COLD_BOOT_AT = "cold_boot_at";
    private static final String KEY_LAST_WAKE_EVENT_AT = "last_wake_event_at";
    /**
     * The three debounce windows are each measured with System.currentTimeMillis: starts 45 s,
     * boot broadcasts 30 s, wake broadcasts 15 s. A stored 0 means no earlier event, so the first
     * one always passes.
     */
    private static final long LAUNCH_DEBOUNCE_MS = 45_000L;
    private static final long BOOT_EVENT_DEBOUNCE_MS = 30_000L;
    private static final long WAKE_EVENT_DEBOUNCE_MS = 15_000L;
    /** After a real reboot, wake can open the app for up to 20 minutes. */
    private static final long COLD_BOOT_WINDOW_MS = 20 * 60 * 1000L;
    /**
     * Gap between scheduling the alarm and its firing; getLaunchDelayMs exposes it publicly.
     */
    private static final long LAUNCH_DELAY_MS = 800L;

    public static final String EXTRA_FROM_BOOT = "extra_from_boot";
    public static final String EXTRA_BOOT_METHOD = "extra_boot_method";

    private LookBootLauncher() {
    }

    /**
     * logName is the string put into EXTRA_BOOT_METHOD and into log lines; launchMainActivity uses
     * SKIPPED's name when given a null method.
     */
    public enum Method {
        LEGACY_ACTIVITY("legacy_activity"),
        DELAYED_ALARM("delayed_alarm"),
        FOREGROUND_SERVICE("foreground_service"),
        DEVICE_WAKE("device_wake"),
        SKIPPED("skipped");

        public final String logName;

        Method(String logName) {
            this.logName = logName;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void handleBootCompleted(Context context, String action) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Only the duplicate filter runs before any state is written, so an ignored broadcast
        // leaves the stored boot time unchanged and cannot extend the 30 s window.
        if (isDuplicateBootEvent(appContext, action)) {
            Log.i(TAG, "BOOT ignored (duplicate) trigger=" + action);
            return;
        }
        recordBootEvent(appContext);
        // The cold-boot stamp is refreshed on each accepted boot broadcast, which restarts the
        // 20-minute wake window.
        markColdBoot(appContext);

        // isLegacyFirmwareStb returns the same answer as isFirmwareManagedBox, so legacyStb and
        // firmwareManaged always match here, and those boxes get one direct attempt with no
        // fallback.
        boolean legacyStb = isLegacyFirmwareStb(appContext);
        boolean tvBox = Utility.isAndroidTV(appContext);
        boolean firmwareManaged = PlatformUtil.isFirmwareManagedBox(appContext);
        Log.i(TAG, "BOOT received trigger=" + action + " sdk=" + Build.VERSION.SDK_INT
                + " legacyStb=" + legacyStb + " firmwareManaged=" + firmwareManaged + " androidTv=" + tvBox);

        if (firmwareManaged) {
            LookTvAutoStartHelper.ensureFirmwareHomeUntouched(appContext);
        }

        if (legacyStb) {
            boolean started = launchMainActivity(appContext, Method.LEGACY_ACTIVITY);
            Log.i(TAG, "boot launch method=" + Method.LEGACY_ACTIVITY.logName + " started=" + started);
            return;
        }

        // The branches below act only when this returned false, whether because of the 45 s
        // debounce or because both intents threw.
        boolean started = launchMainActivity(appContext, Method.LEGACY_ACTIVITY);
        Log.i(TAG, "boot immediate attempt started=" + started);

        // Example: on SDK 29 a failed start hands off to BootLaunchService with
        // FOREGROUND_SERVICE's name; on SDK 26 to 28 an alarm is set 800 ms ahead; below 26
        // launchMainActivity is called once more.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!started) {
                BootLaunchService.start(appContext, Method.FOREGROUND_SERVICE.logName, false);
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!started) {
                scheduleDelayedLaunch(appContext, Method.DELAYED_ALARM);
            }
            return;
        }
        if (!started) {
            launchMainActivity(appContext, Method.LEGACY_ACTIVITY);
        }
    }

    /** Handles a device wake event; may open the app shortly after a cold boot. */
    public static void handleDeviceWake(Context context, String action) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (isLegacyFirmwareStb(appContext) || PlatformUtil.isFirmwareManagedBox(appContext)) {
            return;
        }

        long lastWake = prefs(appContext).getLong(KEY_LAST_WAKE_EVENT_AT, 0L);
        long now = System.currentTimeMillis();
        if (lastWake > 0L && now - lastWake < WAKE_EVENT_DEBOUNCE_MS) {
            return;
        }
        // The wake time is stored before the decision, so any wake within 15 s of the previous one
        // is dropped, even when the previous one started nothing.
        prefs(appContext).edit().putLong(KEY_LAST_WAKE_EVENT_AT, now).apply();

        boolean coldBoot = isRecentColdBoot(appContext);
        boolean androidTv = Utility.isAndroidTV(appContext);
        boolean wantsStart = LookTvAutoStartHelper.wantsAutostart(appContext)
                || LookTvAutoStartHelper.isDefaultHomeApp(appContext);
        // A start is allowed when the user opted in or the app is the default HOME, or on Android
        // TV near a boot. Example: boot at time T; a wake at T+10 min on a TV with no opt-in
        // launches, one at T+25 min does not. The 45 s launch debounce still applies.
        boolean launchAllowed = wantsStart || (coldBoot && androidTv);
        Log.i(TAG, "WAKE trigger=" + action + " coldBootRecent=" + coldBoot
                + " wantsStart=" + wantsStart + " androidTv=" + androidTv
                + " shouldLaunch=" + launchAllowed);

        if (launchAllowed) {
            boolean started = launchMainActivity(appContext, Method.DEVICE_WAKE);
            Log.i(TAG, "wake launch started=" + started);
        }
    }

    private static void markColdBoot(Context context) {
        prefs(context).edit()
                .putLong(KEY_COLD_BOOT_AT, System.currentTimeMillis())
                .apply();
    }

    private static boolean isRecentColdBoot(Context context) {
        long coldAt = prefs(context).getLong(KEY_COLD_BOOT_AT, 0L);
        return coldAt > 0L && System.currentTimeMillis() - coldAt < COLD_BOOT_WINDOW_MS;
    }

    private static boolean isDuplicateBootEvent(Context context, String action) {
        long last = prefs(context).getLong(KEY_LAST_BOOT_EVENT_AT, 0L);
        long now = System.currentTimeMillis();
        if (last > 0L && now - last < BOOT_EVENT_DEBOUNCE_MS) {
            return true;
        }
        // LOCKED_BOOT_COMPLETED is reported as a duplicate. Because handleBootCompleted then
        // records nothing, the later BOOT_COMPLETED is not blocked by the 30 s window.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            Log.i(TAG, "Skipping LOCKED_BOOT_COMPLETED – waiting for BOOT_COMPLETED");
            return true;
        }
        return false;
    }

    private static void recordBootEvent(Context context) {
        prefs(context).edit()
                .putLong(KEY_LAST_BOOT_EVENT_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * True while fewer than 45 s have passed since the last recorded start. For example, 44,999 ms
     * after a start gives true, and 45,000 ms gives false.
     */
    public static boolean shouldSkipLaunch(Context context) {
        long last = prefs(context).getLong(KEY_LAST_BOOT_LAUNCH_AT, 0L);
        return last > 0L && System.currentTimeMillis() - last < LAUNCH_DEBOUNCE_MS;
    }

    private static void recordLaunch(Context context) {
        prefs(context).edit()
                .putLong(KEY_LAST_BOOT_LAUNCH_AT, System.currentTimeMillis())
                .apply();
    }

    public static boolean isLegacyFirmwareStb(Context context) {
        return PlatformUtil.isFirmwareManagedBox(context);
    }

    /**
     * Returns true only when a start was requested. recordLaunch runs only after startActivity
     * returns, so a failed attempt does not open the 45 s window.
     */
    public static boolean launchMainActivity(Context context, Method method) {
        if (context == null || shouldSkipLaunch(context)) {
            Log.i(TAG, "launch skipped – debounced method=" + (method != null ? method.logName : "unknown"));
            return false;
        }
        Context appContext = context.getApplicationContext();
        try {
            Intent intent = new Intent(appContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_FROM_BOOT, true);
            intent.putExtra(EXTRA_BOOT_METHOD, method != null ? method.logName : Method.SKIPPED.logName);
            appContext.startActivity(intent);
            recordLaunch(appContext);
            Log.i(TAG, "LoginActivity start requested method=" + (method != null ? method.logName : "unknown"));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "LoginActivity launch failed method=" + (method != null ? method.logName : "unknown"), e);
            // On failure the package's own launcher intent is tried; it carries EXTRA_FROM_BOOT
            // but no boot method extra. A null launcher intent or a second exception yields false.
            try {
                Intent fallback = appContext.getPackageManager()
                        .getLaunchIntentForPackage(appContext.getPackageName());
                if (fallback != null) {
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    fallback.putExtra(EXTRA_FROM_BOOT, true);
                    appContext.startActivity(fallback);
                    recordLaunch(appContext);
                    Log.i(TAG, "Fallback launcher intent used");
                    return true;
                }
            } catch (Exception fallbackError) {
                Log.e(TAG, "Fallback launcher intent failed", fallbackError);
            }
            return false;
        }
    }

    /**
     * With the fixed request code 40002 and FLAG_UPDATE_CURRENT, every call refers to the same
     * PendingIntent, and the newest extras replace older ones. A null method is recorded as
     * FOREGROUND_SERVICE.
     */
    public static PendingIntent buildLaunchPendingIntent(Context context, Method method) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_FROM_BOOT, true);
        intent.putExtra(EXTRA_BOOT_METHOD,
                method != null ? method.logName : Method.FOREGROUND_SERVICE.logName);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 40002, intent, flags);
    }

    public static long getLaunchDelayMs() {
        return LAUNCH_DELAY_MS;
    }

    /**
     * Skips when a start was recorded in the last 45 s. A start fired by this alarm does not pass
     * through launchMainActivity, so it records no launch time; without an AlarmManager the start
     * is tried directly instead.
     */
    private static void scheduleDelayedLaunch(Context context, Method method) {
        if (shouldSkipLaunch(context)) {
            return;
        }
        PendingIntent pendingIntent = buildLaunchPendingIntent(context, method);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            launchMainActivity(context, method);
            return;
        }
        long triggerAt = System.currentTimeMillis() + LAUNCH_DELAY_MS;
        // From M, setExactAndAllowWhileIdle lets the alarm fire on time even in idle mode; earlier
        // releases use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
