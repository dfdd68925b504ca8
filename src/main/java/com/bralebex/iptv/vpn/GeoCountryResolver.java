package com.bralebex.iptv.vpn;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/** ISO country of the box from what the device knows (mobile network, then SIM); empty when unknown. */
public final class GeoCountryResolver {

    private GeoCountryResolver() {
    }

    public static String resolveCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String iso = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getSimCountryIso();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.ROOT);
    }
}
