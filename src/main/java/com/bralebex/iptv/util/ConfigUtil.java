/*
 * Stores app settings as typed key/value pairs in a private SharedPreferences file, through one
 * lazily created shared instance. Each getter reads its own key with a fixed default ("" for
 * strings, 0 for numbers, false for flags), and each setter writes it with apply(). Along with
 * account dates, package and message, the class also keeps catalog sync state: a version, a last
 * full-sync time in milliseconds, and a flag that forces the next refresh to be a full sync.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ConfigUtil {
    private static final String TAG = ConfigUtil.class.getName();
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ConfigUtil sInstance;
    /**
     * Opened once in the constructor; every getter and setter uses this one handle.
     */
    private SharedPreferences mSharedPreferences;
    // SharedPreference 的文件名
    private static final String SP_FILE_NAME = "sports_iptv_config";
    //激活时间
    private final static String KEY_CREATED_DATE = "created_date";
    private final static String KEY_RUNNING_DATE = "running_date";

    //到期时间
    private final static String KEY_EXPIRY_DATE = "expiry_date";

    //上次播放的频道
    private final static String KEY_CHANNEL = "channel";
    //当前套餐
    private final static String KEY_CURRENT_PACKAGE = "current_package";
    //消息
    private final static String KEY_LAST_MSG = "lastmsgtxt";
    /**
     * String stamp from setLastChannelUpdatedAt, read back by getLastChannelUpdatedAt.
     */
    private final static String KEY_LAST_UPDATED_AT = "last_updated_at";
    /**
     * Flag read by getIsAccountRenew, false until it is set.
     */
    private static final String CONFIG_ACCOUNT_RENEW = "account_renew";
    /**
     * Kept apart from KEY_CHANNEL; the two int settings are stored under different keys and do not
     * affect each other.
     */
    private static final String KEY_LAST_PLAYED_CHANNEL_INDEX = "last_played_channel_index";
    /** Catalog version; 0 by default. */
    private static final String KEY_CATALOG_VERSION = "catalog_version";
    /**
     * Stored as a long in milliseconds; 0 means it was never written.
     */
    private static final String KEY_LAST_FULL_CATALOG_SYNC_MS = "last_full_catalog_sync_ms";
    /** When true, the next catalog refresh must be a full sync. */
    private static final String KEY_REQUIRES_FULL_CATALOG_SYNC = "requires_full_catalog_sync";

    /**
     * MODE_PRIVATE restricts the file to this app's user id.
     */
    private ConfigUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context opens the file; contexts passed in later calls are ignored.
     */
    public static ConfigUtil getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new ConfigUtil(context);

        }
        return sInstance;
    }

    public int getLastPlayedChannelIndex() {
        // Returns 0 when nothing is stored, the same as a stored index of 0.
        return mSharedPreferences.getInt(KEY_LAST_PLAYED_CHANNEL_INDEX, 0);
    }

    public void setLastPlayedChannelIndex(int index) {
        // apply() updates memory at once and writes to disk in the background, so a getter called
        // right afterwards already sees the new value.
        mSharedPreferences.edit().putInt(KEY_LAST_PLAYED_CHANNEL_INDEX, index).apply();
    }

    /**
     * 获取设备的激活时间。
     *
     * @return 该设备的激活时间。
     */
    public String getCreatedDate() {
        return mSharedPreferences.getString(KEY_CREATED_DATE, "");
    }

    /**
     * 保存当前设备的激活时间。
     *
     * @param createdDate 当前设备的激活时间.
     */
    public void setCreatedDate(String createdDate) {
        Log.e(TAG, "setCreatedDate: " + createdDate);
        mSharedPreferences.edit().putString(KEY_CREATED_DATE, createdDate).apply();
    }

    /**
     * 获取设备的最后一次活跃时间
     *
     * @return 该设备的最后一次活跃时间
     */
    public String getRunDate() {
        return mSharedPreferences.getString(KEY_RUNNING_DATE, "");
    }

    /**
     * 保存当前设备的最后一次活跃时间.
     *
     * @param date 当前设备的最后一次活跃时间.
     */
    public void setRunDate(String date) {
        Log.e(TAG, "setCreatedDate: " + date);
        mSharedPreferences.edit().putString(KEY_RUNNING_DATE, date).apply();
    }

    public String getLastChannelUpdatedAt() {
        return mSharedPreferences.getString(KEY_LAST_UPDATED_AT, "");
    }

    public void setLastChannelUpdatedAt(String date) {
        mSharedPreferences.edit().putString(KEY_LAST_UPDATED_AT, date).apply();
    }

    /**
     * 获取设备的到期时间。
     *
     * @return 该设备的到期时间。
     */
    public String getExpDate() {
        return mSharedPreferences.getString(KEY_EXPIRY_DATE, "");
    }

    /**
     * 保存当前设备的到期时间。
     *
     * @param expDate 当前设备的到期时间.
     */
    public void setExpDate(String expDate) {
        Log.e(TAG, "setExpDate: " + expDate);
        mSharedPreferences.edit().putString(KEY_EXPIRY_DATE, expDate).apply();
    }

    /**
     * 获取频道位置
     *
     * @return 频道位置
     */
    public int getChannelPosition() {
        // Default 0, stored under the key "channel".
        return mSharedPreferences.getInt(KEY_CHANNEL, 0);
    }

    /**
     * 保存当前频道位置
     *
     * @param channel 当前频道位置
     */
    public void setChannelPosition(int channel) {
        mSharedPreferences.edit().putInt(KEY_CHANNEL, channel).apply();
    }

    /**
     * 获取当前套餐名称。
     *
     * @return 当前设备套餐名称。
     */
    public String getCurrentPackage() {
        return mSharedPreferences.getString(KEY_CURRENT_PACKAGE, "");
    }

    /**
     * 保存当前设备的套餐名称。
     *
     * @param currentPackage 当前设备的套餐名称.
     */
    public void setCurrentPackage(String currentPackage) {
        mSharedPreferences.edit().putString(KEY_CURRENT_PACKAGE, currentPackage).apply();
    }

    public boolean getIsAccountRenew() {
        return mSharedPreferences.getBoolean(CONFIG_ACCOUNT_RENEW, false);
    }

    public void setAccountRenew(boolean isAccountRenew) {
        mSharedPreferences.edit().putBoolean(CONFIG_ACCOUNT_RENEW, isAccountRenew).apply();
    }

    public String getLastMessage() {
        return mSharedPreferences.getString(KEY_LAST_MSG, "");
    }

    public void setMessage(String message) {
        mSharedPreferences.edit().putString(KEY_LAST_MSG, message).apply();
    }

    public long getCatalogVersion() {
        // The key is stored as a long; getLong would throw ClassCastException if the same key held
        // another type.
        return mSharedPreferences.getLong(KEY_CATALOG_VERSION, 0L);
    }

    public void setCatalogVersion(long version) {
        mSharedPreferences.edit().putLong(KEY_CATALOG_VERSION, version).apply();
    }

    /** Time of the last full catalog sync in milliseconds, or 0 if never stored. */
    public long getLastFullCatalogSyncMs() {
        return mSharedPreferences.getLong(KEY_LAST_FULL_CATALOG_SYNC_MS, 0L);
    }

    public void setLastFullCatalogSyncMs(long timeMs) {
        mSharedPreferences.edit().putLong(KEY_LAST_FULL_CATALOG_SYNC_MS, timeMs).apply();
    }

    /** True when a full catalog sync is needed. */
    public boolean requiresFullCatalogSync() {
        // Defaults to false, so a fresh install does not require a full sync until the flag is
        // set.
        return mSharedPreferences.getBoolean(KEY_REQUIRES_FULL_CATALOG_SYNC, false);
    }

    public void setRequiresFullCatalogSync(boolean required) {
        mSharedPreferences.edit().putBoolean(KEY_REQUIRES_FULL_CATALOG_SYNC, required).apply();
    }



    /**
     * Package-private. Removes every key in the file, catalog sync state included, so each getter
     * then returns its default.
     */
    void clearAppPrefs() {
        mSharedPreferences.edit().clear().apply();
    }
}
