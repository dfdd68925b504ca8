package com.bralebex.iptv.util;

import android.view.KeyEvent;

public class Constants {

    /** Starts, or cancels, moving the selected channel in the channel grid (ChannelGridView). */
    public static final int KEY_MOVE_CHANNEL = KeyEvent.KEYCODE_PROG_GREEN;
}
