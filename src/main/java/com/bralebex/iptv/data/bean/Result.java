/*
 * The result block of an AccountStatus reply. Every field, dates and counts included, stays the
 * server's raw string, so callers must parse them, for example with Utility.formatDate.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

public class Result {
    @SerializedName("id")
    public String mId;

    @SerializedName("subscribe_at")
    public String mSubscribeAt;

    @SerializedName("created_at")
    public String mCreatedAt;

    @SerializedName("exp_date")
    public String mExpDate;

    @SerializedName("is_trial")
    public String mIsTrial;

    @SerializedName("max_connections")
    public String mMaxConnections;

    @SerializedName("status")
    public String mStatus;

    @SerializedName("expire_at")
    public String mExpireAt;

    @SerializedName("current_date")
    public String mCurrentDate;
}
