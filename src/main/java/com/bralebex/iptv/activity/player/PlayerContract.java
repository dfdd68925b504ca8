/*
 * Defines the two sides of the player screen: a Presenter that supplies categories and channel
 * lists and moves playback between channels, and a View that opens a channel, shows error and
 * inactive states, and takes a refreshed catalog. The View is bound to this Presenter type through
 * BaseView.
 */
package com.bralebex.iptv.activity.player;

import com.bralebex.iptv.activity.BasePresenter;
import com.bralebex.iptv.activity.BaseView;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;

import java.util.ArrayList;
import java.util.List;

interface PlayerContract {


    interface Presenter extends BasePresenter {

        Channel getChannel();

        void syncCatalogFromServer();

        void setFavToList(Channel oldChannel, Channel newChannel);


        void login();

        void onStreamPlaybackError();

        List<Category> getCategories();

        /**
         * Overloads getChannels, taking either a list of channels or a Category; the grid adapter
         * fetches its list through the Category form.
         */
        ArrayList<Channel> getChannels(List<Channel> channels);

        void openChannel();

        void openChannel(int channelIndex);

        void openNextChannel();

        void openPreviousChannel();

        void saveLastPlayedChannel();

        void timeShiftChannel(int timeShift);

        int getChannelCount();

        int getCurrentChannelIndex();
        ArrayList<Channel> getChannels(Category category);

        List<Channel> getChannels();
        void deleteChannelFromList(Channel channel);
        void deleteChannelFromAllList(Channel channel);
        void messageContinuousAPI();

    }

    /**
     * openChannel(Channel) has the same signature as the PlayerActivity method that the grid
     * adapter calls on click.
     */
    interface View extends BaseView<PlayerContract.Presenter> {

        void openChannel(Channel channel);

        void showNetworkError();

        void showServiceTimeout();

        void timeShiftChannel(int timeShift, int streamId);

        void showInactive(String message);

        /**
         * Receives the channel list together with its category list in a single call.
         */
        void refreshChannelCatalog(ArrayList<Channel> channelArrayList, List<Category> listCategories);

        void dismissChannelsView();

    }

}
