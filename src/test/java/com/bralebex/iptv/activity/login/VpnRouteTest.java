/*
 * Follows LoginActivity from the expired answer through getChannelData to the VPN step and the
 * player, with the network country set on the shadow TelephonyManager and the VPN answer from
 * PanelStandIn. Before each test the LookVpnManager singleton field is cleared, so status and
 * playback state start fresh. fetchChannelsIn then builds the activity for one country and calls
 * the static presenter. A country that needs no VPN and an unknown country both reach the player;
 * a VPN country asks for consent, fails to connect, and offers retry or exit.
 */
package com.bralebex.iptv.activity.login;

import static com.bralebex.iptv.activity.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.bralebex.iptv.LookApplicationTest;
import com.bralebex.iptv.PanelStandIn;
import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.vpn.LookVpnManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The VPN route between the channel fetch (behind the subscription check) and the player, with the
 * country from the box's telephony and the VPN answer from the panel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LookApplicationTest.Box.class)
public class VpnRouteTest {
    /**
     * A class rule: one panel serves all three tests, and its request log is read to count VPN
     * config fetches.
     */
    @ClassRule
    public static final PanelStandIn panel = new PanelStandIn();
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // each test is a new process for the VPN manager
        Field instance = LookVpnManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // set(null, null) clears the static field, so nothing kept by an earlier test's manager is
        // seen through it.
        instance.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Login as far as the expired answer, then the channel fetch that lies behind that check. */
    private void fetchChannelsIn(String country) throws Exception {
        // Set before the activity is built, so the whole route sees this country.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        await(() -> dialogText(R.id.title_text).equals(app.getString(R.string.dialog_expired_title)));
        Field presenter = LoginActivity.class.getDeclaredField("mPresenter");
        presenter.setAccessible(true);
        ((LoginContract.Presenter) presenter.get(null)).getChannelData();
    }

    /**
     * Empty string while there is no dialog or no such view, so await can poll before any dialog
     * shows.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.findViewById(id) == null ? ""
                : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void assertPlayerStarted() throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Beyond the player start, the VPN manager must also allow playback.
        assertTrue(LookVpnManager.getInstance().canStartPlayback());
    }

    @Test
    public void countryWithoutVpnStartsPlayer() throws Exception {
        fetchChannelsIn("us");
        assertPlayerStarted();
        // The status joins the outcome and its reason with a colon.
        assertEquals("not_required:not_required_in_country", LookVpnManager.getInstance().getLastStatus());
        assertFalse(LookVpnManager.getInstance().isVpnRequired());
        // The Box application's queue gets an entry holding the quoted text login succeeded.
        await(() -> LookApplicationTest.queued().contains("\"login succeeded\""));
    }

    @Test
    public void unknownCountrySkipsVpn() throws Exception {
        // An empty ISO code gives geo_unknown, and the route goes on to the player without a VPN.
        fetchChannelsIn("");
        assertPlayerStarted();
        assertEquals("geo_unknown", LookVpnManager.getInstance().getLastStatus());
    }

    @Test
    public void vpnCountryFailsToConnectThenRetryOrExit() throws Exception {
        fetchChannelsIn("de");
        // the system's VPN consent screen; the user allows it
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started for a result with REQUEST_VPN_PERMISSION; receiveResult
        // with RESULT_OK answers it as if the user allowed it.
        assertEquals(LookVpnManager.REQUEST_VPN_PERMISSION, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        // no WireGuard backend on this JVM: connect fails and playback stays blocked
        await(() -> dialogText(R.id.title_text).equals("VPN Failed"));
        assertEquals("The secure connection could not be set up (connect_error).", dialogText(R.id.content_text));
        assertFalse(LookVpnManager.getInstance().canStartPlayback());

        // Config fetches are counted before Retry: pressing it must fetch the config exactly once
        // more and ask for consent again.
        long configRequests = panel.log.stream().filter(l -> l.contains("/vpn/index.php")).count();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(configRequests + 1, panel.log.stream().filter(l -> l.contains("/vpn/index.php")).count());

        // Still running after the retry, so the exit button below is what finishes it.
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        await(() -> dialogText(R.id.title_text).equals("VPN Failed"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(activity.isFinishing());
    }
}
