/*
 * Parses channel-list JSON with UserParser.parseChannels and applies it through
 * ChannelSyncHelper.apply, then reads the database back to check it. FULL sets up three bouquets,
 * and every test applies it first so that the deltas after it work on a known base. Rows are
 * compared as streamId@bouquetOrder for each parent category, and categories are compared by name
 * in load order. The last test checks that a favourite survives a repeated full sync.
 */
package com.bralebex.iptv.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.util.UserParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel-list responses (as the panel sends them) applied to the databases. A plain Application:
 * LookApplication is not needed by the data layer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSyncHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The extra text is appended inside the JSON object as it stands, so it must start with a
     * comma, as in ",\"bouquet_order\":0", or be empty.
     */
    private static String ch(String id, String name, String extra) {
        return "{\"name\":\"" + name + "\",\"stream_type\":\"live\",\"type_name\":\"Live Streams\","
                + "\"stream_id\":\"" + id + "\",\"stream_icon\":\"\",\"tv_archive_duration\":\"0\"" + extra + "}";
    }

    /**
     * Each bouquet is flagged is_modified 1 and lists its channels in the order given.
     */
    private static String bouquet(String id, String name, String... channels) {
        return "{\"category_id\":\"" + id + "\",\"category_name\":\"" + name + "\",\"is_modified\":1,"
                + "\"channels\":[" + String.join(",", channels) + "]}";
    }

    /**
     * No bouquet_order is given here, and later reads show orders that follow array position.
     * Bouquet 1 gives 101@0, 102@1, 103@2; bouquet 3 gives 103@0, 101@1; bouquet 2 gives 102@0.
     * Categories keep the array order All Channels, Sports, News, not the order of their ids.
     */
    private static final String FULL = "{\"status\":200,\"last_updated_time\":\"2026-12-01 10:00:00\","
            + "\"has_changes\":true,\"sync_mode\":\"full\",\"catalog_version\":5,\"message\":\"Welcome\","
            + "\"available_channels\":["
            + bouquet("1", "All Channels", ch("101", "One", ""), ch("102", "Two", ""), ch("103", "Three", "")) + ","
            + bouquet("3", "Sports", ch("103", "Three", ""), ch("101", "One", "")) + ","
            + bouquet("2", "News", ch("102", "Two", "")) + "]}";

    private ChannelSyncHelper.ApplyResult apply(String json) {
        return ChannelSyncHelper.apply(context, UserParser.parseChannels(json));
    }

    private static List<String> names(List<Category> categories) {
        List<String> names = new ArrayList<>();
        for (Category c : categories) {
            names.add(c.getCategoryName());
        }
        return names;
    }

    /**
     * Keeps the rows whose parent is parentId, in the order loadChannelsFromDb returns them.
     */
    private List<String> rows(String parentId) {
        List<String> rows = new ArrayList<>();
        for (Channel c : ChannelSyncHelper.loadChannelsFromDb(context)) {
            if (c.getParentId().equals(parentId)) {
                rows.add(c.getStreamId() + "@" + c.getBouquetOrder());
            }
        }
        return rows;
    }

    @Test
    public void deltaRemovesDeletedChannelsAndAddsNewOnes() {
        apply(FULL);

        // The delta deletes 102 everywhere and adds 104 to News at order 0, with has_changes sent
        // as the string "1".
        ChannelSyncHelper.ApplyResult result = apply("{\"status\":200,\"last_updated_time\":\"2026-12-01 10:05:00\","
                + "\"has_changes\":\"1\",\"sync_mode\":\"delta\",\"catalog_version\":6,"
                + "\"deleted_channels\":[{\"stream_id\":\"102\"}],"
                + "\"available_channels\":[" + bouquet("2", "News", ch("104", "Four", ",\"bouquet_order\":0")) + "]}");

        assertEquals(ChannelSyncHelper.ResultType.APPLIED_DELTA, result.type);
        // Deleting 102 from bouquet 1 leaves 101@0 and 103@2, so the remaining rows keep their
        // orders and are not renumbered.
        assertEquals(List.of("101@0", "103@2"), rows("1"));
        assertEquals(List.of("104@0"), rows("2"));
        // The category order is unchanged, and Favourites comes last.
        assertEquals(List.of("All Channels", "Sports", "News", "Favourites"),
                names(ChannelSyncHelper.loadCategoriesFromDb(context)));
    }

    @Test
    public void deltaOfDeletionsAloneWithoutHasChangesRemovesThem() {
        apply(FULL);

        // This delta has no has_changes and no available_channels, yet its deleted_channels list
        // is still applied.
        apply("{\"status\":200,\"last_updated_time\":\"2026-12-01 10:05:00\",\"sync_mode\":\"delta\","
                + "\"catalog_version\":6,\"deleted_channels\":[{\"stream_id\":\"102\"}]}");

        assertEquals(List.of("101@0", "103@2"), rows("1"));
        assertEquals(List.of(), rows("2"));
    }

    @Test
    public void deltaAddingAChannelToAnotherBouquetKeepsItsEarlierRows() {
        apply(FULL);

        apply("{\"status\":200,\"last_updated_time\":\"2026-12-01 10:05:00\",\"has_changes\":true,"
                + "\"sync_mode\":\"delta\",\"catalog_version\":6,\"available_channels\":["
                + bouquet("2", "News", ch("101", "One", ",\"bouquet_order\":1")) + "]}");

        // Adding 101 to News at order 1 leaves its rows in bouquets 1 and 3 as they were.
        assertEquals(List.of("101@0", "102@1", "103@2"), rows("1"));
        assertEquals(List.of("103@0", "101@1"), rows("3"));
        assertEquals(List.of("102@0", "101@1"), rows("2"));
    }

    @Test
    public void favouriteSurvivesFullSync() {
        apply(FULL);
        // Index 2 in load order is 103, "Three", as the checks below confirm.
        Channel three = ChannelSyncHelper.loadChannelsFromDb(context).get(2);
        FavChannelHelper favs = new FavChannelHelper(context);
        favs.insert(three);

        apply(FULL);

        assertTrue(favs.isChannelAlreadyExists(103));
        assertFalse(favs.isChannelAlreadyExists(101));
        Channel fav = favs.getFavChannelDataList().get(0);
        assertEquals("Three", fav.getName());
        // The stored favourite reports category id "1234" and the name "Favourites", not its
        // bouquet.
        assertEquals("1234", fav.getCategoryId());
        assertEquals("Favourites", fav.getCategoryName());
        assertEquals("1", fav.getFavorite());
    }
}
