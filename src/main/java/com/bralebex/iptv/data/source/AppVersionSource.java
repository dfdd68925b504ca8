/*
 * Supplies the app version as an Observable, with or without a line id.
 */
package com.bralebex.iptv.data.source;

import com.bralebex.iptv.data.bean.AppVersion;

import rx.Observable;

public interface AppVersionSource {
    Observable<AppVersion> getAppVersion();

    Observable<AppVersion> getAppVersion(String lineId);
}
