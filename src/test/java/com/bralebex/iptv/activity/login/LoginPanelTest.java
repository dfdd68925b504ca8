/*
 * Drives LoginActivity against the PanelStandIn class rule, whose account check ends in the
 * expired answer. Before each test the storage permission and a fixed ANDROID_ID are set, the
 * activity is built, and the run waits until the latest dialog carries the expired title. One test
 * then works the expired dialog's two buttons. The other reaches the activity's static presenter
 * by reflection and calls getChannelData, the step behind the account check, to follow the route
 * to the player and into the channel database.
 */
package com.bralebex.iptv.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.bralebex.iptv.PanelStandIn;
import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.LocalServer;
import com.bralebex.iptv.activity.player.PlayerActivity;
import com.bralebex.iptv.activity.renew.RenewActivity;
import com.bralebex.iptv.data.bean.Category;
import com.bralebex.iptv.data.bean.Channel;
import com.bralebex.iptv.sync.ChannelSyncHelper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** The login screen against the panel stand-in (stubs/panel), which answers every account expired. */
@RunWith(RobolectricTestRunner.class)
public class LoginPanelTest {
    /**
     * A class rule, so one panel serves both tests and is up before the first setUp runs.
     */
    @ClassRule
    public static final PanelStandIn panel = new PanelStandIn();
    private Application app;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fixed so the expired dialog's text can be checked: the dialog shows this id in upper
        // case, A1B2C3D4E5F6.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        // update check (version 68: none newer) -> account validation -> the expired answer
        LocalServer.await(() -> dialogText(R.id.title_text).equals(app.getString(R.string.dialog_expired_title)));
    }

    /**
     * Gives an empty string while there is no dialog or no such view, so await can poll it from
     * before the first dialog without a null check.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.findViewById(id) == null ? ""
                : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void expiredDialogNamesAccountAndOffersRenewAndExit() {
        // getShownDialogs keeps every dialog shown so far, so a progress dialog counts here even
        // if it has already been closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertTrue(dialogText(R.id.content_text).contains("A1B2C3D4E5F6"));
        Dialog expired = ShadowDialog.getLatestDialog();

        expired.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult renew = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RenewActivity.class.getName(), renew.intent.getComponent().getClassName());
        assertEquals(0, renew.requestCode);

        // Checked first, so the next assertion proves that the exit button, and nothing earlier,
        // finishes the activity.
        assertFalse(activity.isFinishing());
        expired.findViewById(R.id.button2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelFetchBehindCheckFillsDatabaseAndStartsPlayerWithMessage() throws Exception {
        // Read with get(null), which works only because mPresenter is a static field; it is
        // private, hence setAccessible.
        Field field = LoginActivity.class.getDeclaredField("mPresenter");
        field.setAccessible(true);
        ((LoginContract.Presenter) field.get(null)).getChannelData();

        // peek leaves the intent in the queue, so getNextStartedActivity below returns the same
        // one.
        LocalServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Welcome! Scheduled maintenance on Sunday 03:00-04:00.", player.getStringExtra("message"));
        assertTrue(activity.isFinishing());

        // The list is the assertion message, so a failure shows the names the database really
        // holds.
        List<String> names = ChannelSyncHelper.loadChannelsFromDb(app).stream().map(Channel::getName)
                .collect(Collectors.toList());
        assertTrue(names.toString(), names.contains("News 24") && !names.contains("Old Racing"));
        List<Category> categories = ChannelSyncHelper.loadCategoriesFromDb(app);
        assertEquals("All Channels", categories.get(0).getCategoryName());
        assertEquals("Favourites", categories.get(categories.size() - 1).getCategoryName());
    }
}
