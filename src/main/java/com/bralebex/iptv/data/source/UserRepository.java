/*
 * Single entry point for user and channel calls. It is a lazily created singleton that forwards
 * each UserSource method unchanged to the UserRemoteSource singleton. Callers therefore get the
 * remote Observables as they are and choose their own threads, as RenewActivity does with
 * subscribeOn and observeOn.
 */
package com.bralebex.iptv.data.source;

import android.content.Context;

import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.ServerResult;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.data.source.remote.UserRemoteSource;

import rx.Observable;

public class UserRepository implements UserSource {
    private static UserRepository sInstance;
    private UserRemoteSource mUserRemoteSource;

    /**
     * Created on the first call and then reused for the life of the process.
     */
    public static UserRepository getInstance() {
        if (sInstance == null) {
            sInstance = new UserRepository();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance. The remote source is fetched
     * once here and reused by every call.
     */
    private UserRepository() {
        mUserRemoteSource = UserRemoteSource.getInstance();
    }

    @Override
    public Observable<User> login(Context context) {
        return mUserRemoteSource.login(context);
    }

    @Override
    public Observable<ServerResult> renew(Context context, String couponCode) {
        return mUserRemoteSource.renew(context, couponCode);
    }

    /**
     * lastRequestAt is passed on exactly as the caller gives it.
     */
    @Override
    public Observable<ChannelDetails> getChannels(Context context, String lastRequestAt) {
        return mUserRemoteSource.getChannels(context, lastRequestAt);
    }

    @Override
    public Observable<AccountStatus> accountStatus(Context context) {
        return mUserRemoteSource.accountStatus(context);
    }

    @Override
    public Observable<Boolean> isInternetAvailable() {
        return mUserRemoteSource.isInternetAvailable();
    }

    @Override
    public Observable<MessagePOJO> messageAPI(Context context) {
        return mUserRemoteSource.messageAPI(context);
    }
}
