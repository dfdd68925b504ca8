package com.bralebex.iptv.data.bean;

import android.content.Context;

import com.bralebex.iptv.util.FirmwareRolloutConfig;
import com.bralebex.iptv.util.LegacyRolloutConfig;
import com.bralebex.iptv.util.VersionPilotConfig;

/**
 * The version record of the update server: the production build, plus the optional pilot,
 * firmware and legacy blocks.
 */
public class AppVersion {
    public int version;
    public String downloadUrl;
    public String realAppUrl;
    public String migratorDownloadUrl;
    public VersionPilotConfig pilot;
    public FirmwareRolloutConfig firmware;
    public LegacyRolloutConfig legacy;

    public AppVersion() {
    }

    public AppVersion(int version, String downloadUrl) {
        this.version = version;
        this.downloadUrl = downloadUrl;
    }

    /**
     * The pilot build when the pilot block lists this box; otherwise the production build (pilot
     * null) with the per-device firmware settings applied. Never null.
     */
    public AppVersion forThisDevice(Context context) {
        if (pilot != null && pilot.appliesTo(context)) {
            AppVersion pilotVersion = new AppVersion(pilot.version, pilot.downloadUrl);
            pilotVersion.realAppUrl = pilot.realAppUrl;
            pilotVersion.migratorDownloadUrl = migratorDownloadUrl;
            pilotVersion.pilot = pilot;
            return pilotVersion;
        }
        AppVersion production = new AppVersion(version, downloadUrl);
        production.realAppUrl = realAppUrl;
        production.migratorDownloadUrl = migratorDownloadUrl;
        production.firmware = firmware;
        production.legacy = legacy;
        return FirmwareRolloutConfig.rolloutForDevice(context, production);
    }

    @Override
    public String toString() {
        return "AppVersion{" +
                "version=" + version +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", realAppUrl='" + realAppUrl + '\'' +
                ", migratorDownloadUrl='" + migratorDownloadUrl + '\'' +
                ", pilot=" + (pilot != null ? pilot.version : "none") +
                ", firmware=" + (firmware != null ? firmware.version : "none") +
                '}';
    }
}
