/*
 * Downloads an update APK on a worker thread into a fixed local file, then tries a silent install
 * and falls back to the system installer UI. downloadAndInstall stores the target version as
 * pending before it starts, so later failure paths can read it back and mark that version failed
 * in LookUpdatePrefs. While bytes arrive, progress and status go to the optional LookUpdateDialog.
 * Every listener callback runs on the main thread because each one is reached through a post to
 * the main looper. The UI fallback either commits a PackageInstaller session, whose result goes to
 * InstallResultReceiver, or launches an ACTION_VIEW intent for the file.
 */
package com.bralebex.iptv.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bralebex.iptv.R;
import com.bralebex.iptv.receiver.InstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update APK to local storage, then installs it.
 */
public final class LookUpdateApkTask {

    /**
     * The 30 s connect timeout covers the connection only; the 120 s read timeout limits each wait
     * for data, not the whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 120000;

    private static final String TAG = "LookUpdateApkTask";

    /**
     * onInstallStarted means an install was handed off, not that it finished; onDownloadFailed is
     * also used when no installer activity exists.
     */
    public interface Listener {
        void onInstallStarted();
        void onInstallBlocked();
        void onDownloadFailed();
    }

    private LookUpdateApkTask() {
    }

    public static void downloadAndInstall(Context context, String url, int version,
            LookUpdateDialog dialog, Listener listener) {
        // Returns with no callback at all when context or URL is missing.
        if (context == null || url == null || url.isEmpty()) {
            return;
        }
        // Stored first so install and installViaUi can read it back with getPendingVersion; a
        // version of 0 or less is not stored.
        LookUpdatePrefs.setPendingVersion(context, version);
        new Thread(() -> {
            File apkFile = resolveApkFile(context);
            try {
                downloadToFile(context, url, apkFile, dialog);
                // install starts on the main thread because it touches the dialog and may show
                // toasts and start activities.
                new Handler(Looper.getMainLooper()).post(
                        () -> install(context, apkFile.getPath(), dialog, listener));
            } catch (Exception e) {
                Log.e(TAG, "download failed: " + e.getMessage(), e);
                // Any exception lands here, including HTTP errors and the too-small check, and
                // marks the version failed so shouldDeferUpdate holds it back for a week.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    LookUpdatePrefs.markUpdateFailed(context, version);
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                });
            }
        }).start();
    }

    /**
     * Overwrites targetFile with the response body and reports percentages to the dialog; the
     * finally block releases streams and connection on every path.
     */
    private static void downloadToFile(Context context, String urlString, File targetFile,
            LookUpdateDialog dialog) throws IOException {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            LookUserAgent.applyHeader(connection, context);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            int code = connection.getResponseCode();
            // Redirects are followed first, so this is the final response's code; 304 or 404 both
            // throw.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length, and then no progress is reported.
            int contentLength = connection.getContentLength();
            input = connection.getInputStream();
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create download dir: " + parent.getPath());
            }
            output = new FileOutputStream(targetFile);
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The float division keeps partial values; for example 4096 of 8192 bytes gives
                // 0.5 * 100 = 50.
                int percent = contentLength > 0 ? (int) ((float) total / contentLength * 100f) : -1;
                if (dialog != null && percent >= 0) {
                    dialog.updateProgress(percent);
                }
                output.write(buffer, 0, read);
            }
            // Closed here so the length check below sees every written byte.
            output.flush();
            output.close();
            input.close();
            // Rejects an empty body or any file under 1024 bytes.
            if (!targetFile.isFile() || targetFile.length() < 1024) {
                throw new IOException("Downloaded file is empty or too small");
            }
            Log.i(TAG, "download ok: " + targetFile.length() + " bytes -> "
                    + targetFile.getPath());
        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Prefer the app cache; fall back to external files, public downloads, then device storage. */
    private static File resolveApkFile(Context context) {
        // The name is always update.apk, so each download replaces the previous one; a directory
        // is used if it exists or can be created.
        if (context != null) {
            File outDir = new File(context.getCacheDir(), "ota");
            if (outDir.exists() || outDir.mkdirs()) {
                return new File(outDir, "update.apk");
            }
            File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (external != null) {
                File dir = new File(external, "ota");
                if (dir.exists() || dir.mkdirs()) {
                    return new File(dir, "update.apk");
                }
            }
        }
        // Reached only when neither app directory is usable, or when context is null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/AIPTV/");
            if (dir.exists() || dir.mkdirs()) {
                return new File(dir, "update.apk");
            }
        }
        // downloadToFile tries to create this parent and throws if it cannot.
        return new File("/mnt/innerDisk/update.apk");
    }

    /**
     * Silent success clears update records and hands off to PostUpdateLauncher. Otherwise the UI
     * installer is used only if UpdatePathHelper accepts the APK; if not, the pending version is
     * marked failed and the install is reported as blocked.
     */
    private static void install(Context context, String apkPath, LookUpdateDialog dialog,
            Listener listener) {
        if (dialog != null) {
            dialog.setStatus(R.string.update_download_installing);
            dialog.updateProgress(100);
        }
        new Thread(() -> {
            // Runs off the main thread, with the result posted back.
            boolean silentOk = StbOtaInstaller.installDownloadedApk(context, apkPath);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (silentOk) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    LookUpdatePrefs.clearResolvedUpdate(context);
                    Toast.makeText(context, R.string.update_installed_rebooting,
                            Toast.LENGTH_LONG).show();
                    PostUpdateLauncher.finishUpdate(context);
                    return;
                }
                if (UpdatePathHelper.isMigratorApk(context, apkPath)
                        || UpdatePathHelper.canUpgradeInstalledApk(context, apkPath)) {
                    installViaUi(context, apkPath, dialog, listener);
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                LookUpdatePrefs.markUpdateFailed(context, LookUpdatePrefs.getPendingVersion(context));
                if (listener != null) {
                    listener.onInstallBlocked();
                }
            });
        }).start();
    }

    private static void installViaUi(Context context, String apkPath, LookUpdateDialog dialog,
            Listener listener) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The settings screen has already been opened; the user must start the update again after
        // granting permission.
        if (!ensureInstallFromUnknownSources(context)) {
            LookUpdatePrefs.markUpdateFailed(context, LookUpdatePrefs.getPendingVersion(context));
            Toast.makeText(context, R.string.update_allow_install_hint, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onInstallBlocked();
            }
            return;
        }

        File apkFile = new File(apkPath);
        // TV devices and migrator APKs skip the session install; they, and any failed session,
        // fall through to the ACTION_VIEW intent.
        if (!Utility.isAndroidTV(context) && !UpdatePathHelper.isMigratorApk(context, apkPath)
                && tryInstallWithPackageInstaller(context, apkFile)) {
            Toast.makeText(context, R.string.update_download_installing, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onInstallStarted();
            }
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri;
            String type = "application/vnd.android.package-archive";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = context.getApplicationContext().getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(context, authority, apkFile);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, type);
            if (context instanceof Activity) {
                context.startActivity(intent);
            } else {
                // Starting an activity from a non-Activity context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // For a migrator APK the calling activity is finished once the installer is open.
            if (UpdatePathHelper.isMigratorApk(context, apkPath)) {
                StbOtaInstaller.showManualInstallHint(context);
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            } else {
                StbOtaInstaller.showManualInstallHint(context);
            }
            if (listener != null) {
                listener.onInstallStarted();
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no package installer activity", e);
            LookUpdatePrefs.markUpdateFailed(context, LookUpdatePrefs.getPendingVersion(context));
            Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onDownloadFailed();
            }
        }
    }

    /**
     * Below Android O no per-app permission exists, so it returns true. Otherwise, without
     * permission, it tries to open this package's unknown-sources settings and returns false
     * either way.
     */
    private static boolean ensureInstallFromUnknownSources(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        if (pm.canRequestPackageInstalls()) {
            return true;
        }
        try {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settings.setData(Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
        } catch (Exception e) {
            Log.w(TAG, "cannot open install permission settings", e);
        }
        return false;
    }

    /**
     * Returns true once the session is committed; the final result arrives separately at
     * InstallResultReceiver. Any IOException or RuntimeException abandons the session and returns
     * false, so the caller falls back.
     */
    private static boolean tryInstallWithPackageInstaller(Context context, File apkFile) {
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (OutputStream out = session.openWrite("package", 0, -1);
                 FileInputStream in = new FileInputStream(apkFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            Intent statusIntent = new Intent(context, InstallResultReceiver.class);
            statusIntent.setAction("com.bralebex.iptv.INSTALL_COMPLETE");
            // sessionId as request code gives each session its own PendingIntent; FLAG_MUTABLE
            // lets the installer add status extras to the broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
                    statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pendingIntent.getIntentSender());
            session.close();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "PackageInstaller failed", e);
            if (session != null) {
                session.abandon();
            }
            return false;
        }
    }
}
