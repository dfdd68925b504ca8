/*
 * Works out a device's account ID and network details and drives a front-panel display via a
 * broadcast. getUserAccount first tries a serial-derived ID: getDeviceID extracts an
 * uppercase/digit run from Build.SERIAL, getEmbeddedIDAsUserAccount matches a model part against
 * the convertPrefix table, and the four-digit code from that table is joined to the serial's last
 * four characters. When that yields nothing, the Wi-Fi MAC is used, read by an API-level-dependent
 * method, and ANDROID_ID is the last resort. The firmware-box checks reuse the same serial lookup,
 * and isFirmwareManagedBox also accepts a system-app install.
 */
package com.bralebex.iptv.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformUtil {
    private static final String TAG = PlatformUtil.class.getName();

    /**
     * Line ID used as USER_ACCOUNT. Prefers the ID derived from the device serial,
     * falling back to the MAC address (or ANDROID_ID) when no serial mapping exists.
     */
    public static String getUserAccount(Context context) {
        // A null or empty serial-derived ID sends the lookup to the MAC/ANDROID_ID path, so the
        // result is never null unless ANDROID_ID itself is null.
        String embeddedAccount = getEmbeddedIDAsUserAccount();
        if (!TextUtils.isEmpty(embeddedAccount)) {
            return embeddedAccount;
        }
        return getMacAddressAsUserAccount(context);
    }

    /**
     * Returns true when the device has a serial that maps to a LINE id.
     * Always false above API level 25.
     */
    public static boolean isEmbeddedFirmwareBox(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return false;
        }
        return hasEmbeddedLineId();
    }

    /** True when Android serial maps to a known prefix (not ANDROID_ID fallback). */
    public static boolean hasEmbeddedLineId() {
        return !TextUtils.isEmpty(getEmbeddedIDAsUserAccount());
    }

    /**
     * True when the app is installed as a system app or the device has an embedded LINE ID.
     */
    public static boolean isFirmwareManagedBox(Context context) {
        if (context == null) return false;
        // Unlike isEmbeddedFirmwareBox, this check has no API-level cap, and the system-app test
        // runs before the serial lookup.
        return RootMigrationHelper.isSystemApp(context) || hasEmbeddedLineId();
    }

    //Send LED Display Value
    public static void sendLedDisplayValue(Context context, int channelId) {
        Intent intent = new Intent();
        intent.setAction("vfd.action.set_channel");
        // Passing -1 sends the broadcast with no channel extra at all.
        if (channelId != -1) {
            intent.putExtra("channelNumber", channelId);
        }
        context.sendBroadcast(intent);
    }


    private static String getEmbeddedIDAsUserAccount() {

        //Get Device Serial Number
        String devID = getDeviceID();
        // The length guard makes sure the last-four-characters substring below always has enough
        // characters.
        if (TextUtils.isEmpty(devID) || devID.length() < 8) {
            return null;
        }
        //Regular Expression Build
        Pattern pattern = Pattern.compile("[A-Z0-9]+[A-Z]+");
        // The pattern is greedy, so on an all-uppercase/digit ID it matches from the start up to
        // the last letter, e.g. "AB12CD345678" gives "AB12CD".
        Matcher matcher = pattern.matcher(devID);

        if (!matcher.find()) {
            return null;
        }

        String prefix = convertPrefix(matcher.group());
        // Any match that is not a key in the convertPrefix table, such as "AB12CD", returns null,
        // which makes the caller fall back to the MAC.
        if (TextUtils.isEmpty(prefix)) {
            return null;
        }

        // A table hit joins the four-digit code with the ID's last four characters, so for a
        // serial ending in "5678" the result is the code followed by "5678", eight characters in
        // all.
        return prefix + devID.substring(devID.length() - 4, devID.length());

    }

    //Get Line ID (MAC Address)
    public static String getMacAddressAsUserAccount(Context context) {

        //MAC
        String userAccount;
        // From API 23 the MAC is read from the wlan0 interface instead of WifiInfo, which answers
        // a fixed dummy there; both paths return uppercase hex without colons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            userAccount = getWifiMacAddressM(context);
        } else {
            userAccount = getWifiMacAddress(context);
        }

        // A null or empty MAC from either reader falls through to ANDROID_ID, which is uppercased
        // but not reformatted into MAC form.
        if (!TextUtils.isEmpty(userAccount)) {
            return userAccount;
        }

        //No MAC available, fall back to ANDROID_ID
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e(TAG, "ANDROID_ID");
        return androidId.toUpperCase();
    }

    public static String androidIdToMacFormat(String value) {
        // Null, and any value shorter than 12 characters, is returned unchanged.
        if (value == null || value.length() < 12) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        // Splits into 2-character groups joined by colons, e.g. "a1b2c3d4e5f6" becomes
        // "A1:B2:C3:D4:E5:F6"; a 16-character value gives 8 groups and an odd length ends in one
        // character.
        for (int i = 0; i < value.length(); i += 2) {
            sb.append(value.substring(i, Math.min(i + 2, value.length())).toUpperCase());
            // A colon is added only while at least one more character follows the current pair, so
            // no trailing colon is written.
            if (i < value.length() - 2) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    private static String convertPrefix(String devNo) {
        // The match is exact and case-sensitive; only the listed strings map to a code, and
        // everything else returns null.
        switch (devNo) {
            case "S20EC05CSC":
                return "0004";
            case "V20SEC2CSC":
                return "0001";
            case "V20EC06CSC":
                return "0002";
            case "V20EC11CSC":
                return "0003";
            case "EC05V16CSC":
                return "0005";
            case "EC05V16ETV":
                return "0006";
            case "EC06V16CSC":
                return "0007";
            case "EC06V16ETV":
                return "0008";
            case "EC08V16ETV":
                return "0009";
            case "EC02V12CSC":
                return "0010";
            case "EC02V12ETV":
                return "0011";
            case "EC08V12CSC":
                return "0012";
            case "EC08V12ETV":
                return "0013";
            case "EC01V09ET":
                return "0014";
            case "EC04V09ET":
                return "0015";
            case "V20EC10CSC":
                return "0016";
            case "V20EC15CSC":
                return "0017";
            case "V918EC6ETV":
                return "0018";
            case "V20EC05ETV":
                return "0019";
            case "V20EC05CSC":
                return "0020";
            case "EC03V18ETV":
                return "0021";
            case "EC06V18ETV":
                return "0022";
            case "EC10V18ETV":
                return "0023";
            case "EC12V18ETV":
                return "0024";
            case "ECTV":
                return "0025";
            case "V20EC16CSC":
                return "0026";
            case "V24EC17CSC":
                return "0027";
            case "V24EC17ETV":
                return "0028";
            default:
                return null;
        }
    }

    //Get MAC Address
    public static String getWifiMacAddress(Context context) {
        String macAddr = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) == false) {
            //we need wlan0 to be up
            wifiManager.getWifiState();
        }

        // A null WifiInfo or a null MAC yields null, and getMacAddressAsUserAccount then falls
        // back to ANDROID_ID.
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        macAddr = info.getMacAddress();
        if (macAddr == null) {
            return null;
        }

        // The colons are stripped and the letters uppercased, so "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF".
        macAddr = macAddr.replaceAll(":", "").toUpperCase();
        return macAddr;
    }

    public static String getLocalIpAddress() {


        try {
            // Interfaces and their addresses are walked in enumeration order, and the first
            // non-loopback address is returned, whether IPv4 or IPv6.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // A SocketException is only logged, and the method then returns null just as it does
            // when no non-loopback address exists.
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    private static String getWifiMacAddressM(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) == false) {
            //we need wlan0 to be up
            wifiManager.getWifiState();
        }

        try {

            // When there is no wlan0 interface or it has no hardware address, the method returns
            // null.
            NetworkInterface wifiInterface = NetworkInterface.getByName("wlan0");
            if (wifiInterface != null) {

                byte[] macBytes = wifiInterface.getHardwareAddress();
                if (macBytes != null) {

                    StringBuilder buf = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X gives two uppercase hex digits per byte, negative bytes included,
                        // so a 6-byte address becomes 12 characters, e.g. 0xAA prints as "AA".
                        buf.append(String.format("%02X", b));
                    }

                    return buf.toString().trim().replaceAll(":", "").toUpperCase();
                }
            }

        } catch (Exception ex) {
            // Any exception is printed and reported as null, so the caller's ANDROID_ID fallback
            // takes over.
            ex.printStackTrace();
        }
        return null;
    }


    private static String getDeviceID() {

        //Regular Expression Build
        Pattern pattern = Pattern.compile("[A-Z0-9]+");

        //Get Device Serial Number
        String serial = Build.SERIAL;
        if (TextUtils.isEmpty(serial)) {
            return null;
        }

        // Only the first run of uppercase letters and digits is kept, so lowercase letters or
        // separators end it; for example "ab12-CD" yields "12".
        Matcher matcher = pattern.matcher(serial);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }


    /**
     * Reads the whole file in 24-byte chunks and returns it trimmed, decoded with the platform
     * default charset; it returns null on an IOException.
     */
    private static String readFile(final String file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(file));
            byte[] bs = new byte[24];

            int count = 0;

            while ((count = fis.read(bs)) != -1) {
                baos.write(bs, 0, count);
            }


            return baos.toString().trim();

        } catch (IOException iOE) {
            iOE.printStackTrace();
            return null;
        } finally {
            try {
                fis.close();
                baos.close();
            } catch (Exception e) {

            }
        }
    }

}
