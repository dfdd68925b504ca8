/*
 * Keeps each bouquet's manual channel order in a process-wide map, which is loaded from
 * ChannelUserOrderHelper on first use and written back on a single background thread. getPins and
 * savePins exchange copies of one bouquet's stream-to-position map, and apply uses such a map to
 * reorder a channel list without changing the input.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.util.Log;

import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.database.ChannelUserOrderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manual channel order per bouquet, cached in memory and persisted through
 * {@link ChannelUserOrderHelper}.
 */
public final class ChannelUserOrder {

    private static final String TAG = "ChannelUserOrder";

    /**
     * A single worker runs the writes one at a time in submission order, so the last order saved
     * for a bouquet is the one left in the database.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    /**
     * parent_id -> (stream_id -> position). Loaded once and kept in memory for
     * the whole process.
     */
    private static Map<String, Map<String, Integer>> sPins;

    private ChannelUserOrder() {
    }

    /**
     * Callers hold the class lock, so the database is read at most once per process and later
     * calls return the same map.
     */
    private static synchronized Map<String, Map<String, Integer>> pins(Context context) {
        if (sPins == null) {
            sPins = new HashMap<>(new ChannelUserOrderHelper(context).loadAll());
        }
        return sPins;
    }

    /**
     * A copy of the saved order for one bouquet.
     * Returns an empty map rather than null when nothing has been pinned.
     */
    public static synchronized Map<String, Integer> getPins(Context context, String bouquetId) {
        if (bouquetId == null) {
            return new LinkedHashMap<>();
        }
        Map<String, Integer> saved = pins(context).get(bouquetId);
        return saved == null ? new LinkedHashMap<>() : new LinkedHashMap<>(saved);
    }

    /**
     * Replace one bouquet's pins. Held in memory immediately; the database
     * write happens in the background.
     */
    public static synchronized void savePins(Context context, String bouquetId,
                                             Map<String, Integer> streamPositions) {
        if (bouquetId == null) {
            return;
        }
        // streamPositions must not be null. Copying it keeps any later changes by the caller out
        // of both the cache and the pending write.
        final Map<String, Integer> snapshot = new LinkedHashMap<>(streamPositions);
        pins(context).put(bouquetId, snapshot);

        final Context appContext = context.getApplicationContext();
        WRITER.execute(() -> {
            try {
                new ChannelUserOrderHelper(appContext).replaceBouquet(bouquetId, snapshot);
            } catch (Exception e) {
                Log.e(TAG, "savePins", e);
            }
        });
    }

    /**
     * Reorder {@code unsorted} by {@code pins} (stream_id -> position).
     * Unpinned channels keep their provider order relative to each other.
     *
     * Never mutates {@code unsorted}.
     */
    public static ArrayList<Channel> apply(List<Channel> unsorted, Map<String, Integer> pins) {
        ArrayList<Channel> result = new ArrayList<>(unsorted);
        final int size = unsorted.size();
        if (size == 0 || pins == null || pins.isEmpty()) {
            return result;
        }

        List<Channel> pinned = new ArrayList<>();
        List<Integer> pinnedAt = new ArrayList<>();
        List<Channel> unpinned = new ArrayList<>();

        // Null channels, and channels with no stream id or no saved position, count as unpinned.
        for (Channel channel : unsorted) {
            Integer pos = channel == null || channel.getStreamId() == null
                    ? null : pins.get(channel.getStreamId());
            if (pos != null) {
                pinned.add(channel);
                pinnedAt.add(pos);
            } else {
                unpinned.add(channel);
            }
        }
        if (pinned.isEmpty()) {
            return result;
        }

        // Place pinned channels in order of their saved position; ties keep list order.
        List<Integer> byPosition = new ArrayList<>();
        for (int i = 0; i < pinned.size(); i++) {
            byPosition.add(i);
        }
        // Collections.sort is stable, so channels with equal positions keep their list order.
        Collections.sort(byPosition, (a, b) -> Integer.compare(pinnedAt.get(a), pinnedAt.get(b)));

        Channel[] out = new Channel[size];
        for (int index : byPosition) {
            // Positions are clamped to the list. Example: for the list [A, B, C, D] with pins {D:
            // 0, B: 5}, D takes slot 0 and B's 5 clamps to 3. A and C then fill slots 1 and 2,
            // giving [D, A, C, B]. A second channel pinned to 0 would walk on to slot 1.
            int want = Math.max(0, Math.min(pinnedAt.get(index), size - 1));
            // Walk to the nearest free slot at or after the saved position,
            // falling back to the last free slot.
            while (want < size && out[want] != null) {
                want++;
            }
            // The backward walk always finds a slot, because fewer channels have been placed so
            // far than the array holds.
            if (want >= size) {
                want = size - 1;
                while (out[want] != null) {
                    want--;
                }
            }
            out[want] = pinned.get(index);
        }

        // Unpinned channels fill the remaining slots in provider order.
        int cursor = 0;
        // The number of free slots equals the unpinned count, since every channel is either pinned
        // or unpinned, so cursor never runs past the list.
        for (int i = 0; i < size; i++) {
            if (out[i] == null) {
                out[i] = unpinned.get(cursor);
                cursor++;
            }
        }

        result.clear();
        Collections.addAll(result, out);
        return result;
    }
}
