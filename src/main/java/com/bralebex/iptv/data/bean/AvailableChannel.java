/*
 * Gson-bound model of one category block in a channel listing. Each @SerializedName maps a
 * snake_case JSON key onto an m-prefixed field, and the nested channels array is parsed element by
 * element into Channel objects. The accessors only read and write fields, so any key missing from
 * the JSON leaves its field null or 0.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AvailableChannel {
    @SerializedName("category_id")
    private String mCategoryId;

    @SerializedName("category_name")
    private String mCategoryName;

    @SerializedName("is_modified")
    private int mIsModified;

    @SerializedName("is_deleted")
    private int mIsCategoryDeleted;

    /**
     * Typed as Object so Gson accepts any JSON type here. By default a string becomes String, a
     * number becomes Double and an object becomes a map, so callers must check the type before
     * casting.
     */
    @SerializedName("updated_at")
    private Object mUpdatedAt;

    @SerializedName("channels")
    private List<Channel> mChannels;

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(String mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }

    public List<Channel> getChannels() {
        return mChannels;
    }

    public void setChannels(List<Channel> mChannels) {
        this.mChannels = mChannels;
    }

    public int getIsModified() {
        return mIsModified;
    }

    public void setIsModified(int mIsModified) {
        this.mIsModified = mIsModified;
    }

    public Object getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Object mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    public int getIsCategoryDeleted() {
        return mIsCategoryDeleted;
    }

    public void setIsCategoryDeleted(int mIsCategoryDeleted) {
        this.mIsCategoryDeleted = mIsCategoryDeleted;
    }

    /**
     * Leaves out mIsCategoryDeleted, so two entries that differ only in that flag print the same.
     */
    @Override
    public String toString() {
        return "AvailableChannel{" +
                "mCategoryId='" + mCategoryId + '\'' +
                ", mCategoryName='" + mCategoryName + '\'' +
                ", mChannels=" + mChannels +
                ", mIsModified=" + mIsModified +
                ", mUpdatedAt=" + mUpdatedAt +
                '}';
    }
}
