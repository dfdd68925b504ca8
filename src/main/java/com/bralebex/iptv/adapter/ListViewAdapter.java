/*
 * Turns a list of Category into ListView rows, each showing the category name in the Book font.
 * The list is kept by reference, so changes made to it appear once the adapter is notified.
 */
package com.bralebex.iptv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.util.LookFonts;

import java.util.List;

/**
 * Package (bouquet) rows of the channel list popup.
 */
public class ListViewAdapter extends BaseAdapter {

    private final List<Category> categoryList;
    private final Context mContext;

    public ListViewAdapter(List<Category> categoryList, Context context) {
        this.categoryList = categoryList;
        this.mContext = context;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Category getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The font is applied only when a row is first inflated. Recycled rows keep that font and
        // only receive new text.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.package_list_data, parent, false);
            LookFonts.applyBook(mContext, convertView.findViewById(R.id.textView));
        }
        TextView name = convertView.findViewById(R.id.textView);
        name.setText(categoryList.get(position).getCategoryName());
        return convertView;
    }
}
