/*
 * Runs a short-lived foreground service after boot. It posts a notification whose tap target is
 * LookBootLauncher's launch PendingIntent and, unless the caller reports that an immediate launch
 * already worked, makes one delayed attempt to launch the main activity. start() passes the boot
 * method and the skip flag as intent extras. onStartCommand promotes the service to the
 * foreground, then either schedules a stop after 5 s or posts the launch after LookBootLauncher's
 * delay and stops 2 s after that. A static volatile running flag, set in onCreate and cleared when
 * the stop runs or in onDestroy, makes start() ignore calls while an instance is alive.
 */
package com.bralebex.iptv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bralebex.iptv.R;
import com.bralebex.iptv.util.LookBootLauncher;
import com.bralebex.iptv.util.Utility;

/**
 * Foreground service started on boot. It shows a notification and, unless the immediate
 * launch already succeeded, launches the main activity after a delay.
 */
public class BootLaunchService extends Service {

    private static final String TAG = "BootLaunchService";

    private static final String CHANNEL_ID = "look_boot_launch";
    private static final int NOTIFICATION_ID = 71072;
    private static final String EXTRA_SKIP_DELAYED = "extra_skip_delayed";

    /**
     * Set in onCreate and cleared by the posted stop or by onDestroy. It is read by start() from
     * whatever thread calls it, hence volatile.
     */
    private static volatile boolean running;

    /**
     * While a previous instance is still running the call does nothing, so several boot triggers
     * yield a single service. On API 26+ startForegroundService is used, which obliges
     * onStartCommand to call startForeground promptly.
     */
    public static void start(@NonNull Context context, @NonNull String bootMethod, boolean skipDelayed) {
        if (context == null) {
            return;
        }
        if (running) {
            Log.i(TAG, "BootLaunchService already running – skip duplicate start");
            return;
        }
        Intent intent = new Intent(context, BootLaunchService.class);
        intent.putExtra("extra_boot_method", bootMethod);
        intent.putExtra(EXTRA_SKIP_DELAYED, skipDelayed);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the intent is null, the boot method falls back to the FOREGROUND_SERVICE log name
        // and skipDelayed is false.
        String bootMethod = intent != null
                ? intent.getStringExtra("extra_boot_method")
                : LookBootLauncher.Method.FOREGROUND_SERVICE.logName;
        boolean skipDelayed = intent != null && intent.getBooleanExtra(EXTRA_SKIP_DELAYED, false);

        Log.i(TAG, "BootLaunchService started method=" + bootMethod + " skipDelayed=" + skipDelayed);

        // startForeground runs before either branch, so both paths meet the foreground requirement
        // that startForegroundService imposes.
        startForeground(NOTIFICATION_ID, buildNotification(
                LookBootLauncher.buildLaunchPendingIntent(this, LookBootLauncher.Method.FOREGROUND_SERVICE)));

        if (skipDelayed) {
            Log.i(TAG, "Immediate launch already succeeded – notification only");
            stopSelfAfterDelay(5_000L);
            return START_NOT_STICKY;
        }

        // shouldSkipLaunch is checked when the delay expires rather than at start, so its decision
        // reflects anything that happened during the wait. The service stops 2 s later whether or
        // not a launch was made.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!LookBootLauncher.shouldSkipLaunch(this)) {
                boolean started = LookBootLauncher.launchMainActivity(
                        this, LookBootLauncher.Method.FOREGROUND_SERVICE);
                Log.i(TAG, "BootLaunchService delayed launch finished started=" + started);
            } else {
                Log.i(TAG, "BootLaunchService delayed launch skipped – debounced");
            }
            stopSelfAfterDelay(2_000L);
        }, LookBootLauncher.getLaunchDelayMs());

        return START_NOT_STICKY;
    }

    /**
     * stopForeground(true) also removes the notification. Clearing running here lets a later
     * start() create a new instance even before onDestroy is delivered.
     */
    private void stopSelfAfterDelay(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            stopForeground(true);
            stopSelf();
            running = false;
        }, delayMs);
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Channels exist only on API 26+, so older versions skip this. It is called from onCreate so
     * the channel exists before buildNotification uses CHANNEL_ID.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.boot_launch_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The text resource is chosen by Utility.isAndroidTV. On TV the notification is also
     * categorised as a recommendation and, on API 29+, gets the same PendingIntent as a
     * full-screen intent.
     */
    private Notification buildNotification(@NonNull PendingIntent contentIntent) {
        boolean isTv = Utility.isAndroidTV(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.boot_launch_notification_title))
                .setContentText(getString(isTv
                        ? R.string.boot_launch_notification_text_tv
                        : R.string.boot_launch_notification_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (isTv) {
            builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setFullScreenIntent(contentIntent, true);
            }
        }
        return builder.build();
    }
}
