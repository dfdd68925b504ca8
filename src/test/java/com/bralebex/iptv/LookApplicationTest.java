package com.bralebex.iptv;

import static com.bralebex.iptv.activity.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.VideoView;

import com.bralebex.iptv.activity.login.LoginActivity;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.data.source.UserRepository;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.LookUserAgent;
import com.posthog.PostHog;
import com.posthog.PostHogConfig;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** LookApplication's start (User-Agent, PostHog) and the analytics events the app sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LookApplicationTest.Box.class)
public class LookApplicationTest {
    /**
     * Started once for the class, so its log holds the request lines of both tests.
     */
    @ClassRule
    public static final PanelStandIn panel = new PanelStandIn();

    /** The box as the app starts on it: a fresh process with its ANDROID_ID (the account). */
    public static class Box extends LookApplication {
        @Override
        public void onCreate() {
            // PostHog is a JVM-wide singleton: forget the previous test's box
            PostHog.Companion.reset();
            PostHog.Companion.close();
            // Reset and close come before super.onCreate(), so the application's own setup
            // configures PostHog again with this ANDROID_ID.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
            super.onCreate();
        }
    }

    /** Every event PostHog holds in its disk queue (it can't send them: its host is unreachable). */
    public static String queued() {
        PostHogConfig config = PostHog.Companion.getConfig();
        StringBuilder all = new StringBuilder();
        // The queue is a folder named by the API key under the storage prefix. listFiles() gives
        // null while that folder does not exist, which is read as no events.
        File[] files = new File(config.getStoragePrefix(), config.getApiKey()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            try {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException sentMeanwhile) {
                // PostHog deletes a file once its batch is gone
            }
        }
        return all.toString();
    }

    @Test
    public void startSetsUserAgentAndPostHog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's User-Agent is also installed as the http.agent system property.
        assertEquals(LookUserAgent.get(app), System.getProperty("http.agent"));
        assertEquals(BuildConfig.POSTHOG_HOST, PostHog.Companion.getConfig().getHost());
        // The ANDROID_ID is stored in lower case, but the distinct id is expected in upper case.
        assertEquals("A1B2C3D4E5F6", PostHog.Companion.distinctId());

        // A Wi-Fi network is made active before the message call. The User-Agent read afterwards
        // must start with Lk/WF/, and the panel must log that same agent on its player_api
        // request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UserRepository.getInstance().messageAPI(app).toBlocking().single();
        String ua = LookUserAgent.get(app);
        assertTrue(ua, ua.startsWith("Lk/WF/"));
        await(() -> panel.log.contains("25461 GET /player_api.php -> 200 ua=" + ua));
    }

    @Test
    public void loginAndPlaybackEventsReachPostHog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChannelSyncHelper.apply(app, UserRepository.getInstance().getChannels(app, "").toBlocking().single());
        // Setting the player activity up with the freshly synced channels is enough to queue the
        // channel-played event.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, PlayerActivity.createIntent(app,
                ChannelSyncHelper.loadChannelsFromDb(app), ChannelSyncHelper.loadCategoriesFromDb(app), null))
                .setup().get();
        await(() -> queued().contains("\"channel played\""));
        // the media player reports an error, then timeshift of the channel
        shadowOf((VideoView) player.findViewById(R.id.video_view)).getOnErrorListener().onError(null, 1, -1004);
        player.timeShiftChannel(60, 101);
        // a login that fails on a server error
        Robolectric.buildActivity(LoginActivity.class).create().get().showNetworkError();

        PostHog.Companion.flush();
        // After flush(), all three events must appear in the disk queue, and at least one queued
        // event must name ecplayer as its player.
        await(() -> queued().contains("\"playback error\"") && queued().contains("\"timeshift played\"")
                && queued().contains("\"login failed\""));
        assertTrue(queued().contains("\"player\":\"ecplayer\""));
    }
}
