/*
 * Runs the login screen's startup sequence: it checks the server for a newer app version, then
 * validates the account's expiry, then fetches and stores the channel list before handing
 * channels, categories and a message to the view's player screen. Each network call runs on the io
 * scheduler, delivers on the main thread and is registered in mSubscription, so subscribe must run
 * before any of them, and unsubscribe cancels whatever is pending. The update path either
 * downloads automatically, prompts the user, or hands off to a separately installed migrator;
 * declining, deferring or a failed download falls back to validateUser. validateUser chooses
 * between the expired dialog, the expiry-days dialog and getChannelData. getChannelData either
 * starts the player directly, merges legacy category data into the local database, or falls back
 * to login.
 */
package com.bralebex.iptv.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.renew.RenewActivity;
import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.bean.AvailableChannel;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.CategoryUpdate;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.source.AppVersionRepository;
import com.bralebex.iptv.data.source.UserRepository;
import com.bralebex.iptv.data.source.UserSource;
import com.bralebex.iptv.database.CategoryChannelHelper;
import com.bralebex.iptv.database.ChannelHelper;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.ConfigUtil;
import com.bralebex.iptv.util.LookUpdateApkTask;
import com.bralebex.iptv.util.LookUpdateDialog;
import com.bralebex.iptv.util.LookUpdatePrefs;
import com.bralebex.iptv.util.PlatformUtil;
import com.bralebex.iptv.util.RootMigrationHelper;
import com.bralebex.iptv.util.UpdatePathHelper;
import com.bralebex.iptv.util.Utility;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Holds the view, the context and the shared flags of the update flow. The Context must be an
 * Activity, because both expiry dialogs cast it to start RenewActivity.
 */
public class LoginPresenter implements LoginContract.Presenter {

    private static final String TAG = "LoginPresenter";
    /**
     * Static, so each constructor call reloads both faces from assets and replaces the instances
     * that every user of this class sees.
     */
    public static Typeface typefaceBook, typefaceMedium;

    private LoginContract.View mView;
    private Context context;
    /**
     * Bound to the looper of the thread that constructs the presenter. That must be the main
     * thread, because the posted runnable closes a dialog and triggers view calls.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so the runnable and the Continue button dismiss the same dialog. It is
     * replaced each time showExpiryDaysDialog runs.
     */
    private Dialog expiryDaysDialog;
    /**
     * Set in checkUpdate and read by beginLookUpdateIfNeeded and downloadNewApp. An empty value
     * makes the update step skip straight to account validation.
     */
    private String downloadURL;

    /**
     * Auto-continue action posted 5000 ms after the expiry-days dialog appears. It closes that
     * dialog, whose dismiss listener removes this same runnable, and then starts the channel fetch
     * as if Continue had been pressed.
     */
    private Runnable runnable = () -> {
        dismissExpiryDaysDialog();
        getChannelData();
    };

    private UserRepository mUserRepository;
    private AppVersionRepository mAppVersionRepository;
    /**
     * Created in subscribe. Every request method adds its subscription here, so calling them
     * before subscribe would hit a null field.
     */
    private CompositeSubscription mSubscription;
    /**
     * Created lazily by whichever of showDownloadDialog or downloadNewApp runs first, so both work
     * with one instance.
     */
    private LookUpdateDialog updateDialog;

    /**
     * Default route until checkUpdate resolves one for the remote version. A capped migrator
     * relaunch also resets it to this value.
     */
    private UpdatePathHelper.UpdateRoute pendingUpdateRoute = UpdatePathHelper.UpdateRoute.DIRECT_UPDATE;
    /** Remote version awaiting install or skip. */
    private int pendingRemoteVersion;
    /** True after the user taps Update Now or Skip, or cancels the update dialog. */
    private boolean updateFlowStarted;

    /**
     * Callbacks from the download task. Both failure paths show a toast and then call
     * validateUser, so a failed or blocked update still moves on to account validation.
     */
    private final LookUpdateApkTask.Listener updateTaskListener =
            new LookUpdateApkTask.Listener() {
                @Override
                public void onInstallStarted() {
                }

                @Override
                public void onDownloadFailed() {
                    Toast.makeText(
                                    context,
                                    R.string.update_download_failed,
                                    Toast.LENGTH_LONG)
                            .show();
                    validateUser();
                }

                @Override
                public void onInstallBlocked() {
                    Toast.makeText(
                                    context,
                                    R.string.update_signature_mismatch,
                                    Toast.LENGTH_LONG)
                            .show();
                    validateUser();
                }
            };


    /**
     * Package-private constructor. The repositories are shared singletons, and both typefaces are
     * read from the app's assets on every construction.
     */
    LoginPresenter(LoginContract.View view, Context context) {

        mView = view;
        this.context = context;
        mUserRepository = UserRepository.getInstance();
        mAppVersionRepository = AppVersionRepository.getInstance();
        typefaceBook = Typeface.createFromAsset(context.getAssets(), "fonts/" + "circular_std_book.otf");
        typefaceMedium = Typeface.createFromAsset(context.getAssets(), "fonts/" + "circular_std_medium.otf");
    }

    @Override
    public void subscribe() {

        // A fresh composite is built on every subscribe, because an unsubscribed
        // CompositeSubscription cancels anything added to it later. checkUpdate starts the whole
        // startup chain.
        mSubscription = new CompositeSubscription();
        checkUpdate();
    }

