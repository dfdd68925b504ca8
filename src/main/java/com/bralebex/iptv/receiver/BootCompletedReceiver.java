/*
 * Receives boot broadcasts and passes the raw action string on, so LookBootLauncher decides which
 * actions to act on.
 */
package com.bralebex.iptv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralebex.iptv.util.LookBootLauncher;

/**
 * Hands BOOT_COMPLETED / QUICKBOOT_POWERON to LookBootLauncher, which opens LoginActivity.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so the hand-off must stay short.
        LookBootLauncher.handleBootCompleted(context, intent.getAction());
    }
}
