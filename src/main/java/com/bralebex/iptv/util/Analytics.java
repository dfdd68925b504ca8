/*
 * Sends a fixed set of PostHog events, screen views, handled exceptions and a device identity, and
 * hides every SDK failure from callers. Each public entry point first checks enabled(), so nothing
 * reaches PostHog below API 23. Channel events share one builder, channelProps, which makes a
 * fresh map; each event method then adds its own keys and passes the map to capture(event,
 * properties). identifyDevice needs the platform user account to be non-empty; until it is, no
 * identify call is made, while the other events are still captured.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.bralebex.iptv.BuildConfig;
import com.bralebex.iptv.data.bean.Channel;
import com.posthog.PostHog;

import java.util.HashMap;
import java.util.Map;

/**
 * Thin, app-wide PostHog wrapper for a small set of curated events.
 * <p>
 * Device identification uses the <em>Device Account</em> (the install/device account).
 * Every call is skipped below API 23 and never throws.
 * </p>
 */
public final class Analytics {

    /**
     * Cap applied by truncate after trimming. Only channel name, category and bouquet go through
     * it; stream id, player, error detail and login fields are sent at full length.
     */
    private static final int MAX_PARAM_LEN = 200;

    // --- Event names ---
    public static final String EVENT_CHANNEL_PLAYED = "channel played";
    public static final String EVENT_TIMESHIFT_PLAYED = "timeshift played";
    public static final String EVENT_PLAYBACK_ERROR = "playback error";
    public static final String EVENT_LOGIN_SUCCEEDED = "login succeeded";
    public static final String EVENT_LOGIN_FAILED = "login failed";

    /**
     * Static-only helper; never instantiated.
     */
    private Analytics() {
    }

