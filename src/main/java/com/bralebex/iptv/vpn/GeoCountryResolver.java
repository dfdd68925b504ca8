package com.bralebex.iptv.vpn;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Country the box is in, for LookVpnManager's VPN decision.
 */
public final class GeoCountryResolver {

    private GeoCountryResolver() {
    }

    /**
     * ISO country code (upper case) of the mobile network, else of the SIM; empty when neither is
     * known (most TV boxes), which makes LookVpnManager skip the VPN.
     */
    public static String resolveCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String iso = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getSimCountryIso();
        }
        return iso == null ? "" : iso.trim().toUpperCase(Locale.ROOT);
    }
}
