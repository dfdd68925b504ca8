/*
 * Tests PlayerActivity through keys, listener calls, broadcasts and time, using
 * PlayerTestSupport's helpers to fill the channel database, start the activity, press keys and
 * advance through delays. Each test waits for the first channel before acting, and reads what is
 * playing from the video view's mUri field. The catalog's pattern shows in the URLs: channel n
 * plays stream 100 + n, so Channel 3 is 103 and Channel 12 is 112. The stored last-played index is
 * zero-based, so index 2 is Channel 3 and index 39 is Channel 40.
 */
package com.bralebex.iptv.activity.player;

import static com.bralebex.iptv.activity.player.PlayerTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.widget.ECVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Prefix of the first stream URL, which is BASE, then the account twice, then the stream id,
     * as in BASE + acc + 103.
     */
    private static final String BASE = "http://media-origin.example:25461/";

    /**
     * mUri is read by reflection; it is null before any stream is set, so waitFor can poll from
     * the start.
     */
    private static String playing(PlayerActivity a) {
        Object uri = ReflectionHelpers.getField(a.findViewById(R.id.video_view), "mUri");
        return uri == null ? null : uri.toString();
    }

    @Test
    public void startPlaysLastChannelWithFallbackLedAndPause() {
        fill(defaultCatalog());
        ConfigUtil.getInstance(RuntimeEnvironment.getApplication()).setLastPlayedChannelIndex(2);
        PlayerActivity a = startOnDatabase(null).get();
        String acc = ACCOUNT + "/" + ACCOUNT + "/";
        waitFor(() -> (BASE + acc + "103").equals(playing(a)));
        assertEquals("Channel 3", infoName(a));

        ECVideoView video = a.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // the stream fails: the next URL of StreamUrlResolver is tried
        shadow.getOnErrorListener().onError(null, 1, 0);
        // The second try goes through live/ with an .m3u8 suffix, on the same account and stream
        // id.
        assertEquals(BASE + "live/" + acc + "103.m3u8", playing(a));
        advance(400);
        assertEquals(View.VISIBLE, a.findViewById(R.id.buffering_spinner).getVisibility());

        // Prepared hides the spinner and broadcasts the LED number 3, the one-based number of
        // index 2.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, a.findViewById(R.id.buffering_spinner).getVisibility());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent led = sent.get(sent.size() - 1);
        assertEquals("vfd.action.set_channel", led.getAction());
        assertEquals(3, led.getIntExtra("channelNumber", -1));

        // Play/pause toggles, and the pause image shows only while paused.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(video.isPaused());
        assertEquals(View.VISIBLE, a.playPauseImage.getVisibility());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, a.playPauseImage.getVisibility());
    }

    @Test
    public void infoBarZappingAndNumberEntry() {
        PlayerActivity a = start(null).get();
        View bar = a.findViewById(R.id.channel_info_bar);
        waitFor(() -> "Channel 1".equals(infoName(a)));
        // The bar shows the one-based number and the category, and is gone after 3500 ms.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1", ((TextView) bar.findViewById(R.id.channel_index)).getText().toString());
        assertEquals("All Channels Package", ((TextView) bar.findViewById(R.id.category_name)).getText().toString());
        advance(3500);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Channel 2", infoName(a));
        assertTrue(playing(a).endsWith("/102"));
        // Down twice from Channel 2 passes Channel 1 and wraps to the last, Channel 40, whose
        // index 39 is stored.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Channel 40", infoName(a));
        assertEquals(39, ConfigUtil.getInstance(a).getLastPlayedChannelIndex());

        View selector = a.findViewById(R.id.channel_selector);
        // Digits build a number in the selector, here 12; when the selector closes after 3500 ms,
        // the player switches to Channel 12, stream 112.
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_2);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals("12", ((TextView) selector.findViewById(R.id.channel_index)).getText().toString());
        assertEquals("Channel 12", ((TextView) selector.findViewById(R.id.channel_name)).getText().toString());
        advance(3500);
        assertEquals(View.INVISIBLE, selector.getVisibility());
        assertEquals("Channel 12", infoName(a));
        assertTrue(playing(a).endsWith("/112"));
    }

    @Test
    public void timeshiftBackAndForthThenLive() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        // the key goes down in the player; the seek bar pops up and takes the keys from then on
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(a.mTimeSeekBar.isShowing());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        advance(600);
        // Left plus previous has moved the start back, so the URL turns into a timeshift request
        // carrying the account, stream 101 and a start parameter.
        String url = playing(a);
        assertTrue(url, url.startsWith("http://stream-host.example:25461/streaming/timeshift.php?username="
                + ACCOUNT + "&password=" + ACCOUNT + "&stream=101&start="));
        TextView live = a.findViewById(R.id.livetime_textview);
        assertEquals("TS -00:06 hr", live.getText().toString());

        // Six right steps bring the position back to live: the plain stream URL returns, the label
        // hides and the seek bar is gone.
        for (int i = 0; i < 6; i++) {
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        advance(600);
        assertTrue(playing(a).endsWith("/101"));
        assertEquals(View.GONE, live.getVisibility());
        assertFalse(a.mTimeSeekBar != null && a.mTimeSeekBar.isShowing());

        // no archive on channel 2: no seek bar
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Here mTimeSeekBar is null, so the left key on a channel without archive created no bar.
        assertNull(a.mTimeSeekBar);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyCatalogShowsNoBouquetsDialogAndExits() {
        // One bouquet with no channels: the player shows no_buckets_assigned, and the center key
        // on that dialog ends the activity.
        fill(catalog("2026-12-01 10:00:00", bouquet("1", "All Channels")));
        PlayerActivity a = startOnDatabase(null).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.no_buckets_assigned), text(d, R.id.content_text));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkLossShowsConnectionDialogs() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // A disconnected Ethernet network gives the no-internet dialog; no active network at all
        // gives the no-connection one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(0);
        assertEquals(a.getString(R.string.dialog_nointernet_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(0);
        assertEquals(a.getString(R.string.dialog_noconnection_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void noInteractionCountdownEndsTheScreen() throws Exception {
        // a quiet panel: the message polling of these hours brings no dialog over the player
        try (Panel panel = new Panel()) {
            // The Panel stays open for the whole run and is closed by the try-with-resources even
            // if an assertion fails.
            noInteractionCountdown();
        }
    }

    private void noInteractionCountdown() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        TextView countDown = a.findViewById(R.id.tv_count_down);
        // Three hours without a key bring up a countdown showing 30.
        advance(3 * 3600_000L);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        assertTrue(countDown.getText().toString().contains("30"));
        // A key pressed while the countdown shows only hides it; the channel stays Channel 1.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, countDown.getVisibility());
        assertEquals("Channel 1", infoName(a));
        // A full quiet period again, one second over, brings the countdown back; 28 s later the
        // screen is still open, and at 30 s it finishes.
        advance(3 * 3600_000L + 1000);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        advance(28_000);
        assertFalse(a.isFinishing());
        advance(2000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cacheClearCleansDataAndExits() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        press(KeyEvent.KEYCODE_DPAD_UP);
        // G asks to clear the cache, and the center key confirms.
        press(KeyEvent.KEYCODE_G);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.cacheclear_confirm_msg), text(d, R.id.content_text));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(a::isFinishing);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing deletes channelData.db, resets the last index to 0 and ends with the
        // auto-restart broadcast.
        assertFalse(Arrays.asList(app.databaseList()).contains("channelData.db"));
        assertEquals(0, ConfigUtil.getInstance(app).getLastPlayedChannelIndex());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.bralebex.iptv.iptvautorestart", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void deviceInfoDialogClosesByItself() {
        fill(defaultCatalog());
        ConfigUtil config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
        // Run and expiry dates are stored before the start, and the dialog shows the account and
        // the expiry day.
        config.setRunDate("2026-12-01 10:00:00");
        config.setExpDate("2027-01-01 10:00:00");
        PlayerActivity a = startOnDatabase(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        press(KeyEvent.KEYCODE_F);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.device_info), text(d, R.id.title_text));
        assertTrue(text(d, R.id.content_text).contains(ACCOUNT));
        assertTrue(text(d, R.id.content_text).contains("2027-01-01"));
        // The dialog closes by itself between 14 and 15 seconds after it opened.
        advance(14_000);
        assertTrue(d.isShowing());
        advance(1000);
        assertFalse(d.isShowing());
    }
}
