/*
 * Checks that resuming PlayerActivity runs the update check at most once a week. It does this by
 * reading the "last_version_check_at" stamp in the "look_update_prefs" preferences: a check that
 * runs rewrites the stamp, and a skipped check leaves it unchanged.
 */
package com.bralebex.iptv.activity.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralebex.iptv.util.LookUpdatePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** PlayerActivity.onResume runs the silent LookUpdateBackground check at most once a week. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyUpdateCheckTest {

    @Test
    public void weeklyCheckRunsAtMostOnceAWeek() {
        // The box has no su (this host's own su must never be run by a test).
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("look_update_prefs", Context.MODE_PRIVATE);
        // The first start must write a non-zero stamp, because 0 is the default returned when the
        // key is absent.
        ActivityController<PlayerActivity> player = PlayerTestSupport.start(null);
        long checkedAt = prefs.getLong("last_version_check_at", 0);
        assertTrue(checkedAt > 0);

        // With the stamp T, this is T minus WEEK_MS plus 60 s, one minute short of a week old, so
        // the next resume must leave it untouched.
        long lessThanAWeekAgo = checkedAt - LookUpdatePrefs.WEEK_MS + 60_000;
        prefs.edit().putLong("last_version_check_at", lessThanAWeekAgo).commit();
        player.pause().resume();
        assertEquals(lessThanAWeekAgo, prefs.getLong("last_version_check_at", 0));

        // A stamp exactly WEEK_MS old counts as due, so resuming must write a new stamp no earlier
        // than T.
        prefs.edit().putLong("last_version_check_at", checkedAt - LookUpdatePrefs.WEEK_MS).commit();
        player.pause().resume();
        assertTrue(prefs.getLong("last_version_check_at", 0) >= checkedAt);
    }
}
