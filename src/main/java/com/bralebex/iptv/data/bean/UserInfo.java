/*
 * The user_info block of the message reply: creation and expiry dates, user name and message, all
 * kept as the server's strings. The message can go through Utility.normalizeMotd to decide whether
 * there is anything to show.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("created_at")
    private String mCreatedAt;

    /**
     * Raw string. Parse it with Utility.formatDate and a matching pattern before comparing dates.
     */
    @SerializedName("exp_date")
    private String mExpDate;

    @SerializedName("username")
    private String mUsername;

    @SerializedName("message")
    private String mMessage;

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getExpDate() {
        return mExpDate;
    }

    public void setExpDate(String mExpDate) {
        this.mExpDate = mExpDate;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }
}
