/*
 * Turns a channel-details response into database writes for live categories (bouquets), their
 * channels and favourites, and decides when a full catalog pull is due. apply() records the
 * server's last-updated time and catalog version in ConfigUtil. It then routes full and legacy
 * responses to applyFull, which clears the channel table and rebuilds, and routes delta responses,
 * or any response carrying bouquets or deletions, to applyDelta, which deletes and upserts item by
 * item. Both paths end by reconciling categories from the stored channels.
 * shouldForceFullCatalogSync and markFullCatalogSyncCompleted share ConfigUtil's requires-full
 * flag and last-full-sync time with a static poll counter.
 */
package com.bralebex.iptv.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bralebex.iptv.data.bean.AvailableChannel;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.DeletedChannelEntry;
import com.bralebex.iptv.database.CategoryChannelHelper;
import com.bralebex.iptv.database.ChannelHelper;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies channel details payloads to the local database.
 * Handles {@code has_changes}, {@code full}, and {@code delta} responses.
 */
public final class ChannelSyncHelper {

    private static final String TAG = "LOOKChannelSync";

    /** Force a full catalog pull at least this often. */
    private static final long FULL_CATALOG_SYNC_INTERVAL_MS = 4 * 60 * 60 * 1000L;

    /** Force a full catalog pull on every Nth background poll. */
    private static final int FULL_SYNC_EVERY_N_BACKGROUND_POLLS = 12;

    /**
     * Counts calls to shouldForceFullCatalogSync that reached the poll check since the last
     * completed full sync. It is static and in memory only, so it starts again at zero in a new
     * process.
     */
    private static int backgroundSyncPollCount;

    private ChannelSyncHelper() {
    }

    public enum ResultType {
        /** Nothing applied to DB. */
        NO_CHANGE,
        /** Delta sync applied to DB. */
        APPLIED_DELTA,
        /** Full sync applied to DB (full or legacy mode). */
        APPLIED_FULL
    }

    /**
     * catalogChanged is true for every APPLIED_DELTA or APPLIED_FULL result apply returns and
     * false for every NO_CHANGE.
     */
    public static final class ApplyResult {
        public final ResultType type;
        public final boolean catalogChanged;

        public ApplyResult(@NonNull ResultType type, boolean catalogChanged) {
            this.type = type;
            this.catalogChanged = catalogChanged;
        }
    }

