/*
 * Points the process's default network at a VPN network and later releases it. bindProcessToVpn
 * binds to the first network from getAllNetworks that reports VPN transport and returns the bind
 * result. unbind passes null to restore the system default. Both do nothing below API 23, where
 * bindProcessToNetwork is unavailable, and both log failures instead of throwing.
 */
package com.bralebex.iptv.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

/** Binds app process traffic to the VPN network (wg tunnel). */
public final class LookVpnNetwork {
    private static final String TAG = "LookVpnNetwork";

    private LookVpnNetwork() {
    }

    public static boolean bindProcessToVpn(Context appCtx) {
        if (appCtx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appCtx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            // When several VPN networks exist, the choice follows the order of getAllNetworks.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    boolean ok = cm.bindProcessToNetwork(n);
                    Log.i(TAG, "bindProcessToNetwork=" + ok + " network=" + n);
                    return ok;
                }
            }
            Log.w(TAG, "no VPN network found to bind");
        } catch (Exception e) {
            Log.w(TAG, "bindProcessToVpn", e);
        }
        return false;
    }

    public static void unbind(Context appCtx) {
        if (appCtx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) appCtx.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception e) {
            Log.w(TAG, "unbind", e);
        }
    }
}
