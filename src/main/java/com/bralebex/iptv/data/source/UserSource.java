/*
 * Observable API for account and catalog calls: login, coupon renewal, a channel fetch with a
 * lastRequestAt stamp, account status, a connectivity check and a message fetch. UserRepository
 * implements it.
 */
package com.bralebex.iptv.data.source;

import android.content.Context;

import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.ServerResult;
import com.bralebex.iptv.data.bean.User;

import rx.Observable;

public interface UserSource {
    Observable<User> login(Context context);

    Observable<ServerResult> renew(Context context, String couponCode);

    Observable<ChannelDetails> getChannels(Context context, String lastRequestAt);

    Observable<AccountStatus> accountStatus(Context context);

    Observable<Boolean> isInternetAvailable();

    Observable<MessagePOJO> messageAPI(Context context);

    /** The box has no account (no line id, MAC or ANDROID_ID). */
    class IllegalDeviceException extends Exception {
    }
}
