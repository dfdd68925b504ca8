package com.bralebex.iptv.util;

import android.content.Context;
import android.text.TextUtils;

import com.bralebex.iptv.data.bean.AppVersion;

import org.json.JSONObject;

/**
 * Per-device production firmware settings read from the {@code firmware} object of a
 * remote config. Does not change pilot.
 */
public final class FirmwareRolloutConfig {

    public int version;
    public String downloadUrl;
    public String realAppUrl;

    private FirmwareRolloutConfig() {
    }

    /**
     * Returns null unless "firmware" holds a positive version and a non-empty downloadUrl. Any
     * JSON type error, e.g. a non-numeric version, also yields null.
     */
    public static FirmwareRolloutConfig fromJson(JSONObject remoteConfig) {
        if (remoteConfig == null || !remoteConfig.has("firmware")) {
            return null;
        }
        try {
            JSONObject fw = remoteConfig.getJSONObject("firmware");
            FirmwareRolloutConfig cfg = new FirmwareRolloutConfig();
            if (fw.has("version")) {
                cfg.version = fw.getInt("version");
            }
            if (fw.has("downloadUrl")) {
                cfg.downloadUrl = fw.getString("downloadUrl");
            }
            if (fw.has("realAppUrl")) {
                cfg.realAppUrl = fw.getString("realAppUrl");
            }
            if (cfg.version > 0 && !TextUtils.isEmpty(cfg.downloadUrl)) {
                return cfg;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public AppVersion applyToProduction(AppVersion base) {
        if (base == null) {
            return base;
        }
        // Builds a new object and leaves base unchanged. Unset fields fall back to base: version 0
        // keeps base.version, and an empty downloadUrl keeps base.downloadUrl.
        AppVersion merged = new AppVersion(
                version > 0 ? version : base.version,
                !TextUtils.isEmpty(downloadUrl) ? downloadUrl : base.downloadUrl);
        merged.realAppUrl = !TextUtils.isEmpty(realAppUrl) ? realAppUrl : base.realAppUrl;
        // Pilot and firmware are copied from base unchanged.
        merged.pilot = base.pilot;
        merged.firmware = base.firmware;
        return merged;
    }

    /**
     * Applies the per-device {@code firmware} settings on builds that are not release-signed;
     * otherwise returns the given version unchanged.
     */
    public static AppVersion rolloutForDevice(Context context, AppVersion production) {
        // Release-signed builds, and null inputs, always get production back unchanged.
        if (production == null || context == null || UpdatePathHelper.isReleaseSigned(context)) {
            return production;
        }
        FirmwareRolloutConfig firmware = production.firmware;
        return firmware != null ? firmware.applyToProduction(production) : production;
    }
}
