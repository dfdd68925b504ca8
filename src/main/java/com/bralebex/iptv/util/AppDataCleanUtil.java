package com.bralebex.iptv.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Clears what the app keeps on the box: caches, databases, preferences and files.
 */
public class AppDataCleanUtil {
    private static final String TAG = AppDataCleanUtil.class.getSimpleName();

    /**
     * Runs on a worker thread. Any failure is logged, never thrown, so the caller can always go on
     * to exit the app.
     */
    public static void cleanAppData(Context context) {
        try {
            deleteContents(context.getCacheDir());
            deleteContents(context.getExternalCacheDir());
            for (String database : context.databaseList()) {
                context.deleteDatabase(database);
            }
            // Preferences are cleared through the API too, so instances held in memory
            // (ConfigUtil) see the cleared values.
            String[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
            if (prefs != null) {
                for (String pref : prefs) {
                    if (pref.endsWith(".xml")) {
                        context.getSharedPreferences(pref.substring(0, pref.length() - 4), Context.MODE_PRIVATE)
                                .edit().clear().commit();
                    }
                }
            }
            deleteContents(context.getFilesDir());
        } catch (Exception e) {
            Log.e(TAG, "cleanAppData", e);
        }
    }

    private static void deleteContents(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            if (!child.delete()) {
                Log.w(TAG, "not deleted: " + child);
            }
        }
    }
}
