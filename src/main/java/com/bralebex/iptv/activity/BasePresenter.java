/*
 * Lifecycle pair, subscribe and unsubscribe, that screen presenters such as
 * LoginContract.Presenter extend.
 */
package com.bralebex.iptv.activity;

public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