    /**
     * A null response or any status other than 200 returns NO_CHANGE before any config is written.
     * Otherwise the last-updated time is saved first, even when nothing else ends up applied.
     * catalogAdvanced needs a remote version strictly above the local one, for example remote 7
     * against local 5; a missing remote version counts as not advanced.
     */
    @NonNull
    public static ApplyResult apply(@NonNull Context context, @Nullable ChannelDetails details) {
        if (details == null || details.getStatus() != 200) {
            return new ApplyResult(ResultType.NO_CHANGE, false);
        }

        String lastRequestAt = details.getLastUpdatedTime();
        if (!TextUtils.isEmpty(lastRequestAt)) {
            ConfigUtil.getInstance(context).setLastChannelUpdatedAt(lastRequestAt);
        }

        Long remoteCatalogVersion = details.getCatalogVersion();
        long localCatalogVersion = ConfigUtil.getInstance(context).getCatalogVersion();
        boolean catalogAdvanced = remoteCatalogVersion != null && remoteCatalogVersion > localCatalogVersion;
        boolean hasInlineCatalogPayload = (details.getAvailableChannels() != null
                && !details.getAvailableChannels().isEmpty())
                || (details.getDeletedChannels() != null && !details.getDeletedChannels().isEmpty());

        // isHasChanges is a Boolean, and null does not take this early exit. The exit needs an
        // explicit false, no version advance and no inline bouquets or deletions.
        if (details.isHasChanges() != null && !details.isHasChanges() && !catalogAdvanced
                && !hasInlineCatalogPayload) {
            Log.i(TAG, "apply: no changes (last_request_at=" + lastRequestAt + ")");
            return new ApplyResult(ResultType.NO_CHANGE, false);
        }

        // The version moved but no data came with it, so the flag makes the next
        // shouldForceFullCatalogSync call return true. Processing still continues below.
        if (catalogAdvanced && !hasInlineCatalogPayload) {
            ConfigUtil.getInstance(context).setRequiresFullCatalogSync(true);
            Log.i(TAG, "apply: catalog_version advanced without payload; will full-sync");
        }

        // The remote version is stored whenever it is present, even when it is not higher than the
        // local one.
        if (remoteCatalogVersion != null) {
            ConfigUtil.getInstance(context).setCatalogVersion(remoteCatalogVersion);
        }

        String syncMode = details.getSyncMode();
        // The full sync is stamped as completed and categories are reconciled right after the
        // rebuild, which also resets the poll counter.
        if ("full".equals(syncMode) || "legacy".equals(syncMode)) {
            applyFull(context, details.getAvailableChannels());
            markFullCatalogSyncCompleted(context);
            reconcileCategoriesFromChannels(context);
            Log.i(TAG, "apply: full sync, bouquets=" + countBouquets(details));
            return new ApplyResult(ResultType.APPLIED_FULL, true);
        }

        // Delta mode is applied here only when has_changes is explicitly true; otherwise the
        // response falls through to the payload check below.
        if ("delta".equals(syncMode) && details.isHasChanges() != null
                && details.isHasChanges()) {
            applyDelta(context, details);
            Log.i(TAG, "apply: delta sync, bouquets=" + countBouquets(details)
                    + " deleted=" + countDeleted(details));
            return new ApplyResult(ResultType.APPLIED_DELTA, true);
        }

        // The fallback applies any non-empty bouquet list or deletion list whatever sync_mode says.
        if (hasInlineCatalogPayload) {
            applyDelta(context, details);
            Log.i(TAG, "apply: delta (fallback), bouquets=" + countBouquets(details));
            return new ApplyResult(ResultType.APPLIED_DELTA, true);
        }

        Log.i(TAG, "apply: nothing to apply, sync_mode=" + syncMode);
        return new ApplyResult(ResultType.NO_CHANGE, false);
    }

    /**
     * A null or empty bouquet list leaves the database untouched. Otherwise every channel is
     * deleted before the categories are rewritten. Deleted bouquets are skipped without using an
     * order slot, so orders stay contiguous: bouquets A, deleted B and C get 0 and 1. Channels
     * take their list position as their order. The favourites category is re-ensured at the end
     * because the category table was refreshed.
     */
    private static void applyFull(@NonNull Context context, @Nullable List<AvailableChannel> bouquets) {
        if (bouquets == null || bouquets.isEmpty()) {
            return;
        }
        ChannelHelper channelHelper = new ChannelHelper(context);
        CategoryChannelHelper categoryHelper = new CategoryChannelHelper(context);

        channelHelper.deleteAllChannels();
        categoryHelper.refresh();

        int order = 0;
        for (AvailableChannel bouquet : bouquets) {
            if (bouquet.getIsCategoryDeleted() == 1) {
                continue;
            }
            Category category = bouquetToCategory(bouquet, order++);
            categoryHelper.insert(category);

            List<Channel> channels = normalizeChannels(bouquet, true);
            if (!channels.isEmpty()) {
                channelHelper.insert(channels);
            }
        }
        ensureFavouritesCategory(context, categoryHelper);
    }

