/*
 * Drives PlayerActivity under Robolectric with simulated remote keys to check the channel list
 * popup: paging, switching bouquets, favourites, deleting and moving channels, and an empty
 * bouquet. Each test fills the database through PlayerTestSupport and waits until the info bar
 * names Channel 1. It then presses keys and advances the main looper's clock so that delayed work
 * runs. Assertions read view text, the popup's showing state, the current bouquet from ConfigUtil,
 * FavChannelHelper and the video view's URI. The last test also runs a local Panel, so that a
 * periodic sync replaces the catalog objects before a favourite is toggled.
 */
package com.bralebex.iptv.activity.player;

import static com.bralebex.iptv.activity.player.PlayerTestSupport.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.ChannelSortUtil;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.Constants;
import com.bralebex.iptv.widget.ChannelGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/** The channel list popup over the player: bouquets, grid, paging, favourites, delete, move. */
@RunWith(RobolectricTestRunner.class)
public class PlayerChannelListTest {

    /**
     * Reads the text of the first view with this id found in the grid's tree; it throws if the
     * view is absent or is not a TextView.
     */
    private static String text(ChannelGridView grid, int id) {
        return ((TextView) grid.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Reads the latest toast's custom view; with no toast shown yet getLatestToast is null,
        // which is why one test waits for a toast before calling this.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static String playing(PlayerActivity a) {
        // Reads the private mUri field of the video view by reflection; the tests match its end
        // against a stream id such as "/102".
        return ReflectionHelpers.getField(a.findViewById(R.id.video_view), "mUri").toString();
    }

    /** Border colour of the focused card of the grid. */
    private static int focusedBorder(ChannelGridView grid) {
        // Throws a NullPointerException if no card of the grid holds focus.
        View card = ((VerticalGridView) grid.findViewById(R.id.grid_view)).getFocusedChild();
        return ((RoundedImageView) card.findViewById(R.id.thumb)).getBorderColor();
    }

    /** Starts the player and opens the list (it opens once the icons have had 5 s). */
    private static ChannelGridView openList(PlayerActivity a) {
        advance(5000);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.mChannelsView.isShowing());
        ChannelGridView grid = (ChannelGridView) a.mChannelsView.getContentView();
        // Runs 200 ms of looper time before the grid's text is read.
        advance(200);
        return grid;
    }

    @Test
    public void listPagesBouquetsAndPlaysAndCloses() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        ChannelGridView grid = openList(a);
        // The default catalog has 40 channels in All Channels, so there are two pages, and
        // PAGE_DOWN lands on Channel 33, the first item after 32.
        assertEquals("1/2", text(grid, R.id.page_indicator));
        assertEquals("1  Channel 1", text(grid, R.id.channel_name));
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        advance(500);
        assertEquals("2/2", text(grid, R.id.page_indicator));
        assertEquals("33  Channel 33", text(grid, R.id.channel_name));
        // Centre on the focused item plays it and closes the popup in the same press.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.mChannelsView.isShowing());
        assertEquals("Channel 33", infoName(a));

