/*
 * Gson-bound top-level response of a channel listing call. It holds status and message, a list of
 * AvailableChannel category blocks that in turn hold Channel objects, and sync metadata: last
 * update time, change flag, sync mode, catalog version and deleted entries. Fields are filled only
 * from the JSON keys named in @SerializedName, and any absent key leaves its field null, or 0 for
 * mStatus.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelDetails {

    @SerializedName("status")
    private int mStatus;

    @SerializedName("message")
    private String mMessage;

    @SerializedName("available_channels")
    private List<AvailableChannel> mAvailableChannels;

    @SerializedName("last_updated_time")
    private String mLastUpdatedTime;

    /**
     * Boxed Boolean, so it is null when has_changes is absent. isHasChanges() then returns null,
     * and unboxing it in a condition throws NullPointerException. The same holds for the Long
     * mCatalogVersion below.
     */
    @SerializedName("has_changes")
    private Boolean mHasChanges;

    @SerializedName("sync_mode")
    private String mSyncMode;

    @SerializedName("catalog_version")
    private Long mCatalogVersion;

    /**
     * Null when the response has no deleted_channels key, which differs from an empty list when
     * the key holds [].
     */
    @SerializedName("deleted_channels")
    private List<DeletedChannelEntry> mDeletedChannels;

    public List<AvailableChannel> getAvailableChannels() {
        return mAvailableChannels;
    }

    public void setAvailableChannels(List<AvailableChannel> mAvailableChannels) {
        this.mAvailableChannels = mAvailableChannels;
    }

    public String getLastUpdatedTime() {
        return mLastUpdatedTime;
    }

    public void setLastUpdatedTime(String mLastUpdatedTime) {
        this.mLastUpdatedTime = mLastUpdatedTime;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public Boolean isHasChanges() {
        return mHasChanges;
    }

    public void setHasChanges(Boolean mHasChanges) {
        this.mHasChanges = mHasChanges;
    }

    public String getSyncMode() {
        return mSyncMode;
    }

    public void setSyncMode(String mSyncMode) {
        this.mSyncMode = mSyncMode;
    }

    public Long getCatalogVersion() {
        return mCatalogVersion;
    }

    public void setCatalogVersion(Long mCatalogVersion) {
        this.mCatalogVersion = mCatalogVersion;
    }

    public List<DeletedChannelEntry> getDeletedChannels() {
        return mDeletedChannels;
    }

    public void setDeletedChannels(List<DeletedChannelEntry> mDeletedChannels) {
        this.mDeletedChannels = mDeletedChannels;
    }

    /**
     * Prints only the category list, last updated time, message and status; the sync fields are
     * left out.
     */
    @Override
    public String toString() {
        return "ChannelDetails{" +
                "mAvailableChannels=" + mAvailableChannels +
                ", mLastUpdatedTime='" + mLastUpdatedTime + '\'' +
                ", mMessage='" + mMessage + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }
}
