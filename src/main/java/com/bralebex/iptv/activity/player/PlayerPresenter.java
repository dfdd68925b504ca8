/*
 * Runs the player screen's channel state and background work. It keeps the full catalog in
 * allChannels and the selected category's channels in mChannels, with mCurChannelIndex pointing
 * into mChannels. Moving between channels wraps the index, skips the "Add To Fav" entry (stream id
 * "0") and saves the position through ConfigUtil. A map of channels by parent id and a
 * one-category cache make getChannels fast, so every change to the catalog rebuilds the map and
 * clears the cache. Rx work for login, server messages, reconnect timers and catalog sync all
 * shares one CompositeSubscription, which is created again when needed after unsubscribe.
 */
package com.bralebex.iptv.activity.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.login.LoginPresenter;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.bean.UserInfo;
import com.bralebex.iptv.data.source.UserRepository;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.ChannelSortUtil;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.PlatformUtil;
import com.bralebex.iptv.util.Utility;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PlayerPresenter implements PlayerContract.Presenter {
    private static final String TAG = "PlayerPresenter";

    private PlayerContract.View mPlayerView;

    /**
     * Index into mChannels, not allChannels. Several readers clamp it back to 0 when it falls
     * outside the list, so it may briefly hold a stale value.
     */
    public int mCurChannelIndex = 0;
    private boolean mIsLogining = false;
    /**
     * openChannel sets this to true and reconnect sets it to false. A 2-second reconnect timer
     * that fires after a newer openChannel sees true and does nothing.
     */
    private boolean mCancelReconnect = true;
    /**
     * Counts timed reopenings of the same channel. openChannel(int) resets it only when the index
     * changes, and reconnect resets it after moving to the next channel.
     */
    private int mReconnectTimes = 0;
    private static final int MAX_RECONNECT_TIMES = 6;
    /** Reconnect attempts on the same channel after all playback URLs failed, before moving on. */
    private static final int MAX_STREAM_RETRY_ATTEMPTS = 6;
    /**
     * Counts same-channel retries after every playback URL has failed, and is reset whenever a
     * channel is opened.
     */
    private int mStreamPlaybackRetryCount;

    private List<Category> categoryArrayList;
    /**
     * At first this is the same list object as allChannels. The constructor then narrows it to the
     * remembered category, and applyCatalogSnapshot replaces it.
     */
    public ArrayList<Channel> mChannels;
    public ArrayList<Channel> allChannels;
    /**
     * A single cache entry for getChannels: the id of the last non-favourites category and the
     * list built for it. Both are set together or cleared together.
     */
    private String lastGetChannelsCategoryId = null;
    private ArrayList<Channel> cachedChannelsForCategory = null;

    /**
     * After unsubscribe this is null until ensureSubscription makes a new one.
     */
    private CompositeSubscription mSubscription = new CompositeSubscription();

    /**
     * The order matters. The parent-id map must exist before getChannels looks a category up in
     * it. getLastPlayedChannelIndex runs while mChannels still holds the full list passed in, so
     * it checks the stored index against that count. categoryArrayList must not be empty, because
     * get is called on the found index, which falls back to 0.
     */
    public PlayerPresenter(PlayerContract.View playerView, ArrayList<Channel> channels, List<Category> categoryArrayList) {
        mPlayerView = playerView;
        mChannels = channels;
        allChannels = channels;
        this.categoryArrayList = categoryArrayList;
        rebuildChannelsByParentIndex();
        mCurChannelIndex = getLastPlayedChannelIndex();
        mChannels = getChannels(categoryArrayList.get(getLastPackageIndex()));
    }

    @Override
    public void subscribe() {
        ensureSubscription();
    }

    @Override
    public void unsubscribe() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        // A login or sync cut off here never reaches onCompleted or onError, which clear these.
        mIsLogining = false;
        mSyncInProgress = false;
    }

    /**
     * A CompositeSubscription that has been unsubscribed immediately unsubscribes anything added
     * to it later, so a fresh one replaces it. Without this, work started after unsubscribe()
     * would be dropped at once.
     */
    private CompositeSubscription ensureSubscription() {
        if (mSubscription == null || mSubscription.isUnsubscribed()) {
            mSubscription = new CompositeSubscription();
        }
        return mSubscription;
    }

    @Override
    public void openChannel() {

        // Opening a channel stops any pending reconnect timer and resets the stream retry count
        // before the view plays the stream. Nothing happens when the list is empty.
        if(mChannels != null && !mChannels.isEmpty()) {
            if (mCurChannelIndex < 0 || mCurChannelIndex >= mChannels.size()) {
                mCurChannelIndex = 0;
            }
            mCancelReconnect = true;
            mStreamPlaybackRetryCount = 0;
            saveLastPlayedChannel();
            mPlayerView.openChannel(mChannels.get(mCurChannelIndex));
        }
    }

    /** Replaces the moved source channel in the unfiltered catalog with its destination copy. */
    public void updateSourceChannelsAfterMoving(Channel source, Channel destination) {
        // Cleared even when the source is not found, so the next getChannels call rebuilds its
        // list.
        invalidateGetChannelsCache();
        if (allChannels != null && allChannels.contains(source)) {
            // contains() matches by equals, but the position is looked up by stream id, ignoring
            // case.
            int sourceIndex = getAllChannelPosition(source);
            allChannels.set(sourceIndex, destination);
            rebuildChannelsByParentIndex();
        }
    }

    /** Replaces the given source channel in the unfiltered catalog with the destination channel. */
    public void updateTargetChannelsAfterMoving(Channel destination, Channel sourceChannel) {
        // Same steps as updateSourceChannelsAfterMoving, with the arguments in the other order.
        invalidateGetChannelsCache();
        if (allChannels != null && allChannels.contains(sourceChannel)) {
            int sourceIndex = getAllChannelPosition(sourceChannel);
            allChannels.set(sourceIndex, destination);
            rebuildChannelsByParentIndex();
        }
    }

    /**
     * Linear scan that returns the first catalog position whose stream id matches, ignoring case.
     * It returns -1 for a null channel, a null catalog or no match.
     */
    public int getAllChannelPosition(Channel channel) {
        if (channel != null && allChannels != null) {
            String streamId = channel.getStreamId();

            for (int i = 0; i < allChannels.size(); i++) {
                Channel catalogChannel = allChannels.get(i);
                if (catalogChannel.getStreamId().equalsIgnoreCase(streamId)) {
                    return i;
                }
            }
        }
        return -1;
    }


    @Override
    public void openChannel(int channelIndex) {
        if (getChannelCount() <= 0) {
            return;
        }

        // Calls that reopen the same index keep the reconnect count, so the reconnect limit still
        // applies. Moving to another channel starts the count again.
        if (mCurChannelIndex != channelIndex) {
            mReconnectTimes = 0;
        }
        mCurChannelIndex = channelIndex;
        if (mCurChannelIndex < 0 || mCurChannelIndex >= getChannelCount()) {
            mCurChannelIndex = 0;
        }

        openChannel();
    }

    @Override
    public void openNextChannel() {
        // Example with 5 channels where index 1 holds stream id "0": moving from 0 gives 1, and
        // the extra step gives 2.
        if (getChannelCount() > 0) {
            // Wraps past the end, for example index 4 of 5 channels becomes 0. Stream id "0" marks
            // the "Add To Fav" entry in the favourites list, and landing on it steps one further.
            mCurChannelIndex = ++mCurChannelIndex % getChannelCount();
            Channel channel = getChannel();
            if(channel != null) {
                if (channel.getStreamId().equalsIgnoreCase("0")) {
                    mCurChannelIndex = (mCurChannelIndex + 1) % getChannelCount();
                    openChannel(mCurChannelIndex);
                } else {
                    openChannel(mCurChannelIndex);
                }
            }
        }
    }

    @Override
    public void timeShiftChannel(int timeShift){
        mCurChannelIndex = getLastPlayedChannelIndex();
        // The index is reloaded from the stored last-played value, and the stream id is passed to
        // the view as an int.
        mPlayerView.timeShiftChannel(timeShift, Integer.parseInt(mChannels.get(mCurChannelIndex).getStreamId()));
    }

    @Override
    public void openPreviousChannel() {
        // Example with 5 channels: index 0 steps back to 4.
        if (getChannelCount() > 0) {
            mCurChannelIndex--;
            mCurChannelIndex = mCurChannelIndex < 0 ? getChannelCount() - 1 : mCurChannelIndex;
            Channel channel = getChannel();
            if(channel != null) {
                // Steps back one more to skip the "Add To Fav" entry. If that leaves -1, the entry
                // was first and the last index is passed.
                if (channel.getStreamId().equalsIgnoreCase("0")) {
                    mCurChannelIndex--;
                    openChannel(mCurChannelIndex < 0 ? getChannelCount() - 1 : mCurChannelIndex);
                } else {
                    openChannel(mCurChannelIndex < 0 ? getChannelCount() - 1 : mCurChannelIndex);
                }
            }
        }
    }

    @Override
    public List<Channel> getChannels() {
        return mChannels;
    }

    @Override
    public Channel getChannel() {
        // Clamping here changes mCurChannelIndex as a side effect, so a bad index becomes 0 for
        // later callers too.
        if(mChannels != null && !mChannels.isEmpty()) {
            if (mCurChannelIndex < 0 || mCurChannelIndex >= getChannelCount()) {
                mCurChannelIndex = 0;
            }
            try {
                return mChannels.get(mCurChannelIndex);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void saveLastPlayedChannel() {
        // The same index is written under two ConfigUtil keys: the last-played index and the
        // channel position.
        ConfigUtil configUtil = ConfigUtil.getInstance(mPlayerView.getContext());
        configUtil.setLastPlayedChannelIndex(mCurChannelIndex);
        configUtil.setChannelPosition(mCurChannelIndex);
    }

    public void invalidateChannelCache() {
        invalidateGetChannelsCache();
    }

    private void invalidateGetChannelsCache() {
        lastGetChannelsCategoryId = null;
        cachedChannelsForCategory = null;
    }

    @Override
    public ArrayList<Channel> getChannels(Category category) {
        // Favourites are never served from the cache, because the favourite list is read from the
        // database on every call.
        if (!category.getCategoryType().equalsIgnoreCase("Favourites")
                && category.getCategoryId().equals(lastGetChannelsCategoryId)
                && cachedChannelsForCategory != null) {
            return cachedChannelsForCategory;
        }

        ArrayList<Channel> channels = new ArrayList<>();
        if (category.getCategoryType().equalsIgnoreCase("Favourites")) {
            // A placeholder entry with stream id "0" is added after the stored favourites. The
            // navigation methods skip it by that id.
            Channel channel = new Channel();
            channel.setName("Add To Fav");
            channel.setStreamId("0");
            channel.setCategoryName("Favourites");
            channel.setCategoryId("1234");
            channel.setParentId("1234");
            channels = new FavChannelHelper(mPlayerView.getContext()).getFavChannelDataList();
            channels.add(channels.size(), channel);
        } else {
            // Copying the indexed bucket means sorting or removing from the returned list leaves
            // the parent-id map untouched. If the map has no bucket for the category, allChannels
            // is scanned by parent id instead.
            ArrayList<Channel> indexed = channelsByParentId != null
                    ? channelsByParentId.get(category.getCategoryId()) : null;
            if (indexed != null) {
                channels.addAll(indexed);
            } else {
                for (Channel channel : allChannels) {
                    if (channel.getParentId().equals(category.getCategoryId())) {
                        channels.add(channel);
                    }
                }
            }
        }
        if (!channels.isEmpty()) {
            Collections.sort(channels, ChannelSortUtil.byBouquetOrder());
        }

        if (!category.getCategoryType().equalsIgnoreCase("Favourites")) {
            lastGetChannelsCategoryId = category.getCategoryId();
            // The cached list is the same object that is returned. If a caller keeps it as
            // mChannels and edits it, for example through deleteChannelFromList, later cached
            // results for this category show the same edit.
            cachedChannelsForCategory = channels;
        }

        return channels;
    }

    @Override
    public ArrayList<Channel> getChannels(List<Channel> channels) {
        // Returns the same list cast to ArrayList, without copying. A List that is not an
        // ArrayList makes the cast throw ClassCastException.
        return (ArrayList<Channel>) channels;
    }

    @Override
    public List<Category> getCategories() {
        return categoryArrayList;
    }

    @Override
    public void deleteChannelFromList(Channel channel) {
        // Removes by equals from the current category list only. allChannels and the parent-id map
        // stay as they are.
        mChannels.remove(channel);
    }

    @Override
    public void deleteChannelFromAllList(Channel channel) {
        // Removes every catalog entry whose stream id matches, ignoring case. The cache is cleared
        // only when something is removed, but the map is rebuilt every time.
        Iterator<Channel> iterator = allChannels.iterator();
        while(iterator.hasNext()) {
            Channel catalogChannel = iterator.next();
            if (catalogChannel.getStreamId().equalsIgnoreCase(channel.getStreamId())) {
                invalidateGetChannelsCache();
                iterator.remove();
            }
        }
        rebuildChannelsByParentIndex();
    }

    @Override
    public int getChannelCount() {
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public int getCurrentChannelIndex() {
        return mCurChannelIndex;
    }

    @Override
    public void login() {
        // Ignores a new login while one is running. The flag is cleared by onCompleted, by onError
        // when the error is not a timeout, by checkInternetAvailability after a timeout, or by
        // unsubscribe.
        if (mIsLogining) {
            return;
        }
        mIsLogining = true;
        Subscription subscription = UserRepository.getInstance()
                .login(mPlayerView.getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        mIsLogining = false;
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "login onError. " + Arrays.toString(t.getStackTrace()));
                        // On a socket timeout, the connection check decides between a
                        // service-timeout message and a network error, and it clears mIsLogining
                        // when it finishes.
                        if (t instanceof SocketTimeoutException) {
                            checkInternetAvailability();
                        } else {
                            mPlayerView.showNetworkError();
                            mIsLogining = false;
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        // An inactive account shows the inactive screen. An active one schedules a
                        // reconnect that reopens the current channel after 2 seconds.
                        if (!user.active) {
                            mPlayerView.showInactive(user.name);
                        } else {
                            reconnect();
                        }
                    }
                });
        ensureSubscription().add(subscription);
    }

    @Override
    public void setFavToList(Channel oldChannel, Channel newChannel) {
        try {
            invalidateGetChannelsCache();
            // If oldChannel is not found by equals(), the catalog is left as it is.
            int pos = allChannels.indexOf(oldChannel);
            // A position of -1 means no match, and nothing is replaced.
            if (pos >= 0) allChannels.set(pos, newChannel);
            rebuildChannelsByParentIndex();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void messageContinuousAPI() {
        // Every emitted message goes through checkMessageFromServer. Errors are ignored and
        // nothing is retried here.
        Subscription subscription = UserRepository.getInstance()
                .messageAPI(mPlayerView.getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MessagePOJO>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onNext(MessagePOJO messagePOJO) {
                        if(messagePOJO != null && messagePOJO.getUserInfo() != null) {
                            checkMessageFromServer(messagePOJO.getUserInfo(), mPlayerView.getContext());
                        }
                    }
                });
        ensureSubscription().add(subscription);
    }

    private void checkMessageFromServer(UserInfo userInfo, Context context) {

        // A null server message counts as an empty string, so an empty stored message and an empty
        // server message match and nothing happens.
        String serverMessage = userInfo.getMessage() != null ? userInfo.getMessage().trim() : "";
        String lastMessage = ConfigUtil.getInstance(context).getLastMessage();
        lastMessage = lastMessage != null ? lastMessage : "";
        // Messages are compared ignoring case, so a change only in letter case is not shown again.
        // The new text is saved before the display check, so even a message that cannot be shown
        // is recorded as seen.
        if (!lastMessage.equalsIgnoreCase(serverMessage)) {
            ConfigUtil.getInstance(context).setMessage(serverMessage);
            if(Utility.hasDisplayableMotd(serverMessage)) {
                showMessageDialog(context, serverMessage);
            }

        }
    }

    private void showMessageDialog(Context context, String serviceproviderMessage) {

        if (!Utility.hasDisplayableMotd(serviceproviderMessage)) {
            return;
        }

        String message = serviceproviderMessage.trim();
        String usernamePlatform = PlatformUtil.getUserAccount(context);

        // Messages containing '#' are addressed to the account named after it; show only the part
        // before it
        boolean forThisAccount = message.substring(message.indexOf('#') + 1).trim().equals(usernamePlatform);
        if (message.contains("#") && forThisAccount) {
            String[] parts = message.split("#");
            message = parts[0].trim();
        }else if (message.contains("#") && !forThisAccount) {
            return;
        }

        if (!Utility.hasDisplayableMotd(message)) {
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.app_dialog);

        dialog.setCanceledOnTouchOutside(false);
        TextView titleTextView = dialog.findViewById(R.id.title_text);
        TextView contentTextView = dialog.findViewById(R.id.content_text);
        Button positiveButton = dialog.findViewById(R.id.button1);
        Button cancelButton = dialog.findViewById(R.id.button2);
        // The second button acts as the only visible OK button and gets focus. The first button is
        // hidden, so one key press dismisses the dialog.
        cancelButton.setText(R.string.ok_txt);
        titleTextView.setText(context.getString(R.string.message_service_provider_txt));
        contentTextView.setText(message);
        positiveButton.setVisibility(View.GONE);

        titleTextView.setTypeface(LoginPresenter.typefaceBook);
        contentTextView.setTypeface(LoginPresenter.typefaceBook);
        cancelButton.setTypeface(LoginPresenter.typefaceBook);
        cancelButton.requestFocus();

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();

    }


    /**
     * Waits 2 seconds on the main thread. A channel opened in the meantime sets mCancelReconnect
     * and turns the timer into a no-op.
     */
    private void reconnect() {
        mCancelReconnect = false;
        Subscription subscription = Observable.timer(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (mCancelReconnect) {
                        return;
                    }

                    // Example: after six reopenings mReconnectTimes is 6, so the next timer resets
                    // it and moves to the next channel.
                    if (mReconnectTimes < MAX_RECONNECT_TIMES) {
                        // This reset, together with the one in openChannel, clears the stream
                        // retry count on every timed reopening. In this path the number of
                        // attempts on one channel is therefore bounded by mReconnectTimes.
                        mStreamPlaybackRetryCount = 0;
                        openChannel();
                        mReconnectTimes++;
                    } else {
                        mReconnectTimes = 0;
                        openNextChannel();
                    }
                });
        ensureSubscription().add(subscription);
    }

    /**
     * Called by the player when the current stream URL fails.
     * Tries another playback URL before retrying or shifting channel.
     */
    @Override
    public void onStreamPlaybackError() {
        // Only a PlayerActivity view can try its next playback URL. Any other view goes straight
        // to the all-URLs-failed handling.
        if (mPlayerView instanceof PlayerActivity
                && ((PlayerActivity) mPlayerView).tryAdvancePlaybackUrl()) {
            return;
        }
        onAllPlaybackUrlsFailed();
    }

    /** All playback URL candidates failed for the current channel — retry same channel, then shift. */
    public void onAllPlaybackUrlsFailed() {
        // Under the limit, the count is raised and a timed reconnect is scheduled. At the limit,
        // the count is reset and the next channel is opened at once.
        if (mStreamPlaybackRetryCount < MAX_STREAM_RETRY_ATTEMPTS) {
            mStreamPlaybackRetryCount++;
            reconnect();
        } else {
            mStreamPlaybackRetryCount = 0;
            openNextChannel();
        }
    }

    /**
     * Replaces the catalog with the synced channels and categories and rebuilds the lookup index.
     */
    public void updateCatalogFromSync(ArrayList<Channel> channels, List<Category> categories) {
        // mChannels and the current index are left as they are. Only the catalog, categories, map
        // and cache change.
        this.allChannels = channels;
        this.categoryArrayList = categories;
        rebuildChannelsByParentIndex();
        invalidateGetChannelsCache();
    }

    private Map<String, ArrayList<Channel>> channelsByParentId;

    /**
     * Groups catalog channels by parent id, skipping null channels and null parent ids, then sorts
     * each group in bouquet order. The groups hold the same Channel objects as allChannels.
     */
    private void rebuildChannelsByParentIndex() {
        channelsByParentId = new HashMap<>();
        if (allChannels == null) {
            return;
        }
        for (Channel channel : allChannels) {
            if (channel == null || channel.getParentId() == null) {
                continue;
            }
            ArrayList<Channel> bucket = channelsByParentId.get(channel.getParentId());
            if (bucket == null) {
                bucket = new ArrayList<>();
                channelsByParentId.put(channel.getParentId(), bucket);
            }
            bucket.add(channel);
        }
        for (ArrayList<Channel> bucket : channelsByParentId.values()) {
            if (!bucket.isEmpty()) {
                Collections.sort(bucket, ChannelSortUtil.byBouquetOrder());
            }
        }
    }

    private static final String SYNC_TAG = "LOOKChannelSync";

    private boolean mSyncInProgress;

    /** Pulls the updated catalog from the backend and applies it to the player state. */
    @Override
    public void syncCatalogFromServer() {
        // Only one sync runs at a time. The flag is cleared in onCompleted, in onError or by
        // unsubscribe.
        if (mSyncInProgress) {
            return;
        }
        mSyncInProgress = true;

        final Context appContext = mPlayerView.getContext();
        String lastUpdatedTime = ConfigUtil.getInstance(appContext).getLastChannelUpdatedAt();
        // A null stored timestamp is sent as an empty string, the same value that the full refetch
        // below sends.
        if (lastUpdatedTime == null) {
            lastUpdatedTime = "";
        }
        // Read on the calling thread before any background work, so the playing channel can be
        // found again in the new catalog.
        final String currentStreamId = getPlayingStreamIdSafe();

        Subscription subscription = UserRepository.getInstance()
                .getChannels(appContext, lastUpdatedTime)
                .flatMap(channelDetails -> Observable.fromCallable(
                        () -> buildCatalogSyncPayload(appContext, channelDetails, currentStreamId)))
                .flatMap(payload -> {
                    // A payload asking for a full refetch leads to a second request with an empty
                    // timestamp. If that result asks for a refetch again, it reaches onNext with
                    // catalogChanged false and is ignored.
                    if (!payload.pendingFullRefetch) {
                        return Observable.just(payload);
                    }
                    Log.i(SYNC_TAG, "immediate full catalog refetch for bouquet order");
                    return UserRepository.getInstance()
                            .getChannels(appContext, "")
                            .flatMap(refetchDetails -> Observable.fromCallable(
                                    () -> buildCatalogSyncPayload(appContext, refetchDetails, currentStreamId)));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CatalogSyncPayload>() {
                    @Override
                    public void onCompleted() {
                        mSyncInProgress = false;
                    }

                    @Override
                    public void onError(Throwable t) {
                        mSyncInProgress = false;
                        Log.e(SYNC_TAG, "syncCatalogFromServer", t);
                    }

                    @Override
                    public void onNext(CatalogSyncPayload payload) {
                        // Skipped payloads log their status when it is not 200. Unchanged payloads
                        // are dropped, so only a changed catalog touches presenter state, on the
                        // main thread.
                        if (payload == null || payload.skipped) {
                            if (payload != null && payload.status != 200) {
                                Log.w(SYNC_TAG, "sync skipped: status=" + payload.status);
                            }
                            return;
                        }
                        if (!payload.catalogChanged) {
                            return;
                        }
                        applyCatalogSnapshot(payload);
                    }
                });
        ensureSubscription().add(subscription);
    }

    /**
     * Returns null when no channel can be read, including when reading it throws.
     */
    private String getPlayingStreamIdSafe() {
        try {
            Channel ch = getChannel();
            return ch != null ? ch.getStreamId() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Static, so it touches no presenter fields while it runs on a background thread. A null
     * response gives a skipped payload with status 0, and a response with any status other than
     * 200 gives a skipped payload with that status.
     */
    private static CatalogSyncPayload buildCatalogSyncPayload(Context context, ChannelDetails channelDetails, String playingStreamId) {
        if (channelDetails == null || channelDetails.getStatus() != 200) {
            return CatalogSyncPayload.skipped(channelDetails != null ? channelDetails.getStatus() : 0);
        }
        int bouquetHints = channelDetails.getAvailableChannels() != null
                ? channelDetails.getAvailableChannels().size() : 0;
        Log.i(SYNC_TAG, "sync response has_changes=" + channelDetails.isHasChanges()
                + " sync_mode=" + channelDetails.getSyncMode()
                + " bouquets=" + bouquetHints
                + " catalog_version=" + channelDetails.getCatalogVersion()
                + " last_updated=" + channelDetails.getLastUpdatedTime());

        // Counting categories before applying lets the log show how many the reconcile step added.
        int categoriesBefore = ChannelSyncHelper.loadCategoriesFromDb(context).size();
        ChannelSyncHelper.ApplyResult result = ChannelSyncHelper.apply(context, channelDetails);
        int categoriesReconciled = ChannelSyncHelper.reconcileCategoriesFromChannels(context);
        Log.i(SYNC_TAG, "sync apply result=" + result.type
                + " catalogChanged=" + result.catalogChanged
                + " categoriesBefore=" + categoriesBefore
                + " categoriesAdded=" + categoriesReconciled);
        // When ConfigUtil asks for a full sync, a refetch payload is returned whether or not this
        // response changed anything. Otherwise a response with no changes gives an unchanged
        // payload, and a changed one gives the database contents.
        if (!result.catalogChanged && categoriesReconciled <= 0) {
            if (ConfigUtil.getInstance(context).requiresFullCatalogSync()) {
                return CatalogSyncPayload.pendingFullRefetch();
            }
            return CatalogSyncPayload.unchanged();
        }
        if (ConfigUtil.getInstance(context).requiresFullCatalogSync()) {
            return CatalogSyncPayload.pendingFullRefetch();
        }
        return new CatalogSyncPayload(result,
                ChannelSyncHelper.loadChannelsFromDb(context),
                ChannelSyncHelper.loadCategoriesFromDb(context),
                playingStreamId);
    }

    /**
     * The map is rebuilt before the cache is cleared and the category's channels are fetched, so
     * getChannels reads the new catalog.
     */
    private void applyCatalogSnapshot(CatalogSyncPayload payload) {
        allChannels = payload.channels;
        categoryArrayList = payload.categories;
        rebuildChannelsByParentIndex();
        invalidateGetChannelsCache();
        int categoryIndex = getLastPackageIndex();
        if (categoryArrayList != null && !categoryArrayList.isEmpty()) {
            if (categoryIndex >= categoryArrayList.size()) {
                categoryIndex = 0;
            }
            mChannels = getChannels(categoryArrayList.get(categoryIndex));
            // If the playing stream is not in the new list, the old index is kept and later
            // clamped by getChannel or openChannel. Without a playing stream id, the index is
            // moved down to the last entry, for example 9 becomes 4 when 5 channels remain.
            if (payload.playingStreamId != null) {
                int restored = indexOfStreamInList(mChannels, payload.playingStreamId);
                if (restored >= 0) {
                    mCurChannelIndex = restored;
                }
            } else if (mCurChannelIndex >= mChannels.size()) {
                mCurChannelIndex = Math.max(0, mChannels.size() - 1);
            }
            // With an empty category list, mChannels stays as it was and the view is not
            // refreshed.
            mPlayerView.refreshChannelCatalog(allChannels, categoryArrayList);
        }
    }

    /**
     * Carries one sync result from the background thread to the main thread. It is a full snapshot
     * with data, or one of three empty markers: skipped with a status, unchanged, or needing a
     * full refetch.
     */
    private static final class CatalogSyncPayload {
        final ChannelSyncHelper.ApplyResult applyResult;
        final ArrayList<Channel> channels;
        final ArrayList<Category> categories;
        final String playingStreamId;
        final boolean catalogChanged;
        final boolean skipped;
        final boolean pendingFullRefetch;
        final int status;

        CatalogSyncPayload(ChannelSyncHelper.ApplyResult applyResult,
                ArrayList<Channel> channels,
                ArrayList<Category> categories,
                String playingStreamId) {
            this.skipped = false;
            this.catalogChanged = true;
            this.pendingFullRefetch = false;
            this.status = 200;
            this.applyResult = applyResult;
            this.channels = channels;
            this.categories = categories;
            this.playingStreamId = playingStreamId;
        }

        private CatalogSyncPayload(boolean skipped, boolean catalogChanged, boolean pendingFullRefetch, int status) {
            this.skipped = skipped;
            this.catalogChanged = catalogChanged;
            this.pendingFullRefetch = pendingFullRefetch;
            this.status = status;
            this.applyResult = null;
            this.channels = null;
            this.categories = null;
            this.playingStreamId = null;
        }

        static CatalogSyncPayload skipped(int status) {
            return new CatalogSyncPayload(true, false, false, status);
        }

        static CatalogSyncPayload unchanged() {
            return new CatalogSyncPayload(false, false, false, 200);
        }

        static CatalogSyncPayload pendingFullRefetch() {
            return new CatalogSyncPayload(false, false, true, 200);
        }
    }

    /**
     * Compares stream ids ignoring case and returns the first match, or -1 when the list or id is
     * null or nothing matches.
     */
    private int indexOfStreamInList(List<Channel> list, String streamId) {
        if (list == null || streamId == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (streamId.equalsIgnoreCase(list.get(i).getStreamId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resolves a channel number to an index in {@link #mChannels}.
     * Prefers matching the channel's own number, then falls back to list position.
     */
    public int resolveChannelIndexForNumber(int channelNumber) {
        if (mChannels == null || mChannels.isEmpty() || channelNumber < 0) {
            return -1;
        }
        // Example: channel number 7 matches a channel whose number is "007", because both become
        // "7". With no such channel it falls back to position 6 if the list has more than 6
        // entries.
        String target = String.valueOf(channelNumber);
        for (int i = 0; i < mChannels.size(); i++) {
            Channel channel = mChannels.get(i);
            if (channel != null && target.equals(normalizeChannelNum(channel.getNum()))) {
                return i;
            }
        }
        int positionIndex = channelNumber - 1;
        if (positionIndex >= 0 && positionIndex < mChannels.size()) {
            return positionIndex;
        }
        return -1;
    }

    /**
     * Removes leading zeros from numeric values, for example "007" becomes "7". A null, blank or
     * "-" value becomes "", which can never equal a target built from a non-negative int. Other
     * text such as "HD1" is only trimmed.
     */
    private static String normalizeChannelNum(String num) {
        if (num == null) {
            return "";
        }
        String trimmed = num.trim();
        if (trimmed.isEmpty() || "-".equals(trimmed)) {
            return "";
        }
        try {
            return String.valueOf(Integer.parseInt(trimmed));
        } catch (NumberFormatException ignored) {
            return trimmed;
        }
    }

    private void checkInternetAvailability() {
        Subscription subscription = UserRepository.getInstance()
                .isInternetAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isAvailable -> {
                    if (isAvailable) {
                        mPlayerView.showServiceTimeout();
                    } else {
                        mPlayerView.showNetworkError();
                    }
                    // Ends the login started in login() whose timeout led here, so a later login
                    // is allowed.
                    mIsLogining = false;
                });

        ensureSubscription().add(subscription);
    }

    void dismissChannelsView() {
        mPlayerView.dismissChannelsView();
    }

    private int getLastPlayedChannelIndex() {
        // A stored index at or above the current channel count becomes 0. Values below the count
        // pass through unchanged, and openChannel clamps them later.
        int playedIndex = ConfigUtil.getInstance(mPlayerView.getContext()).getLastPlayedChannelIndex();
        Log.e(TAG, "getLastPlayedChannelIndex: " + playedIndex);
        if (playedIndex < getChannelCount()) {
            return playedIndex;
        } else {
            return 0;
        }
    }

    public int getLastPackageIndex() {
        String playedPackageName =  ConfigUtil.getInstance(mPlayerView.getContext()).getCurrentPackage();
        Log.e(TAG, "getLastPackageIndex: " + playedPackageName);
        // Matches the stored package name against category names, ignoring case. An empty value,
        // "-" or no match selects the first category.
        if(playedPackageName.length() != 0 && !playedPackageName.equalsIgnoreCase("-")) {
            for(int i = 0; i < categoryArrayList.size(); i++) {
                Category category = categoryArrayList.get(i);
                if(playedPackageName.equalsIgnoreCase(category.getCategoryName())) {
                    return i;
                }
            }
        }
        return 0;
    }
}
