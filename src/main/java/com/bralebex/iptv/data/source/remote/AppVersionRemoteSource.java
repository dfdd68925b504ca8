/*
 * Adapts the blocking ApiClient version lookup to a cold Observable: each subscription runs one
 * request on the subscribing thread, emits the result and completes, or reports an IOException
 * through onError.
 */
package com.bralebex.iptv.data.source.remote;

import android.util.Log;

import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.source.AppVersionSource;

import java.io.IOException;

import rx.Observable;

/**
 * Wraps remote api.
 */
public class AppVersionRemoteSource implements AppVersionSource {
    private static AppVersionRemoteSource sInstance;

    public static AppVersionRemoteSource getInstance() {
        if (sInstance == null) {
            sInstance = new AppVersionRemoteSource();
        }
        return sInstance;
    }

    private AppVersionRemoteSource() {
    }

    @Override
    public Observable<AppVersion> getAppVersion() {
        return getAppVersion(null);
    }

    @Override
    public Observable<AppVersion> getAppVersion(String lineId) {
        // Only IOException is caught here, because JSON errors are already handled inside
        // ApiClient.getAppVersion.
        return Observable.create(subscriber -> {
            try {
                Log.e("AppVersionRemoteSource", "getAppVersion");
                AppVersion appVersion = ApiClient.getInstance().getAppVersion(lineId);
                subscriber.onNext(appVersion);
                subscriber.onCompleted();
            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }
}