    @Override
    public void unsubscribe() {

        // The null check covers unsubscribe arriving before subscribe. Afterwards, any request
        // added to the old composite is cancelled on add until subscribe builds a new one.
        if (null != mSubscription) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void login() {

        // Fetches the user record. Only failure states reach the view: an unauthorized or inactive
        // user is reported, and an active user at or over the connection limit is rejected.
        Subscription subscription = mUserRepository.login(mView.getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An illegal device closes the progress and shows the device message. A
                        // timeout goes to checkInternetAvailability to tell a slow service from a
                        // missing network. Anything else is a generic network error.
                        if (e instanceof UserSource.IllegalDeviceException) {
                            mView.dismissLogin();
                            mView.showIllegalArgs();
                        } else if (e instanceof SocketTimeoutException) {
                            checkInternetAvailability();
                        } else {
                            mView.dismissLogin();
                            mView.showNetworkError();
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        if (user.authorized) {
                            if (user.active) {
                                // Example: activeConn 3 with maxConn 3 is rejected, while
                                // activeConn 2 with maxConn 3 falls through with no view call.
                                if (user.activeConn >= user.maxConn) {
                                    mView.showConnectionReject(user.name);
                                }
                            } else {
                                mView.reportUser(user.name);
                            }
                        } else {
                            mView.reportUser(user.name);
                        }
                    }
                });

        mSubscription.add(subscription);
    }

    @Override
    public void getChannelData() {
        // The sync runs inside flatMap, so it executes on the io thread that delivers the channel
        // details. Only the finished payload crosses to the main thread.
        Subscription subscription = mUserRepository.getChannels(mView.getContext(), "")
                .flatMap(details -> Observable.fromCallable(() -> processLoginChannelSync(details)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoginChannelSyncPayload>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Same error mapping as login, but dismissLogin is not called here before
                        // the error is shown.
                        if (e instanceof UserSource.IllegalDeviceException) {
                            mView.showIllegalArgs();
                        } else if (e instanceof SocketTimeoutException) {
                            checkInternetAvailability();
                        } else {
                            mView.showNetworkError();
                        }
                    }

                    @Override
                    public void onNext(LoginChannelSyncPayload payload) {
                        // A missing or non-200 response yields httpOk false. No branch then runs
                        // and the screen is left as it is.
                        if (payload != null && payload.httpOk) {
                            // Legacy path: the database is still empty after the sync, so the raw
                            // categories are merged here on the main thread. insertDataToDB starts
                            // the player itself, and login then reports authorization and
                            // connection limits.
                            if (payload.needsLegacyInsert) {
                                insertDataToDB(payload.legacyCategories);
                                login();
                            } else if (!payload.channelList.isEmpty()) {
                                mView.startPlayerActivity(
                                        payload.channelList,
                                        payload.categoryList,
                                        payload.motdMessage);
                            } else {
                                // Nothing is stored and there is nothing to insert, so login still
                                // runs and reports the user's state.
                                login();
                            }
                        }
                    }
                });

