package com.bralebex.iptv.activity.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.UserParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * A channel-list response as the panel sends it, applied through ChannelSyncHelper, and the player
 * started on that database as LoginPresenter hands over to it.
 */
final class PlayerTestSupport {

    /** ANDROID_ID of the test box; PlatformUtil upper-cases it into the account. */
    static final String ACCOUNT = "A1B2C3D4E5F60718";

    private PlayerTestSupport() {
    }

    static String channel(String id, String name, String archiveDays) {
        return "{\"name\":\"" + name + "\",\"stream_type\":\"live\",\"type_name\":\"Live Streams\","
                + "\"stream_id\":\"" + id + "\",\"num\":\"" + id.substring(2) + "\",\"stream_icon\":\"\","
                + "\"tv_archive_duration\":\"" + archiveDays + "\"}";
    }

    static String bouquet(String id, String name, String... channels) {
        return "{\"category_id\":\"" + id + "\",\"category_name\":\"" + name + "\",\"is_modified\":1,"
                + "\"channels\":[" + String.join(",", channels) + "]}";
    }

    static String catalog(String cursor, String... bouquets) {
        return "{\"status\":200,\"last_updated_time\":\"" + cursor + "\",\"has_changes\":true,"
                + "\"sync_mode\":\"full\",\"catalog_version\":1,\"available_channels\":["
                + String.join(",", bouquets) + "]}";
    }

    /** Forty channels in "All Channels" (101 has a one-day archive), two in "Sports". */
    static String defaultCatalog() {
        String[] all = new String[40];
        for (int i = 0; i < all.length; i++) {
            all[i] = channel(String.valueOf(101 + i), "Channel " + (i + 1), i == 0 ? "1" : "0");
        }
        return catalog("2026-12-01 10:00:00", bouquet("1", "All Channels", all),
                bouquet("3", "Sports", channel("103", "Channel 3", "0"), channel("105", "Channel 5", "0")));
    }

    static void fill(String json) {
        ReflectionHelpers.setStaticField(ConfigUtil.class, "sInstance", null);
        ChannelSyncHelper.apply(RuntimeEnvironment.getApplication(), UserParser.parseChannels(json));
    }

    /** Fills the database with the default catalog and starts the player with this message. */
    static ActivityController<PlayerActivity> start(String message) {
        fill(defaultCatalog());
        return startOnDatabase(message);
    }

    static ActivityController<PlayerActivity> startOnDatabase(String message) {
        Application app = RuntimeEnvironment.getApplication();
        // ConfigUtil keeps the first context's preferences for the process: start each test afresh
        ReflectionHelpers.setStaticField(ConfigUtil.class, "sInstance", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ACCOUNT.toLowerCase());
        Intent intent = PlayerActivity.createIntent(app, ChannelSyncHelper.loadChannelsFromDb(app),
                ChannelSyncHelper.loadCategoriesFromDb(app), message);
        // a TV box is driven by its remote: not in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Runs the main looper (and lets worker threads post to it) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A key as the box's remote sends it: to the focused window (the topmost popup or dialog). */
    static void key(int action, int keyCode) {
        ShadowUiAutomation.injectInputEvent(new KeyEvent(action, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
    }
}
