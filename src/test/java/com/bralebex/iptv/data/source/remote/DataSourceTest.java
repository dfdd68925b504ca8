package com.bralebex.iptv.data.source.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.source.UserSource;
import com.bralebex.iptv.util.UserParser;
import com.bralebex.iptv.util.VersionPilotConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import rx.observers.TestSubscriber;

/** Server answers (shaped as the panel sends them) read by the app's parsers and sources. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void panelAnswersParseIntoBeans() {
        AccountStatus status = UserParser.parseAccountStatus("{\"status\":200,\"message\":\"ok\",\"result\":"
                + "{\"id\":\"9\",\"subscribe_at\":\"1700000000\",\"created_at\":\"1700000000\","
                + "\"exp_date\":\"1710000000\",\"is_trial\":\"0\",\"max_connections\":\"1\",\"status\":\"Expired\","
                + "\"expire_at\":\"2024-03-09\",\"current_date\":\"2026-12-01 10:00:00\"}}");
        assertEquals(200L, (long) status.mStatus);
        assertEquals("1710000000", status.mResult.mExpDate);
        assertEquals("2026-12-01 10:00:00", status.mResult.mCurrentDate);

        User user = UserParser.parse("{\"user_info\":{\"auth\":1,\"username\":\"BOX1\",\"status\":\"Active\","
                + "\"max_connections\":\"2\",\"active_cons\":\"1\",\"created_at\":\"1700000000\",\"exp_date\":\"1710000000\"},"
                + "\"available_channels\":{\"7\":{\"name\":\"Seven\",\"stream_icon\":\"\",\"stream_id\":7}}}");
        assertTrue(user.authorized && user.active);
        assertEquals("BOX1", user.name);
        assertEquals(2, user.maxConn);
        assertEquals("1710000000", user.userInfo.getExpDate());
        assertEquals(7, user.channels.get(0).streamId);

        MessagePOJO message = UserParser.parseMessageResponse(
                "{\"user_info\":{\"username\":\"BOX1\",\"message\":\"Maintenance tonight\"}}");
        assertEquals("Maintenance tonight", message.getUserInfo().getMessage());
    }

    @Test
    public void versionRecordParsesThroughApiClient() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/version", ex -> {
            byte[] body = ("{\"version\":70,\"downloadUrl\":\"http://updates.example/app-70.apk\","
                    + "\"realAppUrl\":\"http://updates.example/real-70.apk\",\"migrator\":{\"downloadUrl\":\"http://updates.example/m.apk\"},"
                    + "\"firmware\":{\"version\":71,\"downloadUrl\":\"http://updates.example/fw-71.apk\"},"
                    + "\"pilot\":{\"version\":72,\"downloadUrl\":\"http://updates.example/p-72.apk\",\"lineIds\":[\""
                    + ex.getRequestURI().getQuery().replace("line_id=", "") + "\"]}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            AppVersion version = ApiClient.getInstance().getAppVersion("BOX1");
            assertEquals(70, version.version);
            assertEquals("http://updates.example/app-70.apk", version.downloadUrl);
            assertEquals("http://updates.example/real-70.apk", version.realAppUrl);
            assertEquals("http://updates.example/m.apk", version.migratorDownloadUrl);
            assertEquals(71, version.firmware.version);
            assertTrue(version.pilot.lineIds.contains("BOX1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyAccountFailsWithIllegalDeviceException() {
        setAndroidId("");
        TestSubscriber<User> subscriber = new TestSubscriber<>();

        UserRemoteSource.getInstance().login(app).subscribe(subscriber);

        subscriber.assertError(UserSource.IllegalDeviceException.class);
    }

    @Test
    public void pilotBuildOnlyForTheBoxesItLists() throws Exception {
        setAndroidId("a1b2c3d4e5f60708");
        AppVersion listed = new AppVersion(70, "http://updates.example/app-70.apk");
        listed.pilot = VersionPilotConfig.fromJson(new JSONObject("{\"pilot\":{\"version\":72,"
                + "\"downloadUrl\":\"http://updates.example/p-72.apk\",\"lineIds\":[\"a1b2c3d4e5f60708\"]}}"));
        AppVersion other = new AppVersion(70, "http://updates.example/app-70.apk");
        other.pilot = VersionPilotConfig.fromJson(new JSONObject("{\"pilot\":{\"version\":72,"
                + "\"downloadUrl\":\"http://updates.example/p-72.apk\",\"lineIds\":[\"FFFF00001111\"]}}"));

        AppVersion forListed = listed.forThisDevice(app);
        AppVersion forOther = other.forThisDevice(app);

        assertEquals(72, forListed.version);
        assertEquals("http://updates.example/p-72.apk", forListed.downloadUrl);
        assertNotNull(forListed.pilot);
        assertEquals(70, forOther.version);
        assertNull(forOther.pilot);
        assertFalse(forOther.downloadUrl.contains("p-72"));
    }
}