    /**
     * Explicit deletions are applied before any bouquet is processed. Entries without a stream id
     * are skipped.
     */
    private static void applyDelta(@NonNull Context context, @NonNull ChannelDetails details) {
        long startMs = System.currentTimeMillis();
        ChannelHelper channelHelper = new ChannelHelper(context);
        CategoryChannelHelper categoryHelper = new CategoryChannelHelper(context);
        FavChannelHelper favChannelHelper = new FavChannelHelper(context);

        if (details.getDeletedChannels() != null) {
            for (DeletedChannelEntry deleted : details.getDeletedChannels()) {
                if (deleted == null || TextUtils.isEmpty(deleted.getStreamId())) {
                    continue;
                }
                removeChannelEverywhere(channelHelper, favChannelHelper,
                        deleted.getStreamId(), deleted.getCategoryId());
            }
        }

        List<AvailableChannel> bouquets = details.getAvailableChannels();
        // With no bouquet list, the deletions above are the whole delta, and category
        // reconciliation is not run.
        if (bouquets == null) {
            return;
        }

        // The live count is read before any upsert, so coverage is judged against the database as
        // it was before this delta.
        int liveCategoryCount = categoryHelper.getLiveCategoryCount();
        boolean replaceAllBouquetsFromPayload = shouldReplaceAllBouquetsFromPayload(
                details, bouquets, liveCategoryCount);

        List<Channel> deltaChannels = new ArrayList<>();
        boolean requestedFullResync = false;
        int bouquetOrderIndex = 0;

        for (AvailableChannel bouquet : bouquets) {
            // A bouquet flagged as deleted removes its category row and every channel stored under
            // that category id.
            if (bouquet.getIsCategoryDeleted() == 1) {
                categoryHelper.deleteCategory(bouquet.getCategoryId());
                channelHelper.deleteChannelFromDB(bouquet.getCategoryId());
                continue;
            }

            // The order stays -1 unless the payload replaces all bouquets. With -1,
            // bouquetToCategory leaves bouquet_order unset and the preserve-order upsert keeps the
            // stored position.
            int bouquetOrder = -1;
            if (replaceAllBouquetsFromPayload) {
                bouquetOrder = bouquetOrderIndex++;
            }

            Category category = bouquetToCategory(bouquet, bouquetOrder);
            if (replaceAllBouquetsFromPayload) {
                categoryHelper.upsertCategory(category);
            } else {
                categoryHelper.upsertCategoryPreserveOrder(category);
            }

            List<Channel> channelsInBouquet = normalizeChannels(bouquet, false);
            // This check compares against the channel count stored before this delta's channels
            // are written, because those upserts happen after the loop.
            if (needsFullSyncForBouquetOrder(channelHelper, bouquet, channelsInBouquet)) {
                requestedFullResync = true;
            }
            for (Channel channel : channelsInBouquet) {
                // Channels marked deleted by the sync are removed individually and never upserted.
                // The rest are collected and written in one upsertChannelsInTransaction call after
                // the loop.
                if (channel.getSyncMarkedDeleted() == 1) {
                    removeChannelEverywhere(channelHelper, favChannelHelper,
                            channel.getStreamId(), channel.getParentId());
                } else {
                    deltaChannels.add(channel);
                }
            }
        }

        if (!deltaChannels.isEmpty()) {
            channelHelper.upsertChannelsInTransaction(deltaChannels);
        }

        if (requestedFullResync) {
            ConfigUtil.getInstance(context).setRequiresFullCatalogSync(true);
            Log.i(TAG, "applyDelta: partial bouquet payload without panel order; scheduling full sync");
        }

        // Pruning only happens when the payload is known to cover every live category. A partial
        // delta must not delete categories it simply did not mention.
        if (replaceAllBouquetsFromPayload) {
            removeCategoriesNotInPayload(categoryHelper, channelHelper, bouquets);
        }

        reconcileCategoriesFromChannels(context);

        long elapsedMs = System.currentTimeMillis() - startMs;
        Log.i(TAG, "applyDelta done in " + elapsedMs + "ms, bouquets=" + bouquets.size()
                + " channels=" + deltaChannels.size()
                + " replaceAllBouquets=" + replaceAllBouquetsFromPayload
                + " liveInDb=" + liveCategoryCount);
    }

    private static int countBouquets(@NonNull ChannelDetails details) {
        return details.getAvailableChannels() != null ? details.getAvailableChannels().size() : 0;
    }

    private static int countDeleted(@NonNull ChannelDetails details) {
        return details.getDeletedChannels() != null ? details.getDeletedChannels().size() : 0;
    }

