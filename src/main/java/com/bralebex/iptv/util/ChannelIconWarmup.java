/*
 * Runs one queue of channel icon URLs that are fetched a few at a time into ChannelIconLoader's
 * grid cache, with all steps driven by posts to the main-thread Handler. scheduleAfterLiveReady
 * starts it after a short delay, and prioritize pushes visible channels to the front. pump keeps
 * up to two fetches running, or four while the channel list is open. When the queue runs dry and
 * the list is closed, pump pulls the next category's uncached icons from the CategoryProvider;
 * while the list is open only prioritized icons are fetched. Scrolling or stop halts new fetches,
 * and each finished fetch re-posts pump.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lowest-priority loading of upcoming channel list grid thumbnails into
 * {@link ChannelIconLoader}'s cache after live playback is ready.
 */
public final class ChannelIconWarmup {

    /**
     * Supplies the categories walked by the background batches and each category's channels; both
     * are queried again for every batch.
     */
    public interface CategoryProvider {
        List<Category> getCategories();

        List<Channel> getChannels(Category category);
    }

    private static final String TAG = "ChannelIconWarmup";
    private static final ChannelIconWarmup INSTANCE = new ChannelIconWarmup();

    private static final long START_DELAY_MS = 800;
    private static final long PUMP_GAP_MS = 40;
    private static final int MAX_IN_FLIGHT_IDLE = 2;
    private static final int MAX_IN_FLIGHT_LIST_OPEN = 4;
    private static final int MAX_PER_CATEGORY = 64;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * Holds every URL queued since the last reset. pump does not remove entries, so category
     * batches never re-queue an icon already fetched or attempted until stop or an idle reschedule
     * clears the set.
     */
    private final Set<String> enqueued = new HashSet<>();
    /**
     * Holds each pending Target until its callback runs, because Picasso keeps only a weak
     * reference to a Target and an unreferenced one could be collected before it reports.
     */
    private final List<Target> inFlightTargets = new ArrayList<>();

    private Context appContext;
    private CategoryProvider categoryProvider;
    /**
     * Index into the provider's current category list of the next category to batch; it only moves
     * forward until scheduleAfterLiveReady resets it.
     */
    private int nextCategoryIndex;
    private int inFlight;
    /**
     * Set once fetching has begun, either by the delayed start or by prioritize. The list-open and
     * scrolling setters only restart the pump while it is set.
     */
    private boolean armed;
    private boolean stopped = true;
    /** Channel list is open: only prioritized icons are warmed, with a higher in-flight limit. */
    private boolean channelListOpen;
    /** No new warmup fetches start while the list is scrolling. */
    private boolean scrolling;

    private final Runnable startRunnable = this::onStartDelayElapsed;
    private final Runnable pumpRunnable = this::pump;

    private ChannelIconWarmup() {
    }

    public static ChannelIconWarmup get() {
        return INSTANCE;
    }

    /**
     * When nothing is armed, in flight or queued, the dedupe set is cleared and the start is
     * delayed; otherwise the existing run continues, and pump is re-posted at once if it is
     * already armed. Displayed channels are prioritized only while the list is closed. Because
     * prioritize arms and pumps by itself when it gets channels, the delayed start then only runs
     * pump again.
     */
    public void scheduleAfterLiveReady(Context context, List<Channel> displayedChannels,
                                       CategoryProvider categoryProvider) {
        if (context == null) {
            return;
        }
        boolean wasOpen = channelListOpen;
        mainHandler.removeCallbacks(startRunnable);
        appContext = context.getApplicationContext();
        this.categoryProvider = categoryProvider;
        nextCategoryIndex = 0;
        stopped = false;
        channelListOpen = wasOpen; // preserve list-open state

        if (!armed && inFlight == 0 && queue.isEmpty()) {
            enqueued.clear();
            if (!wasOpen) {
                prioritize(appContext, displayedChannels);
            }
            Log.i(TAG, "scheduled warmup in " + START_DELAY_MS + "ms queue=" + queue.size()
                    + " listOpen=" + channelListOpen);
            mainHandler.postDelayed(startRunnable, START_DELAY_MS);
            return;
        }

        if (!wasOpen) {
            prioritize(appContext, displayedChannels);
        }
        Log.i(TAG, "warmup already active queue=" + queue.size()
                + " listOpen=" + channelListOpen + " armed=" + armed);
        if (armed) {
            mainHandler.removeCallbacks(pumpRunnable);
            mainHandler.post(pumpRunnable);
        } else {
            mainHandler.postDelayed(startRunnable, START_DELAY_MS);
        }
    }

