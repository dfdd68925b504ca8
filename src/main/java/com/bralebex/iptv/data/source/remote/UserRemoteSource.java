/*
 * Exposes the account, channel, status, message and connectivity calls as cold Observables over
 * ApiClient. Most pipelines start by reading the device's account name from PlatformUtil and fail
 * with IllegalDeviceException when it is empty. They then pass that name as both user name and
 * password to a private helper that wraps one blocking ApiClient call. Login chains two requests:
 * the user lookup, then, for a usable account only, the channel URL fetch that fills in each
 * channel's url. Nothing here picks a scheduler, so the network work runs on whichever thread
 * subscribes.
 */
package com.bralebex.iptv.data.source.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.ServerResult;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.source.UserSource;
import com.bralebex.iptv.sync.ChannelSyncHelper;
import com.bralebex.iptv.util.PlatformUtil;

import java.io.IOException;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * Wraps remote api.
 */
public class UserRemoteSource implements UserSource {
    private static UserRemoteSource sInstance;


    private UserRemoteSource() {
    }

    public static UserRemoteSource getInstance() {
        if (sInstance == null) {
            sInstance = new UserRemoteSource();
        }
        return sInstance;
    }

    /**
     * Emits one User: the empty-account check, then getUser, then getChannelsUrl, each step
     * starting only after the previous one emits.
     */
    @Override
    public Observable<User> login(Context context) {

        return Observable
                .<String>create(subscriber -> {
                    String userName = PlatformUtil.getUserAccount(context);
                    Log.e("ContentValues", "login");
                    // Returning after onError keeps onNext and onCompleted from following a
                    // terminal event.
                    if (TextUtils.isEmpty(userName)) {
                        subscriber.onError(new IllegalDeviceException());
                        return;
                    }
                    subscriber.onNext(userName);
                    subscriber.onCompleted();
                })
                .flatMap(userAccount -> getUser(userAccount, userAccount)) //userAccount is username and password.
                .flatMap(this::getChannelsUrl);

    }

    /**
     * Redeems couponCode for the device account and emits the ServerResult parsed from the reply.
     */
    @Override
    public Observable<ServerResult> renew(Context context, String couponCode) {

        return Observable
                .<String>create(subscriber -> {
                    String userName = PlatformUtil.getUserAccount(context);

                    Log.e("ContentValues", "renew");
                    if (TextUtils.isEmpty(userName)) {
                        subscriber.onError(new IllegalDeviceException());
                        return;
                    }
                    subscriber.onNext(userName);
                    subscriber.onCompleted();
                })
                .flatMap(userAccount ->
                        getRenewInput(userAccount, userAccount, couponCode));

    }

    @Override
    public Observable<ChannelDetails> getChannels(Context context, String lastRequestAt) {
        // Emits the ChannelDetails parsed from the get-channels reply for the device account.
        return Observable
                .<String>create(subscriber -> {
                    String userName = PlatformUtil.getUserAccount(context);
                    Log.e("ContentValues", "renew");
                    if (TextUtils.isEmpty(userName)) {
                        subscriber.onError(new IllegalDeviceException());
                        return;
                    }
                    subscriber.onNext(userName);
                    subscriber.onCompleted();
                })
                .flatMap(userAccount -> {
                    // The check runs on each subscription; when it returns true the stored
                    // timestamp is replaced by '' while delta_sync=1 is still sent.
                    String last = lastRequestAt;
                    if (ChannelSyncHelper.shouldForceFullCatalogSync(context)) {
                        Log.i("ContentValues", "getChannels: forcing full catalog sync (empty last_request_at)");
                        last = "";
                    }
                    return getChannelList(userAccount, userAccount, last, true);
                });


    }

