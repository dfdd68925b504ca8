/*
 * Wrapper that Gson fills from a JSON object whose user_info member holds the UserInfo.
 * UserSource.messageAPI emits it.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

public class MessagePOJO {
    @SerializedName("user_info")
    private UserInfo mUserInfo;

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo mUserInfo) {
        this.mUserInfo = mUserInfo;
    }
}