        // bouquets: left of the first column is the list; down picks the next bouquet and plays it
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        advance(500);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        advance(500);
        assertEquals("Sports", ConfigUtil.getInstance(a).getCurrentPackage());
        // Sports holds only 103 and 105, so the grid shows two items, and Channel 3 is numbered 1
        // within that bouquet.
        assertEquals("1  Channel 3", text(grid, R.id.channel_name));
        assertEquals(2, ((VerticalGridView) grid.findViewById(R.id.grid_view)).getAdapter().getItemCount());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(a.mChannelsView.isShowing());
        // BACK closes the list and leaves the bouquet's first channel playing.
        assertEquals("Channel 3", infoName(a));
    }

    @Test
    public void favouritesAddedListedAndRemoved() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        ChannelGridView grid = openList(a);
        FavChannelHelper favourites = new FavChannelHelper(a);
        // U adds the focused channel, Channel 1 (stream 101), to favourites while the list is
        // open.
        press(KeyEvent.KEYCODE_U);
        assertTrue(favourites.isChannelAlreadyExists(101));
        assertEquals(a.getString(R.string.fav_added), toast());
        press(KeyEvent.KEYCODE_BACK);

        // T is pressed after BACK has closed the popup; it reopens the list on Favourites, whose
        // two items are the add tile and channel 101.
        press(KeyEvent.KEYCODE_T);
        advance(500);
        VerticalGridView items = grid.findViewById(R.id.grid_view);
        assertEquals("Favourites", ConfigUtil.getInstance(a).getCurrentPackage());
        assertEquals(2, items.getAdapter().getItemCount());
        // T leaves the bouquet list focused: right goes into the grid, where the "Add To Fav" tile
        // (sorted first) opens the picker of all channels; centre toggles the first one off
        assertEquals("1  Add To Fav", text(grid, R.id.channel_name));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(grid.isFavViewOpened);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The removal is awaited rather than asserted at once, and afterwards only the add tile is
        // left.
        waitFor(() -> a.getString(R.string.fav_removed).equals(toast()));
        assertFalse(favourites.isChannelAlreadyExists(101));
        assertEquals(1, items.getAdapter().getItemCount());
    }

    /**
     * Reads the database on every call, so waitFor can poll it; it returns the stream ids of
     * bouquet "1" in the order given by ChannelSortUtil.byBouquetOrder.
     */
    private static List<String> allChannelsOrder() {
        List<Channel> all = new ArrayList<>();
        for (Channel c : ChannelSyncHelper.loadChannelsFromDb(RuntimeEnvironment.getApplication())) {
            if (c.getParentId().equals("1")) {
                all.add(c);
            }
        }
        all.sort(ChannelSortUtil.byBouquetOrder());
        List<String> ids = new ArrayList<>();
        for (Channel c : all) {
            ids.add(c.getStreamId());
        }
        return ids;
    }

    @Test
    public void deleteAfterConfirmAndMoveChannel() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        press(KeyEvent.KEYCODE_I);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> !allChannelsOrder().contains("101"));
        assertEquals("Channel 2", infoName(a));

        ChannelGridView grid = openList(a);
        assertEquals("1  Channel 2", text(grid, R.id.channel_name));
        // The move key puts the focused card into move mode, shown by a green border.
        press(Constants.KEY_MOVE_CHANNEL);
        advance(200);
        assertEquals(a.getColor(R.color.green), focusedBorder(grid));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(500);
        assertEquals("2  Channel 3", text(grid, R.id.channel_name));
        // Right then centre commits the move, and the database order must then have 103 ahead of
        // 102.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> allChannelsOrder().indexOf("103") < allChannelsOrder().indexOf("102"));
        // The playing channel is unchanged by the move, and 600 ms later the focused border is
        // orange.
        advance(600);
        assertEquals("Channel 2", infoName(a));
        assertEquals(a.getColor(R.color.orange), focusedBorder(grid));
    }

    @Test
    public void favouritesWrapPastTheAddTile() {
        PlayerActivity a = start(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        ChannelGridView grid = openList(a);
        // Adds 101, moves right to Channel 2 and adds 102, so Favourites holds the tile, 101 and
        // 102 in that order, hence "3  Channel 2" after two rights.
        press(KeyEvent.KEYCODE_U);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(500);
        press(KeyEvent.KEYCODE_U);
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_T);
        advance(500);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(500);
        assertEquals("3  Channel 2", text(grid, R.id.channel_name));
        // down on the last item wraps to the "Add To Fav" tile, which is no channel to play
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        advance(500);
        // 102 keeps playing because the tile it wrapped to is not a channel.
        assertTrue(playing(a), playing(a).endsWith("/102"));
        press(KeyEvent.KEYCODE_BACK);
        // zapping in the Favourites bouquet steps over the tile, and so does deleting its last
        press(KeyEvent.KEYCODE_DPAD_UP);
        // Up from 102 plays 101 and down plays 102 again, so zapping never lands on the tile.
        assertTrue(playing(a), playing(a).endsWith("/101"));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(playing(a), playing(a).endsWith("/102"));
        press(KeyEvent.KEYCODE_I);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Deleting 102, the last favourite, plays 101 instead of the tile.
        assertTrue(playing(a), playing(a).endsWith("/101"));
    }

    @Test
    public void moveAndFavouriteKeysOnAnEmptyBouquet() {
        String catalog = defaultCatalog();
        // Strips the closing "]}" that catalog() ends with, appends an empty "News" bouquet, then
        // closes the JSON again.
        fill(catalog.substring(0, catalog.length() - 2) + "," + bouquet("9", "News") + "]}");
        // startOnDatabase is used because start would refill the default catalog and drop News.
        PlayerActivity a = startOnDatabase(null).get();
        waitFor(() -> "Channel 1".equals(infoName(a)));
        ChannelGridView grid = openList(a);
        // Left enters the bouquet list; the two downs reach News, as the assertion below confirms.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        advance(500);
        assertEquals("News", ConfigUtil.getInstance(a).getCurrentPackage());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(500);
        // The move and favourite keys on an empty grid must leave the popup open with its "no
        // channels" text visible.
        press(Constants.KEY_MOVE_CHANNEL);
        press(KeyEvent.KEYCODE_U);
        assertTrue(a.mChannelsView.isShowing());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.noChannelsTxt).getVisibility());
    }

    @Test
    public void favouriteToggledAfterACatalogSyncKeepsTheCatalog() throws Exception {
        // try-with-resources stops both Panel servers even if an assertion fails.
        try (Panel panel = new Panel()) {
            PlayerActivity a = start(null).get();
            waitFor(() -> "Channel 1".equals(infoName(a)));
            openList(a);
            press(KeyEvent.KEYCODE_BACK);
            // the sync brings the catalog as new objects; the favourites picker keeps the old ones
            panel.channels = defaultCatalog().replace("\"channels\":[", "\"channels\":["
                    + channel("141", "Channel 41", "0") + ",").replace("2026-12-01 10:00:00", "2026-12-01 11:00:00");
            PlayerPresenter presenter = ReflectionHelpers.getField(a, "mPlayerPresenter");
            // 30 s of looper time is when the first get-channels sync is due.
            advance(30_000);
            waitFor(() -> presenter.allChannels.stream().anyMatch(c -> "141".equals(c.getStreamId())));
            // Snapshot of the presenter's channel ids before the favourite is toggled, to compare
            // after.
            List<String> before = new ArrayList<>();
            presenter.allChannels.forEach(c -> before.add(c.getStreamId()));

            press(KeyEvent.KEYCODE_T);
            advance(500);
            // Right enters the grid, centre on the add tile opens the picker, and centre toggles
            // its first channel on.
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.fav_added), toast());
            List<String> after = new ArrayList<>();
            presenter.allChannels.forEach(c -> after.add(c.getStreamId()));
            assertEquals(before, after);
        }
    }
}