    /**
     * Full or legacy payloads always rewrite {@code bouquet_order}. Delta payloads only do so
     * when the DB has no live categories or the payload covers all of them.
     */
    private static boolean shouldReplaceAllBouquetsFromPayload(
            @NonNull ChannelDetails details,
            @NonNull List<AvailableChannel> bouquets,
            int liveCategoriesInDb) {
        // Example: with 10 live categories stored, a payload with 10 or more non-deleted bouquets
        // replaces the order; with 9 it does not. An empty category table always counts as
        // covered.
        String syncMode = details.getSyncMode();
        if ("full".equals(syncMode) || "legacy".equals(syncMode)) {
            return true;
        }
        if (liveCategoriesInDb <= 0) {
            return true;
        }
        int liveBouquetsInPayload = countLiveBouquetsInPayload(bouquets);
        return liveBouquetsInPayload >= liveCategoriesInDb;
    }

    private static int countLiveBouquetsInPayload(@Nullable List<AvailableChannel> bouquets) {
        if (bouquets == null) {
            return 0;
        }
        int count = 0;
        for (AvailableChannel bouquet : bouquets) {
            if (bouquet != null && bouquet.getIsCategoryDeleted() != 1) {
                count++;
            }
        }
        return count;
    }

    private static void removeCategoriesNotInPayload(
            @NonNull CategoryChannelHelper categoryHelper,
            @NonNull ChannelHelper channelHelper,
            @NonNull List<AvailableChannel> bouquets) {
        // Only non-deleted bouquets with a non-empty id count as present. Every stored category
        // outside that set is deleted along with its channels, except rows of type Favourites and
        // the row with id "1234".
        Set<String> payloadCategoryIds = new HashSet<>();
        for (AvailableChannel bouquet : bouquets) {
            if (bouquet == null || bouquet.getIsCategoryDeleted() == 1
                    || TextUtils.isEmpty(bouquet.getCategoryId())) {
                continue;
            }
            payloadCategoryIds.add(bouquet.getCategoryId());
        }
        for (Category category : categoryHelper.getCategoryDataList()) {
            if (category.getCategoryType() != null
                    && "Favourites".equalsIgnoreCase(category.getCategoryType())) {
                continue;
            }
            if ("1234".equals(category.getCategoryId())) {
                continue;
            }
            if (payloadCategoryIds.contains(category.getCategoryId())) {
                continue;
            }
            categoryHelper.deleteCategory(category.getCategoryId());
            channelHelper.deleteChannelFromDB(category.getCategoryId());
        }
    }

    /**
     * Every category built here is typed live with parent 0. A negative order leaves bouquet_order
     * at whatever the new Category defaults to.
     */
    @NonNull
    private static Category bouquetToCategory(@NonNull AvailableChannel bouquet, int bouquetOrder) {
        Category category = new Category();
        category.setCategoryId(bouquet.getCategoryId());
        category.setCategoryName(bouquet.getCategoryName());
        category.setCategoryType("live");
        category.setParentId(0);
        category.setIsModified(bouquet.getIsModified());
        if (bouquetOrder >= 0) {
            category.setBouquetOrder(bouquetOrder);
        }
        return category;
    }

