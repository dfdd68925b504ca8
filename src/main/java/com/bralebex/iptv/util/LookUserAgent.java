package com.bralebex.iptv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.HttpURLConnection;

/**
 * User-Agent string for HTTP requests.
 *
 * <p>Format: {@code Lk/{netType}/{buildDate}/{firmwareSuffix}/68}
 */
public final class LookUserAgent {

    /** Fixed timestamp rendered as yyyyMMdd in the User-Agent. */
    private static final long LAST_UPDATE_TIMESTAMP_MS = 1783517379490L;

    private static final String VERSION_SUFFIX = "/68";

    private static volatile Context appContext;

    private LookUserAgent() {
    }

    /** Stores the application context for network-type detection. */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Sets the User-Agent as the JVM default {@code http.agent}.
     */
    public static void installAsSystemDefault(Context context) {
        init(context);
        try {
            System.setProperty("http.agent", get(context));
        } catch (Throwable ignored) {
        }
    }

    /** Builds the User-Agent string using the stored application context. */
    public static String get() {
        return get(appContext);
    }

    /** Builds the User-Agent string. */
    public static String get(Context context) {
        return "Lk/"
                + resolveNetworkType(context != null
                        ? context.getApplicationContext() : appContext)
                + "/"
                + Utility.convertDate(LAST_UPDATE_TIMESTAMP_MS, "yyyyMMdd")
                + "/"
                + resolveFirmwareSuffix()
                + VERSION_SUFFIX;
    }

    /** Append {@code /68} if the UA string does not already end with it. */
    public static String ensureVersionSuffix(String baseUa) {
        if (TextUtils.isEmpty(baseUa)) {
            return get();
        }
        if (baseUa.endsWith(VERSION_SUFFIX)) {
            return baseUa;
        }
        return baseUa + " " + VERSION_SUFFIX;
    }

    /** Sets the User-Agent header on the connection. */
    public static void applyHeader(HttpURLConnection connection) {
        applyHeader(connection, null);
    }

    /** Sets the User-Agent header on the connection. */
    public static void applyHeader(HttpURLConnection connection, Context context) {
        if (connection != null) {
            connection.setRequestProperty("User-Agent", get(context));
        }
    }

    private static String resolveNetworkType(Context context) {
        if (context == null) {
            return "Un";
        }
        int net = Utility.getNetworkType(context);
        if (net == ConnectivityManager.TYPE_WIFI) {
            return "WF";
        }
        if (net == ConnectivityManager.TYPE_ETHERNET) {
            return "Eth";
        }
        return "Un";
    }

    /** e.g. rk2929.20130425 → 20130425 */
    private static String resolveFirmwareSuffix() {
        String display = Build.DISPLAY;
        if (TextUtils.isEmpty(display)) {
            return "unknown";
        }
        int dot = display.lastIndexOf('.');
        return dot >= 0 ? display.substring(dot + 1) : display;
    }
}
