/*
 * Builds an analytics configuration from the given key, host and debug flag, then installs it for
 * the application in one call.
 */
package com.bralebex.iptv;

import android.app.Application;

import com.posthog.PersonProfiles;
import com.posthog.android.PostHogAndroid;
import com.posthog.android.PostHogAndroidConfig;

/**
 * PostHog initialization.
 */
final class PostHogBootstrap {

    private PostHogBootstrap() {
    }

    static void setup(Application app, String apiKey, String host, boolean debug) {
        PostHogAndroidConfig config = new PostHogAndroidConfig(apiKey, host);
        config.setCaptureApplicationLifecycleEvents(true);
        config.setCaptureScreenViews(true);
        config.setCaptureDeepLinks(true);
        // Profiles are kept only for identified persons, which matches the device identify call
        // made after a successful setup.
        config.setPersonProfiles(PersonProfiles.IDENTIFIED_ONLY);
        config.setSessionReplay(false);
        config.setDebug(debug);
        // Capture uncaught exceptions automatically.
        config.getErrorTrackingConfig().setAutoCapture(true);
        // Setup comes after every option is set, so the library starts with the full
        // configuration.
        PostHogAndroid.Companion.setup(app, config);
    }
}