    /**
     * Requests a full resync when a delta carries fewer channels than stored for the bouquet
     * and none of them has an API-provided {@code bouquet_order}.
     */
    private static boolean needsFullSyncForBouquetOrder(
            @NonNull ChannelHelper channelHelper,
            @NonNull AvailableChannel bouquet,
            @NonNull List<Channel> channelsInBouquet) {
        // Example: 20 channels stored for the bouquet and a delta carrying 3, none with an
        // API-provided order, returns true. It returns false when 20 or more are carried, when
        // nothing is stored yet, or when any carried channel has an API order.
        if (channelsInBouquet == null || channelsInBouquet.isEmpty() || bouquet == null) {
            return false;
        }
        int existingInDb = channelHelper.countChannelsForParent(bouquet.getCategoryId());
        if (existingInDb <= 0 || channelsInBouquet.size() >= existingInDb) {
            return false;
        }
        for (Channel channel : channelsInBouquet) {
            if (channel != null && channel.isBouquetOrderFromApi()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mutates the bouquet's own Channel objects and returns that same list, or a new empty list
     * when it is null. With assignSequentialOrder, each channel's order becomes its index,
     * replacing any API order; without it, the order is left as received. A channel's own bouquet
     * id and name take precedence over the enclosing bouquet's. The category id is filled in only
     * when it is empty, and a null or "-" favourite becomes "0".
     */
    @NonNull
    private static List<Channel> normalizeChannels(@NonNull AvailableChannel bouquet, boolean assignSequentialOrder) {
        List<Channel> channels = bouquet.getChannels();
        if (channels == null) {
            return new ArrayList<>();
        }
        String bouquetCategoryId = bouquet.getCategoryId();
        String bouquetCategoryName = bouquet.getCategoryName();

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (assignSequentialOrder || !channel.isBouquetOrderFromApi()) {
                if (assignSequentialOrder) {
                    channel.setBouquetOrder(i);
                }
            }
            if (!TextUtils.isEmpty(channel.getBouquetId())) {
                channel.setParentId(channel.getBouquetId());
            } else {
                channel.setParentId(bouquetCategoryId);
            }
            if (!TextUtils.isEmpty(channel.getBouquetName())) {
                channel.setCategoryName(channel.getBouquetName());
            } else {
                channel.setCategoryName(bouquetCategoryName);
            }
            if (TextUtils.isEmpty(channel.getCategoryId())) {
                channel.setCategoryId(bouquetCategoryId);
            }
            if (channel.getFavorite() == null || channel.getFavorite().equals("-")) {
                channel.setFavorite("0");
            }
        }
        return channels;
    }

    /**
     * The channel row is deleted by stream id and category. The favourites lookup needs a numeric
     * id, so a non-numeric id is logged and only the channel-table delete takes effect.
     */
    private static void removeChannelEverywhere(@NonNull ChannelHelper channelHelper,
            @NonNull FavChannelHelper favChannelHelper,
            @NonNull String streamId,
            @Nullable String categoryId) {
        Channel selector = new Channel();
        selector.setStreamId(streamId);
        selector.setParentId(categoryId);

        channelHelper.deleteChannelByStreamId(streamId, categoryId);
        try {
            if (favChannelHelper.isChannelAlreadyExists(Integer.parseInt(streamId))) {
                favChannelHelper.deleteFavChannel(selector);
            }
        } catch (NumberFormatException ignored) {
            Log.w(TAG, "removeChannelEverywhere: invalid stream id " + streamId);
        }
    }

    /**
     * An existing favourites row is recognised by id "1234" or by the name Favourites ignoring
     * case. If neither is found, that row is inserted with type Favourites and parent 123.
     */
    private static void ensureFavouritesCategory(@NonNull Context context,
            @NonNull CategoryChannelHelper categoryHelper) {
        List<Category> categories = categoryHelper.getCategoryDataList();
        boolean hasFavourites = false;
        for (Category category : categories) {
            if ("1234".equals(category.getCategoryId())
                    || "Favourites".equalsIgnoreCase(category.getCategoryName())) {
                hasFavourites = true;
                break;
            }
        }
        if (!hasFavourites) {
            Category favourites = new Category();
            favourites.setCategoryId("1234");
            favourites.setCategoryName("Favourites");
            favourites.setCategoryType("Favourites");
            favourites.setParentId(123);
            categoryHelper.insert(favourites);
        }
    }

    @NonNull
    public static ArrayList<Channel> loadChannelsFromDb(@NonNull Context context) {
        ChannelHelper helper = new ChannelHelper(context);
        return helper.getAvailableChannelDataList(false);
    }

    @NonNull
    public static ArrayList<Category> loadCategoriesFromDb(@NonNull Context context) {
        CategoryChannelHelper helper = new CategoryChannelHelper(context);
        return helper.getCategoryDataList();
    }

    /**
     * True when a full resync is required or overdue.
     */
    public static boolean shouldForceFullCatalogSync(@NonNull Context context) {
        // The checks run in a fixed order: the explicit flag, then first run, then the 4-hour age
        // of 14,400,000 ms, then the poll counter. On first run, an existing last-updated time
        // means data already came from the server, so now is stamped as the last full sync and
        // false is returned. The counter only advances on the last branch. After a reset, calls 1
        // to 11 return false and the 12th returns true, unless the age check fires first.
        if (ConfigUtil.getInstance(context).requiresFullCatalogSync()) {
            return true;
        }
        long lastFullSyncMs = ConfigUtil.getInstance(context).getLastFullCatalogSyncMs();
        if (lastFullSyncMs == 0L) {
            if (!TextUtils.isEmpty(ConfigUtil.getInstance(context).getLastChannelUpdatedAt())) {
                markFullCatalogSyncCompleted(context);
                return false;
            }
            return true;
        }
        if (System.currentTimeMillis() - lastFullSyncMs > FULL_CATALOG_SYNC_INTERVAL_MS) {
            return true;
        }
        backgroundSyncPollCount++;
        return backgroundSyncPollCount % FULL_SYNC_EVERY_N_BACKGROUND_POLLS == 0;
    }

    /**
     * Called from apply's full path and from the first-run branch of shouldForceFullCatalogSync.
     * Resetting the counter restarts the 12-poll cycle.
     */
    public static void markFullCatalogSyncCompleted(@NonNull Context context) {
        ConfigUtil config = ConfigUtil.getInstance(context);
        config.setLastFullCatalogSyncMs(System.currentTimeMillis());
        config.setRequiresFullCatalogSync(false);
        backgroundSyncPollCount = 0;
    }

    /**
     * Ensures every bouquet referenced by cached channels has a row in {@link Category}
     * (adds type {@code live} if missing). Does not delete categories.
     *
     * @return number of categories inserted
     */
    public static int reconcileCategoriesFromChannels(@NonNull Context context) {
        // Channels with an empty parent id or category name are ignored. For each parent id the
        // map keeps first-seen insertion order, but the last name seen wins. Existing ids of any
        // category type count as known. Missing ones are appended after the current live count:
        // with 5 live categories, two missing bouquets get orders 5 and 6.
        ChannelHelper channelHelper = new ChannelHelper(context);
        CategoryChannelHelper categoryHelper = new CategoryChannelHelper(context);

        ArrayList<Channel> channels = channelHelper.getAvailableChannelDataList(false);
        if (channels == null || channels.isEmpty()) {
            return 0;
        }

        Map<String, String> bouquetsInChannels = new LinkedHashMap<>();
        for (Channel channel : channels) {
            if (channel == null || TextUtils.isEmpty(channel.getParentId())) {
                continue;
            }
            String categoryName = channel.getCategoryName();
            if (TextUtils.isEmpty(categoryName)) {
                continue;
            }
            bouquetsInChannels.put(channel.getParentId(), categoryName);
        }

        Set<String> knownCategoryIds = new HashSet<>();
        for (Category category : categoryHelper.getCategoryDataList()) {
            if (category.getCategoryId() != null) {
                knownCategoryIds.add(category.getCategoryId());
            }
        }

        int liveCategoryCount = categoryHelper.getLiveCategoryCount();
        int added = 0;
        for (Map.Entry<String, String> entry : bouquetsInChannels.entrySet()) {
            if (knownCategoryIds.contains(entry.getKey())) {
                continue;
            }
            Category category = new Category();
            category.setCategoryId(entry.getKey());
            category.setCategoryName(entry.getValue());
            category.setCategoryType("live");
            category.setParentId(0);
            category.setBouquetOrder(liveCategoryCount++);
            categoryHelper.upsertCategory(category);
            knownCategoryIds.add(entry.getKey());
            added++;
        }

        if (added > 0) {
            Log.i(TAG, "reconcileCategoriesFromChannels: added " + added + " missing bouquets");
        }
        return added;
    }

}