        mSubscription.add(subscription);
    }

    @Override
    public void validateUser() {

        // Shows progress before the request. onNext and the error branches close it again, and a
        // timeout closes it in checkInternetAvailability.
        mView.showLogin();
        Subscription subscription = mUserRepository.accountStatus(mView.getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AccountStatus>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (e instanceof UserSource.IllegalDeviceException) {
                            mView.dismissLogin();
                            mView.showIllegalArgs();
                        } else if (e instanceof SocketTimeoutException) {
                            checkInternetAvailability();
                        } else {
                            Log.e(TAG, "LOGIN onError: ");
                            mView.dismissLogin();
                            mView.showNetworkError();
                        }
                    }

                    @Override
                    public void onNext(AccountStatus accountStatus) {
                        mView.dismissLogin();
                        // Status 200 with a null result does nothing after the progress is
                        // dismissed. 204 and every other status show an invalid-credentials
                        // message.
                        if (accountStatus.mStatus == 200) {
                            if (accountStatus.mResult != null) {
                                String CURRENT_DATE = accountStatus.mResult.mCurrentDate;
                                String RUNNING_DATE = accountStatus.mResult.mCreatedAt;
                                String EXPIRED_AT = accountStatus.mResult.mExpireAt;
                                String EXPIRED_DATE = accountStatus.mResult.mExpDate;

                                Log.i(TAG, "CURRENT_DATE: " + CURRENT_DATE);
                                Log.i(TAG, "RUNNING_DATE: " + RUNNING_DATE);
                                Log.i(TAG, "EXPIRED_AT: " + EXPIRED_AT);
                                Log.i(TAG, "EXPIRED_DATE: " + EXPIRED_DATE);

                                // The server's current time is the reference for the remaining
                                // time, so the device clock does not enter the calculation.
                                Date c = Utility.formatDate("yyyy-MM-dd HH:mm:ss", CURRENT_DATE);
                                String eDate = "";
                                Date expDate=null;
                                // A missing expiry leaves eDate empty and expDate null. days and
                                // minute then stay 0 below, which selects the expired dialog.
                                if(EXPIRED_DATE!=null) {

                                    eDate = Utility.epochToDate(Long.parseLong(EXPIRED_DATE));
                                    Log.e(TAG, "onNext: EPOCH " + eDate);
                                    expDate = Utility.formatDate("yyyy-MM-dd HH:mm:ss", eDate);
                                }
                                // RUNNING_DATE is parsed as epoch digits like the expiry and
                                // stored formatted as the run date.
                                String runningDate = Utility.epochToDate(Long.parseLong(RUNNING_DATE));
                                ConfigUtil.getInstance(context).setRunDate(runningDate);
                                Log.e(TAG, "onNext: runningDate " + runningDate);

                                // The renew flag is set only when a non-empty expiry was stored
                                // before and differs, ignoring case, from the new one. A first run
                                // with nothing stored never sets it.
                                if(ConfigUtil.getInstance(context).getExpDate() != null && ConfigUtil.getInstance(context).getExpDate().length() > 0) {
                                    if(!ConfigUtil.getInstance(context).getExpDate().equalsIgnoreCase(eDate)) {
                                        ConfigUtil.getInstance(context).setAccountRenew(true);
                                    }
                                }
                                Log.e(TAG, "onNext: DATES " + ConfigUtil.getInstance(context).getExpDate() + "--" + eDate);

                                // Stored after the comparison above, so the next validation
                                // compares against this run's expiry.
                                ConfigUtil.getInstance(context).setCreatedDate(CURRENT_DATE);
                                ConfigUtil.getInstance(context).setExpDate(eDate);

                                long days = 0;
                                long minute = 0;
                                // Both differences are measured from the server time c to expDate.
                                // Without an expiry they stay 0.
                                if(expDate!=null) {
                                    days = Utility.getDateDifference(expDate, c);
                                    minute = Utility.getDateDifferenceInMin(expDate, c);
                                }
                                Log.i(TAG, "DAYS_LEFT: " + days);
                                Log.i(TAG, "MIN_LEFT: " + minute);

                                long d1 = days;
                                Log.i(TAG, "DAYS_LEFT_1: " + d1);

                                // minute 0 means expired. Otherwise, 10 days or fewer shows the
                                // reminder with one day added, so days 3 displays 4. More than 10
                                // goes straight to the channels; for example, days 12 calls
                                // getChannelData.
                                if(minute==0) {
                                    showExpiredDialog();
                                }

                                else if (d1 <= 10) {
                                    showExpiryDaysDialog(d1 + 1);
                                } else if (d1 > 10) {
                                    getChannelData();
                                } else {
                                    showExpiredDialog();
                                }
                            }
                        } else if (accountStatus.mStatus == 204) {
                            // 204 shows the server's message when it sent one, otherwise the
                            // bundled invalid-credentials text.
                            mView.invalidCredentials(accountStatus.mMessage != null
                                    ? accountStatus.mMessage
                                    : context.getString(R.string.invalid_credentials));
                        } else {
                            mView.invalidCredentials(context.getString(R.string.invalid_credentials));
                        }
                    }
                });
        mSubscription.add(subscription);
    }

    /**
     * Merges server categories and channels into the local database, records each change as a
     * CategoryUpdate, builds a readable summary and starts the player with everything now stored.
     * It is called from getChannelData's onNext, so all this database work runs on the main
     * thread.
     */
    private void insertDataToDB(List<AvailableChannel> categoryChannelList) {
        Log.e(TAG, "categoryChannelList: " + categoryChannelList.size());
        ChannelHelper channelHelper = new ChannelHelper(context);
        CategoryChannelHelper categoryChannelHelper = new CategoryChannelHelper(context);

        // Stream ids of channels that getDeletedChannels returns. Channels in this list are not
        // re-added by the modified-category merge below.
        List<String> deleteStreamIdList = new ArrayList<>();

        List<Category> existCategoryList = categoryChannelHelper.getCategoryDataList();
        List<Channel> existChannelList = channelHelper.getAvailableChannelDataList(true);
        // In each entry, the first argument marks a category and the last is a state. The summary
        // loop counts state 1 as added and 2 as deleted; state 0 entries only mark an id as still
        // present.
        List<CategoryUpdate> categoryUpdateList = new ArrayList<>();
        // Matched categories that the server flags as modified. Only their channels are compared
        // one by one later.
        List<AvailableChannel> newLiveChannelList = new ArrayList<>();

        Log.e(TAG, "insertDataToDB: " + existCategoryList.size());
        // categories already stored: merge the live data into the database
        if (existCategoryList.size() > 0) {

            boolean categoryExists;
            // Each incoming category is matched to a stored one by id, ignoring case.
            for (AvailableChannel activeCurrentCatChannel : categoryChannelList) {

                categoryExists = false;
                for (Category category : existCategoryList) {
                    if (activeCurrentCatChannel.getCategoryId().equalsIgnoreCase(category.getCategoryId())) {
                        // add category to update list
                        categoryUpdateList.add(new CategoryUpdate(true, activeCurrentCatChannel.getCategoryId(), activeCurrentCatChannel.getCategoryName(), "", 0));

                        // A matched category gets a state 0 entry, which keeps it out of the
                        // deletion pass. Its channels are re-examined only when isModified is 1.
                        if (activeCurrentCatChannel.getIsModified() == 1) {
                            newLiveChannelList.add(activeCurrentCatChannel);
                        }
                        categoryExists = true;
                        break;
                    }
                }

                // If Category Not Exist In DB Then Add In DB
                if (!categoryExists) {
                    // An unseen category is inserted whole: all its channels, one added entry per
                    // channel, one added entry for the category, then the category row.
                    Log.e(TAG, "insertDataToDB: ADD NEW CATEGORY");
                    List<Channel> availableChannelList = activeCurrentCatChannel.getChannels();

                    // insert channel list
                    channelHelper.insert(availableChannelList);

                    for (int i = 0; i < availableChannelList.size(); i++) {
                        Channel channel = availableChannelList.get(i);
                        // add channel to channel update list
                        categoryUpdateList.add(new CategoryUpdate(false, channel.getCategoryId(), channel.getName(), "", 1));
                    }
                    categoryUpdateList.add(new CategoryUpdate(true, activeCurrentCatChannel.getCategoryId(), activeCurrentCatChannel.getCategoryName(), "", 1));

                    Category category = new Category();
                    category.setCategoryName(activeCurrentCatChannel.getCategoryName());
                    category.setCategoryId(activeCurrentCatChannel.getCategoryId());
                    category.setIsModified(activeCurrentCatChannel.getIsModified());

                    categoryChannelHelper.insert(category);
                }
            }


                // Delete Category Channel
                boolean exists;
                for (Category category : existCategoryList) {
                        exists = false;
                    // The deletion pass skips id 1234, the id the fresh branch gives the
                    // Favourites category, so that category is never deleted here.
                    if (!category.getCategoryId().equalsIgnoreCase("1234")) {
                            // A stored category survives when any change entry, category or
                            // channel, carries its id. Example: stored A and B with incoming only
                            // A leaves B without an entry, so B and its channels are deleted.
                            for (CategoryUpdate categoryUpdate : categoryUpdateList) {
                                if (categoryUpdate.getId().equalsIgnoreCase(String.valueOf(category.getCategoryId()))) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                //delete old Category
                                categoryChannelHelper.deleteCategory(category.getCategoryId());

                                // Stored channels are matched to the removed category through
                                // their parent id. Each match is deleted and logged as a channel
                                // deletion.
                                for (int i = 0; i < existChannelList.size(); i++) {
                                    if (existChannelList.get(i).getParentId().equalsIgnoreCase(category.getCategoryId())) {
                                        Log.e(TAG, "insertDataToDB Channel Deleted: ");
                                        // delete old channel
                                        channelHelper.deleteChannelFromDB(String.valueOf(existChannelList.get(i).getParentId()));
                                        // add channel delete entry to update list
                                        categoryUpdateList.add(new CategoryUpdate(false, String.valueOf(existChannelList.get(i).getParentId()), existChannelList.get(i).getName(), "", 2));
                                    }
                                }
                                //add category to delete list
                                categoryUpdateList.add(new CategoryUpdate(true, String.valueOf(category.getId()), category.getCategoryName(), "", 2));
                            }
                    }
                }
        }

        else {
            //insert all data in fresh way.

            Log.e(TAG, "insertDataToDB: INITIAL RUN");
            // Nothing is stored yet, so every category and its channels are inserted without
            // change entries, and a first run adds no summary lines.
            for (int i = 0; i < categoryChannelList.size(); i++) {
                List<Channel> availableChannelList = categoryChannelList.get(i).getChannels();
                channelHelper.insert(availableChannelList);

                Category category = new Category();
                category.setCategoryName(categoryChannelList.get(i).getCategoryName());
                category.setCategoryId(categoryChannelList.get(i).getCategoryId());
                category.setIsModified(categoryChannelList.get(i).getIsModified());

                categoryChannelHelper.insert(category);
            }
            // Favourites is inserted last with the fixed id 1234 that the deletion pass skips.
            Category favouriteCategory = new Category ();
            favouriteCategory.setCategoryId("1234");
            favouriteCategory.setCategoryName("Favourites");
            favouriteCategory.setCategoryType("Favourites");
            favouriteCategory.setParentId(123);
            categoryChannelHelper.insert(favouriteCategory);
        }



        // Collects the distinct stream ids from getDeletedChannels("1"). The size check only
        // spares a contains call for the first item.
        List<Channel> deletedChannels = channelHelper.getDeletedChannels("1");

        for (Channel channel : deletedChannels) {
            if (deleteStreamIdList.size() > 0) {
                if (!deleteStreamIdList.contains(channel.getStreamId())) {
                    deleteStreamIdList.add(channel.getStreamId());
                }
            } else {
                deleteStreamIdList.add(channel.getStreamId());
            }
        }

          // insert new  live channel to database
        if (newLiveChannelList.size() > 0) {


            // For each modified category, stored channels are loaded by parent id so new ones can
            // be told apart by stream id.
            for (int i = 0; i < newLiveChannelList.size(); i++) {
                AvailableChannel newLiveCategoryChannel = newLiveChannelList.get(i);

                List<Channel> totalExistCategoryChannelList = channelHelper.getChannelsByParentId(newLiveCategoryChannel.getCategoryId());

                for (Channel c : newLiveCategoryChannel.getChannels()) {
                    // When deleted stream ids exist, channels in that list are skipped. Both
                    // branches then insert only channels whose stream id is not already stored
                    // under this category.
                    if (deleteStreamIdList.size() > 0) {
                        if (!deleteStreamIdList.contains(c.getStreamId())) {
                            // check whether the channel is already stored for this category
                            boolean channelExists = false;
                            for (Channel channelToCheck : totalExistCategoryChannelList) {
                                if (channelToCheck.getStreamId().equals(c.getStreamId())) {
                                    channelExists = true;
                                    break;
                                }
                            }
                            if(!(channelExists)){

                                categoryUpdateList.add(new CategoryUpdate(false, c.getCategoryId(), c.getName(), "", 1));
                                // The new Channel copies the incoming fields but takes parentId
                                // from the category. getChannelsByParentId and the deletion pass
                                // match on that parent id.
                                Channel channel = new Channel();
                                channel.setName(c.getName());
                                channel.setStreamType(c.getStreamType());
                                channel.setTypeName(c.getTypeName());
                                channel.setStreamId(c.getStreamId());
                                channel.setStreamIcon(c.getStreamIcon());
                                channel.setCategoryName(c.getCategoryName());
                                channel.setTvArchiveDuration(c.getTvArchiveDuration());
                                channel.setCategoryId(c.getCategoryId());
                                channel.setLive(c.getLive());
                                channel.setParentId(newLiveCategoryChannel.getCategoryId());
                                channel.setFavorite(c.getFavorite());

                                channelHelper.insert(channel);
                            }
                        } else {
                            Log.e(TAG, "CHANNEL ALREADY EXISTS");
                        }
                    } else {

                        //check for channel is already exist or not.
                        boolean channelExists = false;
                        for (Channel channelToCheck : totalExistCategoryChannelList) {
                            if (channelToCheck.getStreamId().equals(c.getStreamId())) {
                                channelExists = true;
                                break;
                            }
                        }
                        if (!channelExists) {

                            categoryUpdateList.add(new CategoryUpdate(false, c.getCategoryId(), c.getName(), "", 1));
                            Channel channel = new Channel();
                            channel.setName(c.getName());
                            channel.setStreamType(c.getStreamType());
                            channel.setTypeName(c.getTypeName());
                            channel.setStreamId(c.getStreamId());
                            channel.setStreamIcon(c.getStreamIcon());
                            channel.setCategoryName(c.getCategoryName());
                            channel.setTvArchiveDuration(c.getTvArchiveDuration());
                            channel.setCategoryId(c.getCategoryId());
                            channel.setLive(c.getLive());
                            channel.setParentId(newLiveCategoryChannel.getCategoryId());
                            channel.setFavorite(c.getFavorite());

                            channelHelper.insert(channel);
                        }

                    }
                }
            }
        }

        // The progress view closes before the summary is built and the player starts.
        mView.dismissLogin();
        Log.e(TAG, "insertDataToDB categoryUpdateList: " + categoryUpdateList.size());

        String addedChannelNames = "";
        String deletedChannelNames = "";
        String addedCategoryNames = "";
        String deletedCategoryNames = "";

        int addedCategoryCount = 0;
        int deletedCategoryCount = 0;
        int addedChannelCount = 0;
        int deletedChannelCount = 0;

        // Category names are joined with commas on one line, while channel names end with line
        // breaks.
        for (CategoryUpdate categoryUpdate : categoryUpdateList) {
            if (categoryUpdate.getIsCategory()) {
                if (categoryUpdate.getIsDeleted() == 1) {
                    Log.e(TAG, "insertDataToDB Category 1: " + categoryUpdate.getName());
                    addedCategoryCount += 1;
                    // The trim check tells the first name from later ones, so a blank first name
                    // counts as no name yet.
                    if (addedCategoryNames.trim().length() == 0) {
                        addedCategoryNames = categoryUpdate.getName();
                    } else {
                        addedCategoryNames = addedCategoryNames + ", " + categoryUpdate.getName();
                    }

                } else if (categoryUpdate.getIsDeleted() == 2) {
                    Log.e(TAG, "insertDataToDB Category 2: " + categoryUpdate.getName());
                    deletedCategoryCount += 1;
                    if (deletedCategoryNames.trim().length() == 0) {
                        deletedCategoryNames = categoryUpdate.getName();
                    } else {
                        deletedCategoryNames = String.format("%s, %s", deletedCategoryNames, categoryUpdate.getName());
                    }
                }
            } else {
                if (categoryUpdate.getIsDeleted() == 1) {
                    Log.e(TAG, "insertDataToDB Channel 1: " + categoryUpdate.getName());
                    addedChannelCount += 1;
                    if (addedChannelNames.trim().length() == 0) {
                        addedChannelNames = categoryUpdate.getName() + "\n";
                    } else {
                        addedChannelNames = String.format("%s %s \n", addedChannelNames, categoryUpdate.getName());
                    }

                } else if (categoryUpdate.getIsDeleted() == 2) {
                    deletedChannelCount += 1;
                    if (deletedChannelNames.trim().length() == 0) {
                        deletedChannelNames = categoryUpdate.getName() + "\n";
                    } else {
                        deletedChannelNames = String.format("%s, %s \n", deletedChannelNames, categoryUpdate.getName());
                    }
                    Log.e(TAG, "insertDataToDB Channel 2: " + categoryUpdate.getName());
                }
            }
        }
        // Example: categories News and Sports added plus channel X added give "Bouquets:\nAdded: 2
        // (News, Sports)" followed by "\n\nChannels:\nAdded: 1\nX\n". With no changes, the message
        // stays empty.
        String updateMessage = "";
        if (addedCategoryCount != 0 || deletedCategoryCount != 0) {
            updateMessage = updateMessage.concat("Bouquets:\n");
        }
        updateMessage = addedCategoryCount != 0 ? updateMessage.concat("Added: " + addedCategoryCount + " (" + addedCategoryNames + ")") : updateMessage;
        updateMessage = deletedCategoryCount != 0 ? updateMessage.concat("\nDeleted: " + deletedCategoryCount + " (" + deletedCategoryNames + ")") : updateMessage;

        if (addedChannelCount != 0 || deletedChannelCount != 0) {
            updateMessage = updateMessage.concat("\n\nChannels:\n");
        }
        updateMessage = addedChannelCount != 0 ? updateMessage.concat("Added: " + addedChannelCount + "\n" + addedChannelNames) : updateMessage;
        updateMessage = deletedChannelCount != 0 ? updateMessage.concat("\nDeleted: " + deletedChannelCount + " (" + deletedChannelNames + ")") : updateMessage;

        Log.e(TAG, "insertDataToDB MSG: " + updateMessage);
        // A null from normalizeMotd is replaced by an empty string. Channels and categories are
        // re-read from the database so the player gets the merged state.
        String safeUpdateLog = Utility.normalizeMotd(updateMessage);
        mView.startPlayerActivity(
                channelHelper.getAvailableChannelDataList(false),
                categoryChannelHelper.getCategoryDataList(),
                safeUpdateLog != null ? safeUpdateLog : "");
    }

    /**
     * Shows a dialog that an outside touch does not close, offering coupon renewal or exit and no
     * button that continues to the channels.
     */
    private void showExpiredDialog() {



        String macAddress = PlatformUtil.getUserAccount(context);
        Log.e(TAG, "showExpiredDialog: ");

        // The account identifier fills both placeholders of the expired-message resource.
        String message = String.format(Locale.US, context.getResources().getString(R.string.dialog_expired_msg_csc), macAddress,macAddress);
        Dialog expDialog = new Dialog(context);
        expDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        expDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        expDialog.setContentView(R.layout.expiry_dialog);
        expDialog.setCanceledOnTouchOutside(false);

        TextView title = expDialog.findViewById(R.id.title_text);
        TextView content = expDialog.findViewById(R.id.content_text);
        // In this dialog, button1 is renewal and button2 is exit, the reverse of the expiry-days
        // dialog.
        final Button skipButton = expDialog.findViewById(R.id.button1);
        final Button okButton = expDialog.findViewById(R.id.button2);

        okButton.setText(R.string.dialog_exit_button);
        skipButton.setText(context.getString(R.string.enter_renewal_coupon_txt));

        title.setText(context.getString(R.string.dialog_expired_title));
        content.setText(message);

        title.setTypeface(typefaceBook);
        content.setTypeface(typefaceBook);
        skipButton.setTypeface(typefaceBook);
        okButton.setTypeface(typefaceBook);

        skipButton.requestFocus();
        skipButton.setOnClickListener(v -> {
            // The context must be an Activity for this cast; RenewActivity is started with request
            // code 0.
            Intent intent = new Intent(context, RenewActivity.class);
            ((Activity) context).startActivityForResult(intent, 0);
        });

        okButton.setOnClickListener(view -> Utility.exitApp());

        expDialog.show();
    }

    /**
     * Guards against a dialog that was never created or is already closed. Dismissing fires the
     * listener that removes the pending auto-continue.
     */
    private void dismissExpiryDaysDialog() {
        if (expiryDaysDialog != null && expiryDaysDialog.isShowing()) {
            expiryDaysDialog.dismiss();
        }
    }

    /**
     * d1 is the already incremented day count that the user sees.
     */
    private void showExpiryDaysDialog(long d1) {
        String dDays = d1 + "";
        String macAddress = PlatformUtil.getUserAccount(context);

        // The day count fills four placeholders and the account identifier two, in the order the
        // resource expects.
        String message = String.format(Locale.US, context.getString(R.string.dialog_expirydays_msg_csc), dDays, macAddress,dDays, dDays,macAddress,dDays);
        Log.e(TAG, "showExpiryDaysDialog: "+dDays);
        // Each call builds a new dialog and overwrites the field, so only the latest one can be
        // dismissed through it.
        expiryDaysDialog = new Dialog(context, R.style.CustomDialog);
        expiryDaysDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        expiryDaysDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        expiryDaysDialog.setContentView(R.layout.expiry_dialog);
        expiryDaysDialog.setCanceledOnTouchOutside(false);

        TextView title = expiryDaysDialog.findViewById(R.id.title_text);
        TextView content = expiryDaysDialog.findViewById(R.id.content_text);
        final Button okButton = expiryDaysDialog.findViewById(R.id.button1);
        final Button skipButton = expiryDaysDialog.findViewById(R.id.button2);

        okButton.setText(context.getString(R.string.continue_to_channels_txt));
        skipButton.setText(context.getString(R.string.enter_renewal_coupon_txt));


        // Continue dismisses first, which removes the pending runnable, so getChannelData runs
        // once instead of again after five seconds.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissExpiryDaysDialog();
                getChannelData();
            }
        });

        // Renewal leaves the dialog open and the runnable posted, so the channel fetch still fires
        // after five seconds unless the dialog is dismissed first.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RenewActivity.class);
                ((Activity) context).startActivityForResult(intent, 0);
            }
        });

        title.setText(String.format(Locale.US,context.getString(R.string.dialog_expirydays_title), dDays));
        content.setText(message);

        title.setTypeface(typefaceBook);
        content.setTypeface(typefaceBook);
        okButton.setTypeface(typefaceBook);
        skipButton.setTypeface(typefaceBook);
        expiryDaysDialog.show();
        // The dismiss listener removes the runnable whatever closes the dialog, so a back-button
        // close also stops the auto-continue.
        expiryDaysDialog.setOnDismissListener(dialog -> handler.removeCallbacks(runnable));
        // Five-second auto-continue. The listener above must already be set, which is why posting
        // comes after it.
        handler.postDelayed(runnable, 5000);
    }

    /**
     * Called after a SocketTimeoutException. A reachable network means the service timed out;
     * otherwise the missing network is reported.
     */
    private void checkInternetAvailability() {

        Subscription subscription = mUserRepository.isInternetAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(internetAvailable -> {
                    mView.dismissLogin();
                    if (internetAvailable) {
                        mView.showServiceTimeOut();
                    } else {
                        mView.showNetworkError();
                    }
                });
        mSubscription.add(subscription);
    }

    /**
     * Records each version response, then adjusts the remote version for this device and the
     * rollout rules before comparing it with the installed versionCode.
     */
    private void checkUpdate() {

        Log.i(TAG, "checkUpdate CALLED: " + getLocalAppVersion());
        String macAddress = PlatformUtil.getUserAccount(context);
        Subscription subscription = mAppVersionRepository.getAppVersion(macAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AppVersion>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: checkUpdate");
                        // A failed version check shows a network error and does not continue to
                        // validateUser.
                        mView.showNetworkError();
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(AppVersion appVersion) {
                        LookUpdatePrefs.recordVersionCheck(context);

                        int localVersion = getLocalAppVersion();
                        appVersion = UpdatePathHelper.applyReleaseSafeRollout(
                                context,
                                appVersion.forThisDevice(context));
                        Log.e(TAG, "Local version: " + localVersion
                                + ", remote version: " + appVersion.version
                                + (appVersion.pilot != null ? " (pilot)" : " (production)"));

                        // Example: installed 41 with remote 42 starts the update flow. Remote 41
                        // or lower clears the migrator cap and resolved-update prefs, then
                        // validates the account.
                        if (localVersion < appVersion.version) {
                            pendingRemoteVersion = appVersion.version;
                            // A deferral recorded for this version skips the update and continues
                            // with account validation.
                            if (LookUpdatePrefs.shouldDeferUpdate(context, appVersion.version)) {
                                Log.i(TAG, "Update v" + appVersion.version + " deferred – retry next week");
                                validateUser();
                                return;
                            }
                            pendingUpdateRoute = UpdatePathHelper.resolveRoute(context, appVersion);
                            // On the migrator route, the migrator is relaunched when the relaunch
                            // cap is not reached or the app is a system app, and each launch is
                            // counted. Once capped, the flow falls back to a direct update.
                            if (pendingUpdateRoute
                                    == UpdatePathHelper.UpdateRoute.MIGRATOR_INSTALLED_OPEN_APP) {
                                if (!LookUpdatePrefs.shouldCapMigratorRelaunch(context)
                                        || RootMigrationHelper.isSystemApp(context)) {
                                    LookUpdatePrefs.recordMigratorRelaunch(context);
                                    launchMigratorToCompleteUpdate();
                                    return;
                                }
                                Log.w(TAG, "Migrator relaunch capped – offer direct LOOK update");
                                pendingUpdateRoute = UpdatePathHelper.UpdateRoute.DIRECT_UPDATE;
                            }
                            // The URL is resolved for whatever route remains. An empty URL makes
                            // beginLookUpdateIfNeeded skip the update.
                            downloadURL = UpdatePathHelper.resolveDownloadUrl(context, appVersion);
                            // This check only logs a warning; the update still proceeds.
                            if (UpdatePathHelper.expectsLookMainUpgrade(context, appVersion)
                                    && !UpdatePathHelper.isReleaseSigned(context)
                                    && !RootMigrationHelper.hasRoot()) {
                                Log.w(TAG, "Non-standard box – LOOK main OTA may fail (signature/root)");
                            }
                            beginLookUpdateIfNeeded();
                        } else {
                            LookUpdatePrefs.clearMigratorRelaunchCap(context);
                            LookUpdatePrefs.clearResolvedUpdate(context);
                            validateUser();
                        }
                    }
                });
        mSubscription.add(subscription);

    }

    private void beginLookUpdateIfNeeded() {
        // No URL means there is nothing to download, so normal login continues.
        if (TextUtils.isEmpty(downloadURL)) {
            validateUser();
            return;
        }
        // Routes the helper allows to run automatically get a toast, the progress dialog and an
        // immediate download. All other routes get the Update Now or Skip prompt.
        if (UpdatePathHelper.supportsAutomaticUpdate(context, pendingUpdateRoute)) {
            Log.i(TAG, "beginLookUpdateIfNeeded: automatic route=" + pendingUpdateRoute);
            Toast.makeText(context, R.string.look_silent_update_message, Toast.LENGTH_LONG).show();
            showDownloadDialog();
            downloadNewApp();
        } else {
            Log.i(TAG, "beginLookUpdateIfNeeded: manual prompt route=" + pendingUpdateRoute);
            showApkUpdateDialog();
        }
    }

    private void showApkUpdateDialog() {
        // Reset for each new dialog so the dismiss listener can tell a button press or cancel from
        // a plain dismissal.
        updateFlowStarted = false;
        Dialog apkUpdateDialog = new Dialog(context);
        apkUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        apkUpdateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        apkUpdateDialog.setContentView(R.layout.expiry_dialog);
        apkUpdateDialog.setCanceledOnTouchOutside(true);

        TextView title = apkUpdateDialog.findViewById(R.id.title_text);
        TextView content = apkUpdateDialog.findViewById(R.id.content_text);
        final Button okButton = apkUpdateDialog.findViewById(R.id.button1);
        final Button cancelButton = apkUpdateDialog.findViewById(R.id.button2);

        okButton.setText("Update Now");
        cancelButton.setText(R.string.skip_txt);

        // OK: show the download progress and install the update.
        okButton.setOnClickListener(view -> {
            // Set before dismiss so the dismiss listener does not also mark the version as
            // skipped.
            updateFlowStarted = true;
            apkUpdateDialog.dismiss();
            showDownloadDialog();
            downloadNewApp();
        });

        cancelButton.setOnClickListener(v -> {
            // Skip records the pending version as skipped and validates the account. The flag set
            // first keeps the dismiss listener from repeating that.
            updateFlowStarted = true;
            Log.i(TAG, "Update skipped for v" + pendingRemoteVersion);
            if (pendingRemoteVersion > 0) {
                LookUpdatePrefs.markUserSkipped(context, pendingRemoteVersion);
            }
            validateUser();
            apkUpdateDialog.dismiss();
        });

        // Back or an outside touch cancels the dialog, and Android then also dismisses it. The
        // flag set here stops the dismiss listener from handling the same close again.
        apkUpdateDialog.setOnCancelListener(dialog -> {
            updateFlowStarted = true;
            Log.i(TAG, "Update dialog cancelled – treat as skip v" + pendingRemoteVersion);
            if (pendingRemoteVersion > 0) {
                LookUpdatePrefs.markUserSkipped(context, pendingRemoteVersion);
            }
            validateUser();
        });

        apkUpdateDialog.setOnDismissListener(dialog -> {
            // Handles a dismissal that came from neither button nor cancel, treating it as a skip
            // when a version is pending.
            if (!updateFlowStarted && pendingRemoteVersion > 0) {
                LookUpdatePrefs.markUserSkipped(context, pendingRemoteVersion);
                validateUser();
            }
        });

        title.setText(R.string.dialog_update_apk_msg);
        content.setText(R.string.dialog_update_apk_msg_desc);

        title.setTypeface(typefaceBook);
        okButton.setTypeface(typefaceBook);
        cancelButton.setTypeface(typefaceBook);
        apkUpdateDialog.show();
        // Touch-mode focusability lets Update Now take focus right after the dialog shows.
        okButton.setFocusableInTouchMode(true);
        cancelButton.setFocusableInTouchMode(true);
        okButton.requestFocus();
    }

    private void launchMigratorToCompleteUpdate() {
        // Hands the update to the separately installed migrator and exits this app. If the
        // migrator is missing, a toast is shown and normal validation continues.
        if (!UpdatePathHelper.isMigratorInstalled(context)) {
            Toast.makeText(context, "LOOK Update not found", Toast.LENGTH_SHORT).show();
            validateUser();
            return;
        }
        UpdatePathHelper.startMigratorMigrationService(context);
        Toast.makeText(context, "Updating… The box will reboot when ready.", Toast.LENGTH_LONG).show();
        Utility.exitApp();
    }

    private void downloadNewApp() {
        // Passes the dialog from showDownloadDialog to the task together with the URL and pending
        // version. Outcomes come back through updateTaskListener.
        if (updateDialog == null) {
            updateDialog = new LookUpdateDialog();
        }
        LookUpdateApkTask.downloadAndInstall(
                context,
                downloadURL,
                pendingRemoteVersion,
                updateDialog,
                updateTaskListener);
    }

    private void showDownloadDialog() {
        if (updateDialog == null) {
            updateDialog = new LookUpdateDialog();
        }
        updateDialog.show(context, typefaceBook, typefaceMedium);
    }
    /**
     * Dismisses only a showing dialog. The dialog context is cast to ContextWrapper and unwrapped
     * one level; if that base is an Activity, the dialog is dismissed only while the Activity is
     * neither finishing nor destroyed.
     */
    public void dismissProgressDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context dialogContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (dialogContext instanceof Activity) {
                Activity activity = (Activity) dialogContext;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dismissWithExceptionHandling(dialog);
                }
            } else {
                dismissWithExceptionHandling(dialog);
            }
        }
    }

    /**
     * Swallows any exception from dismiss, so a dialog whose window is already gone does not crash
     * the caller.
     */
    public void dismissWithExceptionHandling(AlertDialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception ignored) {
        }

    }


    /**
     * Reads this package's versionCode and returns 0 when the package is not found, so any
     * positive remote version then counts as newer.
     */
    private int getLocalAppVersion() {
        PackageManager pm = mView.getContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mView.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** Applies the channel sync off the main thread and collects what the UI needs to continue. */
    private LoginChannelSyncPayload processLoginChannelSync(ChannelDetails details) {
        // A null or non-200 response returns a payload with httpOk false, which getChannelData's
        // onNext ignores.
        LoginChannelSyncPayload payload = new LoginChannelSyncPayload();
        if (details == null || details.getStatus() != 200) {
            return payload;
        }
        payload.httpOk = true;

        // The sync is applied first, then both lists are read back from the database so the UI
        // gets what was stored.
        ChannelSyncHelper.ApplyResult applyResult = ChannelSyncHelper.apply(context, details);
        payload.channelList = ChannelSyncHelper.loadChannelsFromDb(context);
        payload.categoryList = ChannelSyncHelper.loadCategoriesFromDb(context);

        // The database is still empty but the server sent categories, so the legacy merge is
        // flagged and the method returns before any message is set.
        if (payload.channelList.isEmpty() && details.getAvailableChannels() != null
                && !details.getAvailableChannels().isEmpty()) {
            payload.needsLegacyInsert = true;
            payload.legacyCategories = details.getAvailableChannels();
            return payload;
        }

        // The message of the day is kept only when channels exist and the sync was a full apply;
        // otherwise it stays empty.
        if (!payload.channelList.isEmpty()
                && applyResult.type == ChannelSyncHelper.ResultType.APPLIED_FULL
                && details.getMessage() != null) {
            String safe = Utility.normalizeMotd(details.getMessage());
            payload.motdMessage = safe != null ? safe : "";
        }
        return payload;
    }

    /**
     * Carries the result from the io thread to the main thread. Lists and message default to
     * empty, so onNext can call isEmpty and pass the message without null checks.
     */
    private static final class LoginChannelSyncPayload {
        boolean httpOk;
        ArrayList<Channel> channelList = new ArrayList<>();
        ArrayList<Category> categoryList = new ArrayList<>();
        /**
         * Set only together with needsLegacyInsert; otherwise it stays null.
         */
        List<AvailableChannel> legacyCategories;
        boolean needsLegacyInsert;
        String motdMessage = "";
    }

}
