/*
 * Pairs the login presenter's three calls (login, channel fetch, user validation) with the view
 * callbacks it reports through: showing and hiding the login and background views, one message
 * callback per failure kind, and the hand-off to the player.
 */
package com.bralebex.iptv.activity.login;

import com.bralebex.iptv.activity.BasePresenter;
import com.bralebex.iptv.activity.BaseView;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;

import java.util.ArrayList;

/**
 * Contract between the login screen and its presenter.
 */
interface LoginContract {

    interface Presenter extends BasePresenter {

        void login();

        void getChannelData();

        void validateUser();
    }

    interface View extends BaseView<Presenter> {

        void showLogin();

        void showBackground();

        void dismissBackground();

        void dismissLogin();

        void showIllegalArgs();

        void invalidCredentials(String account);

        void showServiceTimeOut();

        void showUnauthorizedUser(String account);

        void showInactiveUser(String account);

        void showNetworkError();

        void showConnectionReject(String account);

        /**
         * Carries the channel list, the category list and the account together, so the player
         * screen starts with everything the login step fetched.
         */
        void startPlayerActivity(ArrayList<Channel> channelArrayList, ArrayList<Category> categoryArrayList,
                                 String account);

        void reportUser(String account);
    }
}