    /**
     * Shared gate for capture, screen, captureException and identifyDevice; Build.VERSION_CODES.M
     * is API 23.
     */
    private static boolean enabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Trims first and then cuts to 200 characters. For example, a 250-character name with leading
     * spaces becomes the first 200 characters of the trimmed text. A null value stays null, so
     * channelProps still stores the key with a null value.
     */
    private static String truncate(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() <= MAX_PARAM_LEN) {
            return trimmed;
        }
        return trimmed.substring(0, MAX_PARAM_LEN);
    }

    /**
     * Single choke point for capturing a PostHog event. Skipped on API &lt; 23.
     */
    public static void capture(String event) {
        // Same as capture with no properties map.
        capture(event, null);
    }

    public static void capture(String event, Map<String, Object> properties) {
        // A null event name is dropped without any error.
        if (event == null || !enabled()) {
            return;
        }
        try {
            // The map is handed over as built by the caller; the remaining SDK arguments are left
            // null. Catching Throwable also covers errors raised by the SDK itself.
            PostHog.Companion.capture(event, null, properties, null, null, null, null);
        } catch (Throwable ignored) {
            // Never let telemetry break the app.
        }
    }

    /** Screen view. */
    public static void screen(String name) {
        // Null and empty names are both skipped, through TextUtils.isEmpty.
        if (TextUtils.isEmpty(name) || !enabled()) {
            return;
        }
        try {
            PostHog.Companion.screen(name, null);
        } catch (Throwable ignored) {
        }
    }

    /** Capture a handled exception with context. */
    public static void captureException(Throwable throwable, Map<String, Object> properties) {
        // A null throwable is ignored; the properties may be null.
        if (throwable == null || !enabled()) {
            return;
        }
        try {
            PostHog.Companion.captureException(throwable, properties);
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Identify — tied to the Device Account.
    // ------------------------------------------------------------------

    /**
     * Identify the install by Device Account and attach box properties
     * (manufacturer, model, Android version, app version). Does nothing
     * while the Device Account is unknown.
     */
    public static void identifyDevice(Context context) {
        if (context == null || !enabled()) {
            return;
        }
        try {
            // Uses the application context so that no Activity is passed to PlatformUtil.
            Context appCtx = context.getApplicationContext();
            String deviceAccount = PlatformUtil.getUserAccount(appCtx);
            // A null or empty account stops the method before any properties are built or sent.
            if (TextUtils.isEmpty(deviceAccount)) {
                return;
            }
            Map<String, Object> props = new HashMap<>();
            // The account goes in as a property too, not only as the distinct id, so it shows up
            // among the person properties.
            props.put("device_account", deviceAccount);
            props.put("device_manufacturer", Build.MANUFACTURER);
            props.put("device_brand", Build.BRAND);
            props.put("device_model", Build.MODEL);
            props.put("device_product", Build.PRODUCT);
            props.put("android_version", Build.VERSION.RELEASE);
            props.put("android_sdk", Build.VERSION.SDK_INT);
            props.put("app_version", BuildConfig.VERSION_NAME);
            props.put("app_version_code", BuildConfig.VERSION_CODE);
            // True or false from PlatformUtil, stored as a boolean property.
            props.put("firmware_box", PlatformUtil.isFirmwareManagedBox(appCtx));
            // The device account is the distinct id, so every later event from this install is
            // linked to that account.
            PostHog.Companion.identify(deviceAccount, props, null);
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Channel / playback signals.
    // ------------------------------------------------------------------

    private static Map<String, Object> channelProps(Channel channel) {
        // Always returns a new mutable map, so callers can add keys. A null channel gives an empty
        // map, and the event is still captured with only the caller's keys.
        Map<String, Object> props = new HashMap<>();
        if (channel != null) {
            // Both keys are stored even when the getter returns null. stream_id and bouquet_name
            // are added only when non-null.
            props.put("channel_name", truncate(channel.getName()));
            props.put("category_name", truncate(channel.getCategoryName()));
            if (channel.getStreamId() != null) {
                props.put("stream_id", channel.getStreamId());
            }
            if (channel.getBouquetName() != null) {
                props.put("bouquet_name", truncate(channel.getBouquetName()));
            }
        }
        return props;
    }

    /** A live channel started playing. */
    public static void channelPlayed(Channel channel) {
        Map<String, Object> props = channelProps(channel);
        // Marks the event as a live stream; timeshiftPlayed uses "timeshift" for the same key.
        props.put("stream_mode", "live");
        capture(EVENT_CHANNEL_PLAYED, props);
    }

    /** A timeshift stream started at the given stream index. */
    public static void timeshiftPlayed(Channel channel, int streamIndex) {
        Map<String, Object> props = channelProps(channel);
        props.put("stream_mode", "timeshift");
        // Stored as an Integer, with no range check.
        props.put("stream_index", streamIndex);
        capture(EVENT_TIMESHIFT_PLAYED, props);
    }

    /** A playback error, with the player name and error detail when known. */
    public static void playbackError(Channel channel, String player, String errorCode) {
        Map<String, Object> props = channelProps(channel);
        // Player and error detail are optional; a null leaves the key out instead of storing null.
        if (player != null) {
            props.put("player", player);
        }
        if (errorCode != null) {
            props.put("error_detail", errorCode);
        }
        capture(EVENT_PLAYBACK_ERROR, props);
    }

    // ------------------------------------------------------------------
    // Login signals.
    // ------------------------------------------------------------------

    public static void loginSucceeded(String account) {
        // The account is sent as given, without trimming or truncation.
        Map<String, Object> props = new HashMap<>();
        if (account != null) {
            props.put("account", account);
        }
        capture(EVENT_LOGIN_SUCCEEDED, props);
    }

    /**
     * Argument order is reason, then account; each is added only when non-null.
     */
    public static void loginFailed(String reason, String account) {
        Map<String, Object> props = new HashMap<>();
        if (reason != null) {
            props.put("reason", reason);
        }
        if (account != null) {
            props.put("account", account);
        }
        capture(EVENT_LOGIN_FAILED, props);
    }
}
