/*
 * Model of a single channel that two paths use. Gson fills it from listing JSON through the
 * @SerializedName fields, and Android's Parcelable mechanism carries it between components through
 * writeToParcel and the Channel(Parcel) constructor. Only the fields listed in writeToParcel
 * survive a parcel round trip; the bouquet, sync and container-extension fields come back as null,
 * 0 or false. Fields without annotations bind to JSON keys spelled like the field names, and the
 * accessors store values without checks.
 */
package com.bralebex.iptv.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Channel implements Parcelable {
    public String url;
    public transient String name;
    public String thumbUrl;
    public int index;
    /**
     * Kept separate from mStreamId. The JSON key stream_id binds to the String mStreamId, while
     * this int has no annotation and is set through the parcel or by code, so the two can hold
     * different values.
     */
    public int streamId;
    private int deleted;

    private int id;

    private String parentId;
    /**
     * This field and the five after it are absent from writeToParcel. A Channel rebuilt from a
     * Parcel therefore has order 0, from-API false, a null bouquet id, bouquet name and
     * updated-at, and a sync-deleted value of 0.
     */
    private int mBouquetOrder;
    private boolean mBouquetOrderFromApi;
    @SerializedName("bouquet_id")
    private String mBouquetId;

    @SerializedName("bouquet_name")
    private String mBouquetName;

    @SerializedName("updated_at")
    private String mChannelUpdatedAt;

    /**
     * Bound to JSON is_deleted and kept apart from the unannotated deleted field, which Gson fills
     * only from a key literally named deleted. Only deleted travels in the parcel.
     */
    @SerializedName("is_deleted")
    private int mSyncMarkedDeleted;

    private String favorite;

    /**
     * Reads values in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names. Inserting, dropping or reordering a read without the matching write shifts
     * every later value into the wrong field.
     */
    public Channel(Parcel in) {
        url = in.readString();
        name = in.readString();
        thumbUrl = in.readString();
        index = in.readInt();
        streamId=in.readInt();
        mAdded = in.readString();
        mCategoryId = in.readString();
        mCategoryName = in.readString();
        mCustomSid = in.readString();
        mDirectSource = in.readString();
        mEpgChannelId = in.readString();
        mLive = in.readString();
        mName = in.readString();
        mNum = in.readString();
        mSeriesNo = in.readString();
        mStreamIcon = in.readString();
        mStreamId = in.readString();
        mStreamType = in.readString();
        mTvArchive = in.readString();
        mTvArchiveDuration = in.readString();
        mTypeName = in.readString();
        parentId=in.readString();
        id=in.readInt();
        deleted=in.readInt();
        favorite=in.readString();
    }

    /**
     * Needed because declaring Channel(Parcel) removes Java's implicit no-arg constructor. This
     * one serves new Channel() callers and lets Gson build instances through a normal constructor.
     * Every field starts null, 0 or false.
     */
    public Channel() {

    }

    /**
     * Omits favorite and the bouquet, sync and updated-at fields, so instances that differ only
     * there print the same.
     */
    @Override
    public String toString() {
        return "Channel{" +
                "url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", index=" + index +
                ", streamId=" + streamId +
                ", mAdded='" + mAdded + '\'' +
                ", mCategoryId='" + mCategoryId + '\'' +
                ", mCategoryName='" + mCategoryName + '\'' +
                ", mContainerExtension=" + mContainerExtension +
                ", mCustomSid='" + mCustomSid + '\'' +
                ", mDirectSource='" + mDirectSource + '\'' +
                ", mEpgChannelId='" + mEpgChannelId + '\'' +
                ", mLive='" + mLive + '\'' +
                ", mName='" + mName + '\'' +
                ", mNum='" + mNum + '\'' +
                ", mSeriesNo='" + mSeriesNo + '\'' +
                ", mStreamIcon='" + mStreamIcon + '\'' +
                ", mStreamId='" + mStreamId + '\'' +
                ", mStreamType='" + mStreamType + '\'' +
                ", mTvArchive='" + mTvArchive + '\'' +
                ", mTvArchiveDuration='" + mTvArchiveDuration + '\'' +
                ", mTypeName='" + mTypeName + '\'' +
                ", parentId='" + parentId + '\'' +
                ", id='" + id + '\'' +
                ", deleted='" + deleted + '\'' +
                '}';
    }

    @SerializedName("added")
    private String mAdded;

    @SerializedName("category_id")
    private String mCategoryId;

    @SerializedName("category_name")
    private String mCategoryName;

    /**
     * Object because the JSON value may arrive as any type; Gson yields a String, Double, map or
     * null. It is never parcelled, so it is null after unparcelling.
     */
    @SerializedName("container_extension")
    private Object mContainerExtension;

    @SerializedName("custom_sid")
    private String mCustomSid;

    @SerializedName("direct_source")
    private String mDirectSource;

    @SerializedName("epg_channel_id")
    private String mEpgChannelId;

    @SerializedName("live")
    private String mLive;

    @SerializedName("name")
    private String mName;

    @SerializedName("num")
    private String mNum;

    @SerializedName("series_no")
    private String mSeriesNo;

    @SerializedName("stream_icon")
    private String mStreamIcon;

    /**
     * Declared String, and Gson's string adapter accepts both a quoted value and a bare JSON
     * number, so 42 and "42" both yield "42".
     */
    @SerializedName("stream_id")
    private String mStreamId;

    @SerializedName("stream_type")
    private String mStreamType;

    @SerializedName("tv_archive")
    private String mTvArchive;

    @SerializedName("tv_archive_duration")
    private String mTvArchiveDuration;

    @SerializedName("type_name")
    private String mTypeName;

    public String getAdded() {
        return mAdded;
    }

    public void setAdded(String mAdded) {
        this.mAdded = mAdded;
    }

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

    public Object getContainerExtension() {
        return mContainerExtension;
    }

    public void setContainerExtension(Object mContainerExtension) {
        this.mContainerExtension = mContainerExtension;
    }

    public String getCustomSid() {
        return mCustomSid;
    }

    public void setCustomSid(String mCustomSid) {
        this.mCustomSid = mCustomSid;
    }

    public String getDirectSource() {
        return mDirectSource;
    }

    public void setDirectSource(String mDirectSource) {
        this.mDirectSource = mDirectSource;
    }

    public String getEpgChannelId() {
        return mEpgChannelId;
    }

    public void setEpgChannelId(String mEpgChannelId) {
        this.mEpgChannelId = mEpgChannelId;
    }

    public String getLive() {
        return mLive;
    }

    public void setLive(String mLive) {
        this.mLive = mLive;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getNum() {
        return mNum;
    }

    public void setNum(String mNum) {
        this.mNum = mNum;
    }

    public String getSeriesNo() {
        return mSeriesNo;
    }

    public void setSeriesNo(String mSeriesNo) {
        this.mSeriesNo = mSeriesNo;
    }

    public String getStreamIcon() {
        return mStreamIcon;
    }

    public void setStreamIcon(String mStreamIcon) {
        this.mStreamIcon = mStreamIcon;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public void setStreamId(String mStreamId) {
        this.mStreamId = mStreamId;
    }

    public String getStreamType() {
        return mStreamType;
    }

    public void setStreamType(String mStreamType) {
        this.mStreamType = mStreamType;
    }

    public String getTvArchive() {
        return mTvArchive;
    }

    public void setTvArchive(String mTvArchive) {
        this.mTvArchive = mTvArchive;
    }

    public String getTvArchiveDuration() {
        return mTvArchiveDuration;
    }

    public void setTvArchiveDuration(String mTvArchiveDuration) {
        this.mTvArchiveDuration = mTvArchiveDuration;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public void setTypeName(String mTypeName) {
        this.mTypeName = mTypeName;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public int getBouquetOrder() {
        return mBouquetOrder;
    }

    public void setBouquetOrder(int mBouquetOrder) {
        this.mBouquetOrder = mBouquetOrder;
    }

    public boolean isBouquetOrderFromApi() {
        return mBouquetOrderFromApi;
    }

    public void setBouquetOrderFromApi(boolean mBouquetOrderFromApi) {
        this.mBouquetOrderFromApi = mBouquetOrderFromApi;
    }

    /**
     * Android looks up this exact public static field named CREATOR when unmarshalling.
     * createFromParcel delegates to Channel(Parcel), and newArray returns an array of the
     * requested size with every slot null.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor, the only case the CONTENTS_FILE_DESCRIPTOR
     * flag marks.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 25 values in a fixed order: 21 strings and 4 ints (index, streamId, id, deleted),
     * which Channel(Parcel) must read back in the same sequence. writeString accepts null and
     * readString returns it, so unset strings round-trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(thumbUrl);
        dest.writeInt(index);
        dest.writeInt(streamId);
        dest.writeString(mAdded);
        dest.writeString(mCategoryId);
        dest.writeString(mCategoryName);
        dest.writeString(mCustomSid);
        dest.writeString(mDirectSource);
        dest.writeString(mEpgChannelId);
        dest.writeString(mLive);
        dest.writeString(mName);
        dest.writeString(mNum);
        dest.writeString(mSeriesNo);
        dest.writeString(mStreamIcon);
        dest.writeString(mStreamId);
        dest.writeString(mStreamType);
        dest.writeString(mTvArchive);
        dest.writeString(mTvArchiveDuration);
        dest.writeString(mTypeName);
        dest.writeString(parentId);
        dest.writeInt(id);
        dest.writeInt(deleted);
        dest.writeString(favorite);
    }

    public void setId(int id) {
        this.id=id;
    }

    public int getId() {
        return id;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite=favorite;
    }

    public void setDeleted(int deleted) {
        this.deleted=deleted;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getBouquetId() {
        return mBouquetId;
    }

    public void setBouquetId(String mBouquetId) {
        this.mBouquetId = mBouquetId;
    }

    public String getBouquetName() {
        return mBouquetName;
    }

    public void setBouquetName(String mBouquetName) {
        this.mBouquetName = mBouquetName;
    }

    public String getChannelUpdatedAt() {
        return mChannelUpdatedAt;
    }

    public void setChannelUpdatedAt(String mChannelUpdatedAt) {
        this.mChannelUpdatedAt = mChannelUpdatedAt;
    }

    public int getSyncMarkedDeleted() {
        return mSyncMarkedDeleted;
    }

    public void setSyncMarkedDeleted(int mSyncMarkedDeleted) {
        this.mSyncMarkedDeleted = mSyncMarkedDeleted;
    }
}
