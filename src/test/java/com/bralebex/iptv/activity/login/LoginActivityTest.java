/*
 * Drives LoginActivity under Robolectric against a LocalServer: the ping page and version record
 * on port 80, panel_api on 25461 and app_api on 25500. Each test checks the dialogs, toasts,
 * requests and next activity the login flow produces. A test installs its own server, none at all,
 * or a silent socket, and tearDown closes any server. setUp grants the storage permission and sets
 * the ANDROID_ID, which the app shows upper-cased as the account. Network answers arrive on worker
 * threads, so checks poll with LocalServer.await(), while idleFor() runs the flow's timed steps.
 */
package com.bralebex.iptv.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.LocalServer;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The login screen started as the launcher (or boot) starts it, against a test server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String VERSION = "{\"version\":68,\"downloadUrl\":\"http://updates.example/app.apk\"}";
    private Application app;
    private LocalServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setAccount("a1b2c3d4e5f6");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private void setAccount(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Ping page and version record on port 80; app_api answers with the given code and body. */
    private void serve(String apiCode, String apiBody) throws Exception {
        // Both API ports get the same code and body, whatever the path or request.
        serve((port, path, body) -> new String[] {apiCode, apiBody});
    }

    /** Ping page and version record on port 80; panel_api (25461) and app_api (25500) through api. */
    private void serve(LocalServer.Answer api) throws Exception {
        // Port 80 answers /version with the VERSION record and any other path with an HTML page as
        // the ping. Ports 25461 and 25500 both go to api, which can tell them apart by port.
        server = new LocalServer((port, path, body) -> port != 80 ? api.answer(port, path, body)
                : new String[] {"200", path.equals("/version") ? VERSION : "<html>google</html>"}, 80, 25461, 25500);
    }

    /**
     * app_api: an account active for daysLeft more days (an hour spare), then the given catalog;
     * panel_api on 25461 answers the given user.
     */
    private void serveActive(long daysLeft, String catalog, String panelUser) throws Exception {
        // Times are in epoch seconds. With daysLeft 5, exp_date is now + 5 × 86400 + 3600 = now +
        // 435600, and created_at lies one day back.
        long now = System.currentTimeMillis() / 1000;
        String status = "{\"status\":200,\"result\":{\"created_at\":\"" + (now - 86400) + "\",\"exp_date\":\""
                + (now + daysLeft * 86400 + 3600) + "\",\"current_date\":\"" + Utility.epochToDate(now) + "\"}}";
        // Only the API ports reach this answer: 25461 gets panelUser, a body naming account-status
        // gets the status, and any other request gets the catalog.
        serve((port, path, body) -> new String[] {"200",
                port == 25461 ? panelUser : body.contains("account-status") ? status : catalog});
    }

    private static String catalog(String bouquets) {
        return "{\"status\":200,\"last_updated_time\":\"2026-12-01 10:00:00\",\"has_changes\":true,"
                + "\"sync_mode\":\"full\",\"catalog_version\":1,\"available_channels\":[" + bouquets + "]}";
    }

    private long catalogRequests() {
        // Counts app_api catalog fetches by the get-channels action in the logged body.
        return server.requests.stream().filter(r -> r.contains("\"action\":\"get-channels\"")).count();
    }

    private LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string while there is no dialog or no such view, so await() keeps polling
        // instead of failing on null.
        return dialog == null || dialog.findViewById(id) == null ? ""
                : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void awaitDialog(int title, Object... args) throws InterruptedException {
        // The title must equal the string resource formatted with args, for example
        // dialog_expirydays_title with "6".
        LocalServer.await(() -> dialogText(R.id.title_text).equals(app.getString(title, args)));
    }

    @Test
    public void splashShowsVersionAndNoNetworkShowsNoConnectionDialog() throws Exception {
        // Having no active network at all, not just an unreachable server, leads to the
        // no-connection dialog rather than the no-internet one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = start(new Intent());
        assertEquals("v5.3.7", ((TextView) activity.findViewById(R.id.splash_version)).getText().toString());

        // Six seconds of looper time let the flow's delayed steps run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(app.getString(R.string.dialog_noconnection_title), dialogText(R.id.title_text));
    }

    @Test
    public void failedPingShowsNoInternetDialog() throws Exception {
        // No server is started here, so the ping on port 80 fails.
        start(new Intent());
        awaitDialog(R.string.dialog_nointernet_title);
        assertEquals(app.getString(R.string.dialog_nointernet_msg), dialogText(R.id.content_text));
    }

    @Test
    public void bootLaunchStartsLoginFlowDespiteFailedPing() throws Exception {
        start(new Intent().putExtra("extra_from_boot", true));
        awaitDialog(R.string.dialog_nointernet_title);

        // 1.5 s later the login flow runs anyway: its update check finds no server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        awaitDialog(R.string.io_error_title);
    }

    @Test
    public void answer204ShowsLoginFailedDialogWithAccount() throws Exception {
        // app_api answers HTTP 200 but carries status 204 inside, which ends in the login-failed
        // dialog.
        serve("200", "{\"status\":204,\"message\":\"unknown\"}");
        start(new Intent());
        awaitDialog(R.string.login_failed);
        // The lower-case ANDROID_ID set in setUp appears upper-cased as the box MAC.
        assertTrue(dialogText(R.id.content_text).endsWith("Your box MAC is: A1B2C3D4E5F6"));
        assertEquals(app.getString(R.string.enter_coupon_txt), dialogText(R.id.button1));
    }

    @Test
    public void serverErrorShowsNetworkErrorDialog() throws Exception {
        // The account-status call itself gets the 500, as the request-log check below confirms.
        serve("500", "error");
        start(new Intent());
        awaitDialog(R.string.io_error_title);
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("\"action\":\"account-status\"")));
    }

    @Test
    public void emptyAccountShowsIllegalDeviceMessage() throws Exception {
        // With an empty ANDROID_ID the app stops at a toast and, as the last check shows, never
        // calls app_api on 25500.
        setAccount("");
        serve("200", "{}");
        start(new Intent());
        LocalServer.await(() -> app.getString(R.string.illegal_args_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("25500")));
    }

    @Test
    public void moreThanTenDaysLeftFetchesCatalogAndStartsPlayer() throws Exception {
        // Thirty days left and a catalog with one live channel; panel_api answers an empty object.
        serveActive(30, catalog("{\"category_id\":\"1\",\"category_name\":\"All Channels\",\"is_modified\":1,"
                + "\"channels\":[{\"name\":\"One\",\"stream_type\":\"live\",\"type_name\":\"Live Streams\",\"stream_id\":\"101\","
                + "\"stream_icon\":\"\",\"tv_archive_duration\":\"0\"}]}"), "{}");
        LoginActivity activity = start(new Intent());
        LocalServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No dialog with a button1 was shown, so neither the expiry warning nor a failure dialog
        // came up on the way.
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d.findViewById(R.id.button1) == null));

        // account-status names this box's first address as the system lists it
        List<String> addresses = new ArrayList<>();
        // Collects every non-loopback address of every interface. The user_ip in the
        // account-status body must equal one of them.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            Collections.list(nic.getInetAddresses()).stream().filter(a -> !a.isLoopbackAddress())
                    .forEach(a -> addresses.add(a.getHostAddress()));
        }
        String status = server.requests.stream().filter(r -> r.contains("account-status")).findFirst().get();
        assertTrue(status, addresses.stream().anyMatch(a -> status.contains("\"user_ip\":\"" + a + "\"")));
    }

    @Test
    public void fewDaysLeftWarnsAndContinuesByItselfAfterFiveSeconds() throws Exception {
        // Five days left plus the spare hour must show as 6 in the expiry title. No catalog is
        // fetched while the dialog waits.
        serveActive(5, catalog(""), "{}");
        start(new Intent());
        awaitDialog(R.string.dialog_expirydays_title, "6");
        assertEquals(app.getString(R.string.continue_to_channels_txt), dialogText(R.id.button1));
        assertEquals(app.getString(R.string.enter_renewal_coupon_txt), dialogText(R.id.button2));
        assertEquals(0, catalogRequests());

        // After five seconds with no button pressed the flow goes on by itself: exactly one
        // catalog fetch, and the dialog is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        LocalServer.await(() -> catalogRequests() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fewDaysLeftContinuesAfterTheScreenWasLeftAndResumed() throws Exception {
        serveActive(5, catalog(""), "{}");
        // The controller is kept so the screen can be paused and resumed while the warning is up.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        awaitDialog(R.string.dialog_expirydays_title, "6");

        // the renew screen (or another app) comes in front and the user comes back
        controller.pause().resume();
        // Continue still works after the pause and resume, giving exactly one catalog fetch.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        LocalServer.await(() -> catalogRequests() == 1);
    }

    @Test
    public void emptyCatalogAndUnauthorisedUserReportsAccountStream() throws Exception {
        // With an empty catalog and a panel user with auth 0, the video view must end up on the
        // account's own stream on port 25461.
        serveActive(30, catalog(""), "{\"user_info\":{\"auth\":0}}");
        LoginActivity activity = start(new Intent());
        String path = "http://stream-host.example:25461/live/A1B2C3D4E5F6/A1B2C3D4E5F6/1.ts";
        // Read by reflection from VideoView's private mUri and compared as a string.
        LocalServer.await(() -> path.equals(String.valueOf((Object)
                ReflectionHelpers.getField(activity.findViewById(R.id.video_view), "mUri"))));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("25461/panel_api.php ")));
        // The account name must not appear in any logged message, even though it is part of the
        // stream URL.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> String.valueOf(l.msg).contains("A1B2C3D4E5F6")));
    }

    @Test
    public void activeUserAtMaximumConnectionsIsRejected() throws Exception {
        // active_cons equals max_connections (1 of 1), so the account counts as already in use.
        serveActive(30, catalog(""), "{\"user_info\":{\"auth\":1,\"username\":\"A1B2C3D4E5F6\","
                + "\"status\":\"Active\",\"max_connections\":\"1\",\"active_cons\":\"1\","
                + "\"created_at\":\"1700000000\",\"exp_date\":\"1900000000\"},\"available_channels\":[]}");
        start(new Intent());
        awaitDialog(R.string.connection_reject_title);
        assertTrue(dialogText(R.id.content_text).startsWith("Account A1B2C3D4E5F6 is already watching"));
    }

    @Test
    public void activeUserWithoutChannelListGoesOnToTheChannelUrls() throws Exception {
        // The same user, but with 0 active connections and no available_channels key; the flow
        // then requests get.php from the panel.
        serveActive(30, catalog(""), "{\"user_info\":{\"auth\":1,\"username\":\"A1B2C3D4E5F6\","
                + "\"status\":\"Active\",\"max_connections\":\"1\",\"active_cons\":\"0\","
                + "\"created_at\":\"1700000000\",\"exp_date\":\"1900000000\"}}");
        start(new Intent());
        LocalServer.await(() -> server.requests.stream().anyMatch(r -> r.startsWith("25461/get.php ")));
    }

    @Test
    public void watchdogBeginsLoginWhileThePingHangs() throws Exception {
        // port 80 takes every connection and never answers: the ping hangs, requests are seen
        List<String> seen = new CopyOnWriteArrayList<>();
        // Binds loopback port 80 with a backlog of 50. Try-with-resources closes it at the end,
        // which makes accept() throw and ends the thread.
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread acceptor = new Thread(() -> {
                List<Socket> open = new ArrayList<>();
                try {
                    while (true) {
                        // Each connection is kept open and only its first request line is read, so
                        // the client waits for a reply that never comes.
                        Socket socket = silent.accept();
                        open.add(socket);
                        seen.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    }
                } catch (IOException closed) {
                    // Reached once the server socket closes; closing the kept sockets releases the
                    // app's hanging requests.
                    open.forEach(o -> { try { o.close(); } catch (IOException ignored) { } });
                }
            });
            acceptor.start();
            start(new Intent());
            // After eight seconds the ping has been sent but /version has not, so the login flow
            // has not begun yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            LocalServer.await(() -> seen.stream().anyMatch(l -> l.startsWith("GET / ")));
            assertTrue(seen.stream().noneMatch(l -> l.contains("/version")));

            // Four more seconds and /version is requested although the ping never answered, so the
            // watchdog has started the login flow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            LocalServer.await(() -> seen.stream().anyMatch(l -> l.startsWith("GET /version")));
        }
    }
}
