package com.bralebex.iptv.activity.login;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
        server = new LocalServer((port, path, body) -> port == 25500 ? new String[] {apiCode, apiBody}
                : path.equals("/version") ? new String[] {"200", VERSION}
                : new String[] {"200", "<html>google</html>"}, 80, 25500);
    }

    private LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.findViewById(id) == null ? ""
                : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void awaitDialog(int title) throws InterruptedException {
        LocalServer.await(() -> dialogText(R.id.title_text).equals(app.getString(title)));
    }

    @Test
    public void splashShowsVersionAndNoNetworkShowsNoConnectionDialog() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = start(new Intent());
        assertEquals("v5.3.7", ((TextView) activity.findViewById(R.id.splash_version)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(app.getString(R.string.dialog_noconnection_title), dialogText(R.id.title_text));
    }

    @Test
    public void failedPingShowsNoInternetDialog() throws Exception {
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
        serve("200", "{\"status\":204,\"message\":\"unknown\"}");
        start(new Intent());
        awaitDialog(R.string.login_failed);
        assertTrue(dialogText(R.id.content_text).endsWith("Your box MAC is: A1B2C3D4E5F6"));
        assertEquals(app.getString(R.string.enter_coupon_txt), dialogText(R.id.button1));
    }

    @Test
    public void serverErrorShowsNetworkErrorDialog() throws Exception {
        serve("500", "error");
        start(new Intent());
        awaitDialog(R.string.io_error_title);
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("\"action\":\"account-status\"")));
    }

    @Test
    public void emptyAccountShowsIllegalDeviceMessage() throws Exception {
        setAccount("");
        serve("200", "{}");
        start(new Intent());
        LocalServer.await(() -> app.getString(R.string.illegal_args_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("25500")));
    }
}
