package com.bralebex.iptv.activity.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.UserParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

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

    /** The channel name that the info bar shows. */
    static String infoName(PlayerActivity a) {
        return ((TextView) a.findViewById(R.id.channel_info_bar).findViewById(R.id.channel_name)).getText().toString();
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

    /**
     * A key as the box's remote sends it: into the input queue of the focused window (the topmost
     * focusable one: popup, dialog or the player), whose input stages move the focus as Android's do.
     */
    static void key(int action, int keyCode) {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<ViewRootImpl> roots = ReflectionHelpers.getField(global, "mRoots");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        ViewRootImpl focused = null;
        for (int i = roots.size() - 1; i >= 0 && focused == null; i--) {
            if ((params.get(i).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                    && roots.get(i).getView().isShown()) {
                focused = roots.get(i);
            }
        }
        // the window manager gives the input focus to that window alone
        for (ViewRootImpl root : new ArrayList<>(roots)) {
            if (root.getView().hasWindowFocus() != (root == focused)) {
                ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(root == focused);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        focused.dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
    }

    /**
     * The panel on 127.0.0.1, where the hosts file sends its names: player_api (message) and the
     * stream origin on 25461, app_api (get-channels) on 25500. Quiet by default: no message, an
     * unchanged catalog, no streams.
     */
    static final class Panel implements AutoCloseable {
        volatile String message;
        volatile String channels = "{\"status\":200,\"has_changes\":false,\"sync_mode\":\"delta\",\"available_channels\":[]}";
        /** Path to answer body, or null for 404. */
        volatile Function<String, String> media = path -> null;
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer panel = server(25461);
        private final HttpServer api = server(25500);

        Panel() throws IOException {
            serve(panel, "/player_api.php", path -> "{\"user_info\":{\"username\":\"" + ACCOUNT + "\",\"message\":"
                    + (message == null ? "null" : "\"" + message + "\"") + "}}");
            serve(panel, "/", path -> media.apply(path));
            serve(api, "/", path -> channels);
        }

        private static HttpServer server(int port) throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.start();
            return server;
        }

        private void serve(HttpServer server, String context, Function<String, String> answer) {
            server.createContext(context, ex -> {
                String path = ex.getRequestURI().getPath();
                requests.add(path + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
                        + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answerText = answer.apply(path);
                byte[] body = answerText == null ? new byte[0] : answerText.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(answerText == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }

        @Override
        public void close() {
            panel.stop(0);
            api.stop(0);
        }
    }
}