    /**
     * Move thumbnails for channels the user is about to see ahead of the background
     * warmup queue.
     */
    public void prioritize(List<Channel> channels) {
        prioritize(appContext, channels);
    }

    public void prioritize(Context context, List<Channel> channels) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (appContext == null) {
            Log.w(TAG, "prioritize skipped — no context yet");
            return;
        }
        if (channels == null || channels.isEmpty()) {
            return;
        }
        if (stopped) {
            stopped = false;
        }

        if (channelListOpen) {
            ChannelIconLoader.cancelIdleWarmup(appContext);
        }

        // Enqueue at the front, preserving list order (top of list first).
        List<String> urls = collectUncachedUrls(channels, Integer.MAX_VALUE);
        // Walking the URLs backwards with addFirst leaves them at the head in list order: for [a,
        // b, c] the queue becomes a, b, c followed by the older entries. remove drops any earlier
        // copy, so each URL appears once.
        for (int i = urls.size() - 1; i >= 0; i--) {
            String url = urls.get(i);
            queue.remove(url);
            queue.addFirst(url);
            enqueued.add(url);
        }
        armed = true;
        mainHandler.removeCallbacks(startRunnable);
        Log.i(TAG, "prioritize +" + urls.size() + " queue=" + queue.size()
                + " listOpen=" + channelListOpen);
        mainHandler.removeCallbacks(pumpRunnable);
        mainHandler.post(pumpRunnable);
    }

    public void pause() {
        setChannelListOpen(true);
    }

    public void resume() {
        setChannelListOpen(false);
    }

    /**
     * Re-posting pump makes the new in-flight limit and the list-open rule take effect at once;
     * nothing restarts while stopped, unarmed or scrolling.
     */
    public void setChannelListOpen(boolean open) {
        channelListOpen = open;
        Log.i(TAG, "channelListOpen=" + open + " queued=" + queue.size());
        if (stopped || !armed || scrolling) {
            return;
        }
        mainHandler.removeCallbacks(pumpRunnable);
        mainHandler.post(pumpRunnable);
    }

    /** While the list is scrolling, no new warmup fetches start; resuming re-arms the pump. */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        if (scrolling || stopped || !armed) {
            return;
        }
        mainHandler.removeCallbacks(pumpRunnable);
        mainHandler.post(pumpRunnable);
    }

    /**
     * Resets every flag and counter, and prioritize or scheduleAfterLiveReady can start it again
     * afterwards. Fetches that were already started still report back, which is why onOneFinished
     * never lets inFlight drop below zero.
     */
    public void stop() {
        stopped = true;
        channelListOpen = false;
        scrolling = false;
        armed = false;
        mainHandler.removeCallbacks(startRunnable);
        mainHandler.removeCallbacks(pumpRunnable);
        queue.clear();
        enqueued.clear();
        inFlight = 0;
        synchronized (inFlightTargets) {
            inFlightTargets.clear();
        }
        if (appContext != null) {
            ChannelIconLoader.cancelIdleWarmup(appContext);
        }
        categoryProvider = null;
    }

    private void onStartDelayElapsed() {
        if (stopped) {
            return;
        }
        armed = true;
        Log.i(TAG, "warmup start queue=" + queue.size());
        pump();
    }

    private int maxInFlight() {
        return channelListOpen ? MAX_IN_FLIGHT_LIST_OPEN : MAX_IN_FLIGHT_IDLE;
    }

    private void pump() {
        if (stopped || appContext == null) {
            return;
        }
        if (scrolling) {
            // Paused while the list scrolls; setScrolling(false) restarts the pump.
            return;
        }
        // Each startOne raises inFlight, so the loop ends at the limit. Entries that became cached
        // after they were queued are dropped without using a slot.
        while (inFlight < maxInFlight()) {
            String url = queue.pollFirst();
            if (url == null) {
                if (channelListOpen) {
                    return;
                }
                // With the list closed, an empty queue is refilled from the next category that
                // still has uncached icons; once the categories run out, pump stops until
                // something re-posts it.
                enqueueNextCategoryBatch();
                url = queue.pollFirst();
                if (url == null) {
                    return;
                }
            }
            if (ChannelIconLoader.isGridIconCached(appContext, url)) {
                continue;
            }
            startOne(url);
        }
    }

    private void startOne(String url) {
        // Counted before the load starts. The loaded and failed callbacks both call onOneFinished,
        // which releases the slot and re-posts pump.
        inFlight++;
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ChannelIconLoader.storeGridIcon(appContext, url, bitmap);
                onOneFinished(this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                onOneFinished(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        synchronized (inFlightTargets) {
            inFlightTargets.add(target);
        }
        ChannelIconLoader.loadGridIntoCache(appContext, url, target);
        // A short follow-up pump is also posted, so a free slot is refilled even if no callback
        // arrives to re-post it.
        mainHandler.postDelayed(pumpRunnable, PUMP_GAP_MS);
    }

    private void onOneFinished(Target target) {
        synchronized (inFlightTargets) {
            inFlightTargets.remove(target);
        }
        // The guard keeps the count at zero when a fetch that started before stop reports after
        // stop has reset it.
        if (inFlight > 0) {
            inFlight--;
        }
        if (!stopped) {
            mainHandler.removeCallbacks(pumpRunnable);
            mainHandler.post(pumpRunnable);
        }
    }

    private void enqueueNextCategoryBatch() {
        if (categoryProvider == null) {
            return;
        }
        List<Category> categories = categoryProvider.getCategories();
        if (categories == null || categories.isEmpty()) {
            return;
        }
        // Handles one category per call. Null categories, the Favourites category and those whose
        // icons are all cached, or whose first 64 uncached icons were all queued before, are
        // skipped; the first other category contributes those of its 64 not queued before.
        while (nextCategoryIndex < categories.size()) {
            Category category = categories.get(nextCategoryIndex++);
            if (category == null) {
                continue;
            }
            String categoryName = category.getCategoryName();
            if (categoryName != null && categoryName.equalsIgnoreCase("Favourites")) {
                continue;
            }
            List<Channel> channels = categoryProvider.getChannels(category);
            List<String> urls = collectUncachedUrls(channels, MAX_PER_CATEGORY);
            if (urls.isEmpty()) {
                continue;
            }
            for (String url : urls) {
                if (enqueued.add(url)) {
                    queue.addLast(url);
                }
            }
            if (!queue.isEmpty()) {
                return;
            }
        }
    }

    /**
     * Returns at most max distinct trimmed URLs in channel order, skipping null channels, blank
     * icons, a stream id of "0" and icons already cached. The result is empty when there is no
     * context.
     */
    private List<String> collectUncachedUrls(List<Channel> channels, int max) {
        List<String> urls = new ArrayList<>();
        if (channels == null || appContext == null || max <= 0) {
            return urls;
        }
        for (Channel channel : channels) {
            if (urls.size() >= max) {
                break;
            }
            if (channel == null) {
                continue;
            }
            String url = channel.getStreamIcon();
            if (url == null || url.trim().isEmpty() || "0".equalsIgnoreCase(channel.getStreamId())) {
                continue;
            }
            url = url.trim();
            if (ChannelIconLoader.isGridIconCached(appContext, url)) {
                continue;
            }
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

}
