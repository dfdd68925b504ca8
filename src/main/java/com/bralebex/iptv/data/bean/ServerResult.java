/*
 * Status and message reply. RenewActivity treats status 200 as success.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

public class ServerResult {
    @SerializedName("status")
    public Long mStatus;

    @SerializedName("message")
    public String mMessage;
}
