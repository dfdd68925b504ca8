/*
 * Holds the fixed server endpoint strings, a connectivity-check address and a date pattern as
 * public static final constants, so every caller reads the same compile-time values.
 */
package com.bralebex.iptv.data;

public class Constant {
    public static final String PING_INTERNET_URL = "https://www.google.com/generate_204";
    public static final String BASE_URL = "http://panel-host.example:25461/";
    public static final String APP_BASE_URL = "http://panel-host.example:25500/app_api.php";
    public static final String CHANNEL_URL_URL = "http://panel-host.example:25461/get.php";
    public static final String LOGIN_URL = "http://panel-host.example:25461/panel_api.php";
    public static final String UPDATE_URL = "http://update-host.example/version";
    public static final String PACKAGE_IMAGE_BASE_URL = "http://panel-host.example:25461/images/";
    public static final String UPDATE_URL_FALLBACK = "http://panel-host.example:25461/app-update/version";
    public static final String MESSAGE_API_URL = "http://panel-host.example:25461/player_api.php?";

    public static final String VPN_API_BASE = "http://panel-host.example:25461/vpn/index.php";

    /**
     * This is a pattern in SimpleDateFormat syntax. HH is the 24-hour clock, so an afternoon time
     * prints as 15:05:09, not 03:05:09.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * This is a String.format template with positional placeholders. The first argument fills the
     * path segment after live and the second fills the segment after that.
     */
    public static final String FORMAT_REPORT_USER_URL = "http://panel-host.example:25461/live/%1$s/%2$s/1.ts";
}
