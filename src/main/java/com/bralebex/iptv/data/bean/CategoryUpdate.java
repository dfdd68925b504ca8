package com.bralebex.iptv.data.bean;

/**
 * One entry of the catalog merge log: a category (isCategory) or a channel, with isDeleted
 * 0 kept, 1 added, 2 deleted.
 */
public class CategoryUpdate {
    private boolean mIsCategory;
    private String mId;
    private String mName;
    private int mIsDeleted;

    public CategoryUpdate(boolean isCategory, String id, String name, String unused, int isDeleted) {
        this.mIsCategory = isCategory;
        this.mId = id;
        this.mName = name;
        this.mIsDeleted = isDeleted;
    }

    public boolean getIsCategory() {
        return mIsCategory;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getIsDeleted() {
        return mIsDeleted;
    }
}
