/*
 * Lazily created singleton that implements AppVersionSource by passing every version request to
 * the remote source's singleton, obtained once in its private constructor; the no-argument form
 * forwards a null line id, so no line_id parameter is sent.
 */
package com.bralebex.iptv.data.source;

import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.source.remote.AppVersionRemoteSource;

import rx.Observable;

public class AppVersionRepository implements AppVersionSource {
    private static AppVersionRepository sInstance;
    private AppVersionRemoteSource mAppVersionRemoteSource;

    public static AppVersionRepository getInstance() {
        if (sInstance == null) {
            sInstance = new AppVersionRepository();
        }
        return sInstance;
    }

    private AppVersionRepository() {
        mAppVersionRemoteSource = AppVersionRemoteSource.getInstance();
    }

    @Override
    public Observable<AppVersion> getAppVersion() {
        return getAppVersion(null);
    }

    @Override
    public Observable<AppVersion> getAppVersion(String lineId) {
        return mAppVersionRemoteSource.getAppVersion(lineId);
    }
}
