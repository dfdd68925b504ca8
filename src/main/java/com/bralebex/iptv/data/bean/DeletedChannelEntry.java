/*
 * Gson record of one deleted stream: its stream id, the bouquet it leaves and its updated_at
 * stamp.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

public class DeletedChannelEntry {
    @SerializedName("stream_id")
    private String mStreamId;

    /** Null removes the stream from every bouquet. */
    @SerializedName("category_id")
    private String mCategoryId;

    /**
     * Kept as the raw text sent by the server and never parsed here.
     */
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public String getStreamId() {
        return mStreamId;
    }

    public void setStreamId(String mStreamId) {
        this.mStreamId = mStreamId;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(String mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public void setUpdatedAt(String mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }
}
