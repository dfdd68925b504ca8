/*
 * Runs PlayerActivity against a local Panel HTTP server to check the message-of-the-day and
 * renewal dialogs, polled messages, the timing of catalog syncs, and stream fallback on a TV box.
 * Each test gets a fresh Panel and closes it afterwards, so the fixed ports can be bound again.
 * Time moves by advancing the main looper's clock, while waitFor lets the threads handling server
 * answers post back. Every request the Panel sees is logged as "path user-agent body", and the
 * tests count or match those entries.
 */
package com.bralebex.iptv.activity.player;

import static com.bralebex.iptv.activity.player.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.LookUserAgent;
import com.bralebex.iptv.widget.ChannelGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The player with the panel answering: message of the day, message polling, periodic catalog sync. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMessagesAndSyncTest {

    private Panel panel;

    @Before
    public void setUp() throws Exception {
        panel = new Panel();
    }

    @After
    public void tearDown() {
        // Frees ports 25461 and 25500 for the next test's Panel.
        panel.close();
    }

    private static String content(Dialog d) {
        return ((TextView) d.findViewById(R.id.content_text)).getText().toString();
    }

    @Test
    public void messageOfTheDayRenewalAndPolledMessages() {
        fill(defaultCatalog());
        ConfigUtil config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
        // The renewal flag and expiry date make startup show a renewal dialog with that date in
        // its title, and startup then clears the flag.
        config.setAccountRenew(true);
        config.setExpDate("2027-01-01 10:00:00");
        PlayerActivity a = startOnDatabase("  Welcome to the box  ").get();
        Dialog renewed = ShadowDialog.getLatestDialog();
        assertEquals("Your subscription is renewed until 2027-01-01 10:00:00",
                ((TextView) renewed.findViewById(R.id.title_text)).getText().toString());
        assertFalse(config.getIsAccountRenew());
        // The message of the day is the first dialog shown; the renewal dialog is the latest.
        Dialog motd = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Welcome to the box", content(motd));

        panel.message = "Maintenance tonight";
        // After 10 s the first poll fetches the message, which dismisses both earlier dialogs.
        advance(10_000);
        waitFor(() -> content(ShadowDialog.getLatestDialog()).equals("Maintenance tonight"));
        assertFalse(motd.isShowing());
        assertFalse(renewed.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        // the same text is not shown twice; a message for another account is not shown
        advance(60_000);
        // Each wait for the request log to grow makes sure the previous text was fetched before
        // the message is changed.
        waitFor(() -> panel.requests.size() >= 2);
        panel.message = "Your box is due#OTHER1";
        advance(60_000);
        waitFor(() -> panel.requests.size() >= 3);
        // A suffix of "#" plus this box's account makes the message show, with the suffix
        // stripped.
        panel.message = "Box update tonight#" + ACCOUNT;
        advance(60_000);
        waitFor(() -> content(ShadowDialog.getLatestDialog()).equals("Box update tonight"));
        // Exactly one dialog is added across the three later polls.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void periodicSyncEveryFiveMinutesRefreshesTheCatalog() {
        PlayerActivity a = start(null).get();
        waitFor(() -> a.findViewById(R.id.channel_info_bar).getVisibility() == View.VISIBLE);
        // The first get-channels request is due after 30 s, and 5 s later the info bar hides.
        advance(30_000);
        waitFor(() -> syncs() == 1);
        advance(5000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.channel_info_bar).getVisibility());

        panel.channels = defaultCatalog().replace("\"channels\":[", "\"channels\":["
                + channel("141", "Channel 41", "0") + ",").replace("2026-12-01 10:00:00", "2026-12-01 11:00:00");
        // 30 + 5 + 265 brings the clock to 300 s after start, where the second get-channels
        // request is expected.
        advance(265_000);
        waitFor(() -> syncs() == 2);
        // the playing channel is shown again; zapping and the list hold the new channel
        waitFor(() -> a.findViewById(R.id.channel_info_bar).getVisibility() == View.VISIBLE);
        PlayerPresenter presenter = ReflectionHelpers.getField(a, "mPlayerPresenter");
        waitFor(() -> presenter.allChannels.stream().anyMatch(c -> "141".equals(c.getStreamId())));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The synced channel 141 carries num "41" (its id after the first two characters) and is
        // reached by down from Channel 1.
        assertEquals("Channel 41", infoName(a));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        ChannelGridView grid = (ChannelGridView) a.mChannelsView.getContentView();
        advance(200);
        // 40 channels plus 141 gives 41 items in the list.
        assertEquals(41, ((VerticalGridView) grid.findViewById(R.id.grid_view)).getAdapter().getItemCount());
    }

    @Test
    public void syncCutOffByStopRunsAgainAfterRestart() throws InterruptedException {
        ActivityController<PlayerActivity> player = start(null);
        PlayerActivity a = player.get();
        waitFor(() -> a.findViewById(R.id.channel_info_bar).getVisibility() == View.VISIBLE);
        advance(30_000);
        // the answer waits for the main looper; the screen stops before it lands
        for (int i = 0; i < 500 && syncs() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, syncs());
        player.pause().stop();
        // After restart and resume, 30 s more produces a second get-channels request, so the
        // cut-off sync is run again.
        player.restart().resume();
        advance(30_000);
        waitFor(() -> syncs() == 2);
    }

    private int syncs() {
        int n = 0;
        for (String request : panel.requests) {
            // Counts only logged requests whose path contains get-channels, not message polls or
            // stream requests.
            n += request.contains("get-channels") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tvBoxPlaysThroughExoPlayerFallingBackToHls() {
        UiModeManager uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        // Television UI mode makes the player use the ExoPlayer view.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        String live = "/live/" + ACCOUNT + "/" + ACCOUNT + "/";
        // .m3u8 paths get a one-segment playlist, paths ending in /101 get text that is not a
        // stream, and every other path gets a 404.
        panel.media = path -> path.endsWith(".m3u8")
                ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n"
                : path.endsWith("/101") ? "not a stream" : null;
        PlayerActivity a = start(null).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.exo_video_view).getVisibility());
        // the first URL does not play: the next one, an .m3u8, is played as HLS (its segment is asked for)
        waitFor(() -> panel.requests.stream().anyMatch(r -> r.startsWith(live + "seg0.ts ")));
        String userAgent = LookUserAgent.get(a);
        // The first request is the plain account URL for 101, sent with the app's user agent.
        assertTrue(panel.requests.get(0), panel.requests.get(0).startsWith("/" + ACCOUNT + "/" + ACCOUNT + "/101 " + userAgent));
        // The trailing space is the empty request body in the log entry.
        assertTrue(panel.requests.contains(live + "101.m3u8 " + userAgent + " "));
    }
}