    /**
     * The local IP is read once when this method is called, not on subscription, so a
     * resubscription reuses the address captured earlier.
     */
    @Override
    public Observable<AccountStatus> accountStatus(Context con) {
        String ipAddress = PlatformUtil.getLocalIpAddress();
        return Observable
                .<String>create(subscriber -> {
                    String userName = PlatformUtil.getUserAccount(con);

                    Log.e("ContentValues", "renew");
                    Log.e("ContentValues", "ipAddress: " + ipAddress);
                    if (TextUtils.isEmpty(userName)) {
                        subscriber.onError(new IllegalDeviceException());
                        return;
                    }
                    subscriber.onNext(userName);
                    subscriber.onCompleted();
                })
                .flatMap(userAccount -> getAccountStatus(userAccount, userAccount, ipAddress));

    }

    /**
     * Never signals onError, because ApiClient.isInternetAvailable maps every failure to false.
     */
    @Override
    public Observable<Boolean> isInternetAvailable() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean available = ApiClient.getInstance().isInternetAvailable();
                subscriber.onNext(available);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Unlike the other account calls there is no empty-account check, and the name is passed
     * straight to ApiClient; onError is skipped once the subscriber has unsubscribed.
     */
    @Override
    public Observable<MessagePOJO> messageAPI(Context context) {
        return Observable
                .create(subscriber -> {
                    try {


                        String userName = PlatformUtil.getUserAccount(context);

                        MessagePOJO response = ApiClient.getInstance().getMessageAPIResponse(userName);
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }
                    }
                });
    }


    /**
     * Fills an empty name on the returned User with the account name used to log in, so
     * getChannelsUrl has a name to send as its credentials.
     */
    private Observable<User> getUser(String user, String password) {
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                Log.e("ContentValues", "getUser DATA");
                try {
                    User result = ApiClient.getInstance().getUser(user, password);
                    if (TextUtils.isEmpty(result.name)) {
                        result.name = user;
                    }
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Wraps one blocking renewUser call; an IOException becomes onError and nothing is emitted.
     */
    private Observable<ServerResult> getRenewInput(String user, String password, String coupon) {
        return Observable.create(new Observable.OnSubscribe<ServerResult>() {
            @Override
            public void call(Subscriber<? super ServerResult> subscriber) {
                Log.e("ContentValues", "getUser DATA");
                try {
                    subscriber.onNext(ApiClient.getInstance().renewUser(user, password, coupon));
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Wraps one getChannelList call; deltaSync is passed through, and getChannels always passes
     * true.
     */
    private Observable<ChannelDetails> getChannelList(String user, String password, String lastRequestAt, boolean deltaSync
    ) {
        return Observable.create(new Observable.OnSubscribe<ChannelDetails>() {
            @Override
            public void call(Subscriber<? super ChannelDetails> subscriber) {
                Log.e("ContentValues", "getUser DATA");
                try {
                    subscriber.onNext(ApiClient.getInstance().getChannelList(user, password, lastRequestAt, deltaSync));
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Wraps one accountStatus call with the IP captured by accountStatus(Context).
     */
    private Observable<AccountStatus> getAccountStatus(String user, String password, String ip) {
        return Observable.create(subscriber -> {
            Log.e("ContentValues", "getUser DATA");
            try {
                subscriber.onNext(ApiClient.getInstance().accountStatus(user, password, ip));
                subscriber.onCompleted();
            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * Returns the user untouched, without a request, when it is not authorized, not active, or
     * already at its connection limit; e.g. activeConn 2 with maxConn 2 skips the fetch.
     */
    private Observable<User> getChannelsUrl(User user) {
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                if (!user.authorized || !user.active || user.activeConn >= user.maxConn) {
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } else {
                    try {
                        // The URL map is fetched with user.name as both credentials and matched by
                        // channel name; a channel whose name has no entry gets null from a
                        // standard Map.
                        Map<String, String> channelUrls = ApiClient.getInstance().getChannelUrls(user.name, user.name);
                        for (Channel channel : user.channels) {
                            channel.url = channelUrls.get(channel.name);
                        }
                        subscriber.onNext(user);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }
}
