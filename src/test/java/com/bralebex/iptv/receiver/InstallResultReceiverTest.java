/*
 * Sends the PackageInstaller completion broadcast with STATUS_SUCCESS for the app's own package
 * and checks what follows. The pending version in LookUpdatePrefs must be reset to 0, the failure
 * mark for 69 must no longer defer, and LoginActivity must restart with extra_post_update, which
 * shows its setup overlay.
 */
package com.bralebex.iptv.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.LocalServer;
import com.bralebex.iptv.activity.login.LoginActivity;
import com.bralebex.iptv.util.LookUpdatePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallResultReceiverTest {

    @Test
    public void successfulInstallClearsUpdateStateAndRelaunchesWithSetupOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The box has no su (this host's own su must never be run by a test).
        LookUpdatePrefs.setPendingVersion(app, 69);
        LookUpdatePrefs.markUpdateFailed(app, 69);

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(InstallResultReceiver.ACTION_INSTALL_COMPLETE)
                .setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.bralebex.iptv"));
        // The relaunch may start asynchronously; peek waits without removing the intent that
        // getNextStartedActivity reads below.
        LocalServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(0, LookUpdatePrefs.getPendingVersion(app));
        assertFalse(LookUpdatePrefs.shouldDeferUpdate(app, 69));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("extra_post_update", false));

        // Building LoginActivity from the relaunch intent itself shows that extra_post_update
        // alone turns the overlay on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relaunch).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.setup_overlay).getVisibility());
    }
}
