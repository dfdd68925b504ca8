/*
 * Package (bouquet) record. Gson fills category_id, category_name, parent_id and is_modified by
 * their JSON names. id, mCategoryType and mBouquetOrder have no SerializedName, so Gson matches
 * them by their field names, and the last two are also set in code.
 */
package com.bralebex.iptv.data.bean;

import com.google.gson.annotations.SerializedName;

public class Category {
    /**
     * Has no setter, so it is only filled by Gson under the key "id" and otherwise stays 0.
     */
    private int id;

    @SerializedName("category_id")
    private String mCategoryId;

    @SerializedName("category_name")
    private String mCategoryName;

    private String mCategoryType;

    @SerializedName("parent_id")
    private int mParentId;

    /**
     * Order of the package among the others. It is set through setBouquetOrder, and Gson fills it
     * only from a key with the field's own name.
     */
    private int mBouquetOrder;

    @SerializedName("is_modified")
    private int mIsModified;

    public int getId() {
        return id;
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

    public String getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(String mCategoryType) {
        this.mCategoryType = mCategoryType;
    }

    public int getParentId() {
        return mParentId;
    }

    public void setParentId(int mParentId) {
        this.mParentId = mParentId;
    }

    public int getBouquetOrder() {
        return mBouquetOrder;
    }

    public void setBouquetOrder(int mBouquetOrder) {
        this.mBouquetOrder = mBouquetOrder;
    }

    public void setIsModified(int mIsModified) {
        this.mIsModified = mIsModified;
    }
}
