/*
 * Checks small data rules. These are the archive length of a channel in minutes, how M3U titles
 * map to stream URLs, the channel sort order, the device account on API 23 and its MAC-style
 * formatting, and a Channel round trip through a Parcel.
 */
package com.bralebex.iptv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;

import com.bralebex.iptv.data.bean.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Rules of the util parsers (archive length, M3U titles, channel order), the account, a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Sets only the four fields these rules read and leaves every other field at its default.
     */
    private static Channel channel(String archiveDays, int order, int id, String streamId) {
        Channel channel = new Channel();
        channel.setTvArchiveDuration(archiveDays);
        channel.setBouquetOrder(order);
        channel.setId(id);
        channel.setStreamId(streamId);
        return channel;
    }

    @Test
    public void archiveMinutesAreDaysTimes1440OrZero() {
        // Example: " 3 " is trimmed to 3 days, and 3 × 1440 gives 4320 minutes. "0", "-",
        // non-numeric text and a null channel all give 0.
        assertEquals(3 * 1440, ChannelTimeshiftUtil.getArchiveMinutes(channel(" 3 ", 0, 0, "1")));
        assertEquals(0, ChannelTimeshiftUtil.getArchiveMinutes(channel("0", 0, 0, "1")));
        assertEquals(0, ChannelTimeshiftUtil.getArchiveMinutes(channel("-", 0, 0, "1")));
        assertEquals(0, ChannelTimeshiftUtil.getArchiveMinutes(channel("abc", 0, 0, "1")));
        assertEquals(0, ChannelTimeshiftUtil.getArchiveMinutes(null));
    }

    @Test
    public void m3uTitlesMapToTheFollowingUrl() {
        // The playlist mixes CRLF and LF line endings. The comma inside the quoted tvg-name must
        // not split the title, and the #EXTVLCOPT line between a title and its URL is skipped.
        Map<String, String> urls = M3UParser.parseChannelUrl("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-name=\"News, HD\" group-title=\"News\",News HD\r\n"
                + "http://panel.example:25461/BOX/BOX/7.ts\r\n"
                + "#EXTINF:-1,Sport 1\n#EXTVLCOPT:http-user-agent=x\nhttp://panel.example:25461/BOX/BOX/8.ts\n");

        // Only the two EXTINF entries become map keys.
        assertEquals(2, urls.size());
        assertEquals("http://panel.example:25461/BOX/BOX/7.ts", urls.get("News HD"));
        assertEquals("http://panel.example:25461/BOX/BOX/8.ts", urls.get("Sport 1"));
    }

    @Test
    public void channelsSortByBouquetOrderThenIdThenStreamId() {
        // Sorting is by bouquetOrder, then id, then streamId, with null placed last.
        List<Channel> channels = new ArrayList<>(Arrays.asList(channel("0", 2, 1, "a"),
                channel("0", 1, 5, "b"), channel("0", 1, 5, "a"), channel("0", 1, 3, "z"), null));

        Collections.sort(channels, ChannelSortUtil.byBouquetOrder());

        List<String> order = new ArrayList<>();
        for (Channel c : channels) {
            order.add(c == null ? "null" : c.getBouquetOrder() + "/" + c.getId() + "/" + c.getStreamId());
        }
        // Example: order 1 comes before 2; within order 1, id 3 comes before 5; within 1/5, "a"
        // comes before "b"; null comes last.
        assertEquals(Arrays.asList("1/3/z", "1/5/a", "1/5/b", "2/1/a", "null"), order);
    }

    @Test
    public void accountOnApi23IsNotWifiInfosFixedMacAndIdsOfOddLengthFormat() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 23 through reflection and restored in finally, so the tests that
        // follow see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertNotEquals("020000000000", PlatformUtil.getUserAccount(RuntimeEnvironment.getApplication()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Example: the 13-character id is upper-cased and split into pairs, leaving the odd last
        // character on its own, "6".
        assertEquals("0A:1B:2C:3D:4E:5F:6", PlatformUtil.androidIdToMacFormat("0a1b2c3d4e5f6"));
    }

    @Test
    public void channelKeepsFavouriteAndDeletedThroughParcel() {
        Channel channel = channel("0", 0, 7, "101");
        channel.setFavorite("1");
        channel.setDeleted(1);
        Parcel parcel = Parcel.obtain();
        channel.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, because writing leaves the position at
        // the end of the data.
        parcel.setDataPosition(0);

        Channel copy = Channel.CREATOR.createFromParcel(parcel);

        // Both fields must survive the round trip.
        assertEquals("1", copy.getFavorite());
        assertEquals(1, copy.getDeleted());
    }
}
