/*
 * Reads an optional legacy block from update JSON and, on devices whose installed version code is
 * at or above 90000, replaces the update target with it. fromJson yields a config only when the
 * block has a positive version and a download URL. applyForDevice builds a new AppVersion from
 * that config and otherwise returns the base unchanged.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.bralebex.iptv.data.bean.AppVersion;

import org.json.JSONObject;

/**
 * JSON {@code legacy} block overriding the update target for matching devices.
 */
public final class LegacyRolloutConfig {

    public static final int VERSION_CODE_FLOOR = 90000;

    private static final String TAG = "LegacyRollout";

    /**
     * Stays 0 when the block has no version, which makes fromJson reject the block.
     */
    public int version;
    public String downloadUrl;
    public String realAppUrl;

    private LegacyRolloutConfig() {
    }

    public static LegacyRolloutConfig fromJson(JSONObject json) {
        if (json == null || !json.has("legacy")) {
            return null;
        }
        try {
            JSONObject legacyJson = json.getJSONObject("legacy");
            LegacyRolloutConfig legacy = new LegacyRolloutConfig();
            if (legacyJson.has("version")) {
                legacy.version = legacyJson.getInt("version");
            }
            if (legacyJson.has("downloadUrl")) {
                legacy.downloadUrl = legacyJson.getString("downloadUrl");
            }
            if (legacyJson.has("realAppUrl")) {
                legacy.realAppUrl = legacyJson.getString("realAppUrl");
            }
            // Blocks missing either field, or that fail to parse, give null, so callers see no
            // legacy config at all.
            if (legacy.version > 0 && !TextUtils.isEmpty(legacy.downloadUrl)) {
                return legacy;
            }
        } catch (Exception ex) {
            Log.w(TAG, "fromJson", ex);
        }
        return null;
    }

    /**
     * True when the installed version code is at least {@link #VERSION_CODE_FLOOR}.
     */
    public static boolean appliesToDevice(Context context) {
        return getLocalVersionCode(context) >= VERSION_CODE_FLOOR;
    }

    public static AppVersion applyForDevice(Context context, AppVersion base) {
        if (base == null || context == null || base.legacy == null) {
            return base;
        }
        if (!appliesToDevice(context)) {
            return base;
        }
        LegacyRolloutConfig legacy = base.legacy;
        AppVersion merged = new AppVersion(
                legacy.version > 0 ? legacy.version : base.version,
                !TextUtils.isEmpty(legacy.downloadUrl) ? legacy.downloadUrl : base.downloadUrl);
        // realAppUrl falls back from the legacy real URL to the legacy download URL and only then
        // to the base value; the other fields are copied from base.
        merged.realAppUrl = !TextUtils.isEmpty(legacy.realAppUrl) ? legacy.realAppUrl
                : !TextUtils.isEmpty(legacy.downloadUrl) ? legacy.downloadUrl : base.realAppUrl;
        merged.pilot = base.pilot;
        merged.firmware = base.firmware;
        merged.legacy = base.legacy;
        merged.migratorDownloadUrl = base.migratorDownloadUrl;
        return merged;
    }

    /**
     * A missing package gives 0, which is below the floor, so the override is not applied.
     */
    private static int getLocalVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return 0;
        }
    }
}
