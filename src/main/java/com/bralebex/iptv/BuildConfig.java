package com.bralebex.iptv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bralebex.iptv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "releaseConfig";
    public static final int VERSION_CODE = 68;
    public static final String VERSION_NAME = "5.3.7";
    public static final long BUILD_TIME = 1783517379490L;
    public static final String POSTHOG_API_KEY = "YOUR_POSTHOG_API_KEY";
    public static final String POSTHOG_HOST = "https://eu.i.posthog.com";

    public static final boolean USE_DELTA_SYNC = true;
}
