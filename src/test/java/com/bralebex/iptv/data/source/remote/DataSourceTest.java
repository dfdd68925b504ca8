/*
 * Checks two rules that depend on the device's ANDROID_ID. A login through UserRemoteSource with
 * an empty id must fail with IllegalDeviceException. AppVersion.forThisDevice must switch to the
 * pilot release only when the box's id appears in the pilot's lineIds list.
 */
package com.bralebex.iptv.data.source.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.source.UserSource;
import com.bralebex.iptv.util.VersionPilotConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.observers.TestSubscriber;

/** The remote source's account rule and the pilot build's device rule. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test sets its own ANDROID_ID before calling the code it checks.
     */
    private void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void emptyAccountFailsWithIllegalDeviceException() {
        setAndroidId("");
        TestSubscriber<User> subscriber = new TestSubscriber<>();

        // The TestSubscriber collects the login's outcome, and assertError then checks its type.
        UserRemoteSource.getInstance().login(app).subscribe(subscriber);

        subscriber.assertError(UserSource.IllegalDeviceException.class);
    }

    @Test
    public void pilotBuildOnlyForTheBoxesItLists() throws Exception {
        setAndroidId("a1b2c3d4e5f60708");
        // Both versions offer release 70 with a pilot of 72; the only difference is whether
        // lineIds contains this box's id.
        AppVersion listed = new AppVersion(70, "http://updates.example/app-70.apk");
        listed.pilot = VersionPilotConfig.fromJson(new JSONObject("{\"pilot\":{\"version\":72,"
                + "\"downloadUrl\":\"http://updates.example/p-72.apk\",\"lineIds\":[\"a1b2c3d4e5f60708\"]}}"));
        AppVersion other = new AppVersion(70, "http://updates.example/app-70.apk");
        other.pilot = VersionPilotConfig.fromJson(new JSONObject("{\"pilot\":{\"version\":72,"
                + "\"downloadUrl\":\"http://updates.example/p-72.apk\",\"lineIds\":[\"FFFF00001111\"]}}"));

        // With id "a1b2c3d4e5f60708", listed matches its lineIds and becomes version 72 with the
        // pilot URL. Other lists a different id, so it stays at 70, its pilot becomes null and it
        // keeps its own URL.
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
