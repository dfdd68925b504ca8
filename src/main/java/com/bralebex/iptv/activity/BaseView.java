/*
 * Lets a presenter ask its view for two contexts, getContext and getAppContext.
 */
package com.bralebex.iptv.activity;

import android.content.Context;

public interface BaseView<T> {

    Context getContext();

    Context getAppContext();
}
