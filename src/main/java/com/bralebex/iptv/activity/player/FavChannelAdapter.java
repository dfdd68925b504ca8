/*
 * Feeds a favourites grid from a channel list supplied by the caller, which the adapter keeps by
 * reference and changes in place when it adds or deletes. For each cell, getView asks
 * FavChannelHelper whether the channel's numeric stream id is stored, shows or hides the favourite
 * badge accordingly, and adds stored channels to favChannelList. Items are found by Channel
 * equality through indexOf and remove.
 */
package com.bralebex.iptv.activity.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.database.FavChannelHelper;
import com.bralebex.iptv.util.ChannelIconLoader;

import java.util.ArrayList;
import java.util.List;

public class FavChannelAdapter extends BaseAdapter {

    private PlayerActivity playerActivity;
    private List<Channel> channelList;
    /**
     * Grows as getView finds stored favourites; nothing in this adapter removes entries.
     */
    List<Channel> favChannelList = new ArrayList<>();
    private PlayerPresenter mPlayerPresenter;

    private Context mContext;

    private static final String TAG = FavChannelAdapter.class.getName();

    public FavChannelAdapter(Context context, PlayerPresenter playerPresenter, PlayerActivity playerActivity, Category category, List<Channel> channelList) {
        // The fields are assigned before the log line, so an empty list only throws inside the
        // catch and leaves the adapter set up.
        try {

            this.mContext = context;
            this.mPlayerPresenter = playerPresenter;
            this.playerActivity = playerActivity;
            this.channelList = channelList;

            Log.e(TAG, "FavChannelAdapter: " + this.channelList.get(0).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addNewChannelToFavourite(Channel channel) {
        int position = getChannelPosition(channel);
        // Replaces the equal channel at its index; a channel not in the list gives index -1, and
        // set then throws IndexOutOfBoundsException.
        channelList.set(position, channel);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Channel getItem(int i) {
        return channelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when items are removed.
        return i;
    }

    public void deleteChannelFromView(Channel channel) {
        // Removes only the first equal channel and does nothing if none is found.
        channelList.remove(channel);
        notifyDataSetChanged();
    }

    public int getChannelPosition(Channel channel) {
        return channelList.indexOf(channel);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built here and then replaced by the stored tag when the view is
        // recycled.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fav_channel_grid_view, parent, false);
            holder.imageView = convertView.findViewById(R.id.thumb);
            holder.favIcon = convertView.findViewById(R.id.fav_icon);
            convertView.setTag(holder);
        } else {
            // View Recycle hua hai, wapas holder nikal lo (No findViewById)
            holder = (ViewHolder) convertView.getTag();
        }
        Log.e(TAG, "IS_FAV: " + channelList.get(position).getCategoryName());
        FavChannelHelper favChannelHelper = new FavChannelHelper(mContext);
        // The stream id must parse as an int, or Integer.parseInt throws NumberFormatException; a
        // new helper is created on every call.
        if (favChannelHelper.isChannelAlreadyExists(Integer.parseInt(channelList.get(position).getStreamId()))) {

            Log.e(TAG, "Position " + position + "," + channelList.get(position).getStreamId());

            // The contains check keeps repeated binds of the same channel from adding duplicates.
            if (!favChannelList.contains(channelList.get(position))) favChannelList.add(channelList.get(position));
            holder.favIcon.setVisibility(View.VISIBLE);
        } else {

            holder.favIcon.setVisibility(View.GONE);
        }

        Channel channel = channelList.get(position);
        // The icon is reloaded on every getView call, including for recycled views.
        ChannelIconLoader.loadFavThumb(mContext, holder.imageView, channel.getStreamIcon());

        return convertView;
    }

    private static class ViewHolder {
        ImageView imageView;
        ImageView favIcon;
    }
}
