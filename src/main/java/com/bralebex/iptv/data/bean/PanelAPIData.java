/*
 * Holds a category list that is set as a whole; the list is kept, not copied.
 */
package com.bralebex.iptv.data.bean;

import java.util.ArrayList;

public class PanelAPIData {
    private ArrayList<Category> mCategoryList;

    public void setCategoryList(ArrayList<Category> mCategoryList) {
        this.mCategoryList = mCategoryList;
    }
}
