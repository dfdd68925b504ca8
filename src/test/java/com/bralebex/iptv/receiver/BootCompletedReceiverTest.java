/*
 * Sends real boot and screen-on broadcasts through Robolectric and checks what starts. A boot
 * starts LoginActivity with boot extras, and a second boot inside the debounce starts nothing. On
 * a TV, a screen-on after the boot window reopens LoginActivity. A refused start falls back to
 * BootLaunchService, which shows a notification and launches later. Other tests cover the
 * home-launcher alias: a system-flagged app disables it, and a TV box shows an autostart prompt
 * whose answer is kept in "look_tv_autostart_prefs". The started-activity and started-service
 * queues are read with getNext calls, each of which removes the entry it returns, so the order of
 * reads matters.
 */
package com.bralebex.iptv.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.login.LoginActivity;
import com.bralebex.iptv.service.BootLaunchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 25 and 26: boot and wake launch, and the TV autostart prompt. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    private Application app;
    private ShadowApplication shadowApp;
    private PackageManager pm;
    /**
     * The alias is a component in the app's own package, and the tests judge the app's choices by
     * its enabled state.
     */
    private ComponentName alias;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        pm = app.getPackageManager();
        alias = new ComponentName(app, app.getPackageName() + ".HomeLauncherAlias");
    }

    /**
     * sendBroadcast only queues delivery, and idling the main looper runs the receiver so that the
     * intents it starts can be read.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock, running delayed tasks that fall due within ms.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences autostartPrefs() {
        return app.getSharedPreferences("look_tv_autostart_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void bootLaunchesLoginOnceInsideDebounce() {
        // On the first boot, LoginActivity is started directly with method "legacy_activity", and
        // the service fallback stays unused.
        boot();
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("extra_from_boot", false));
        assertEquals("legacy_activity", started.getStringExtra("extra_boot_method"));
        assertNull(shadowApp.getNextStartedService());

        // An immediate second boot falls inside the debounce, so neither queue gets a new entry.
        boot();
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void screenOnAfterBootOpensLoginOnTvOnceInsideWakeDebounce() {
        // Screen-on handling is checked here in TV mode.
        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        boot();
        // Discards the boot launch so that the next read returns only the wake launch.
        shadowApp.getNextStartedActivity();
        // The boot launch was 46 s ago (the wall clock does not follow the looper's).
        app.getSharedPreferences("look_boot_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_boot_launch_at", System.currentTimeMillis() - 46_000).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The wake launch is marked "device_wake", which tells it apart from a boot start.
        assertEquals("device_wake", started.getStringExtra("extra_boot_method"));

        // A second screen-on right away falls inside the wake debounce and opens nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void refusedStartFallsBackToBootLaunchService() throws Exception {
        // LoginActivity cannot be started: startActivity throws and no launcher intent exists.
        ComponentName login = new ComponentName(app, LoginActivity.class);
        // With checkActivities on and LoginActivity disabled, the activity cannot be resolved,
        // which forces the receiver onto the service path.
        shadowApp.checkActivities(true);
        pm.setComponentEnabledSetting(login, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        boot();
        assertNull(shadowApp.getNextStartedActivity());
        Intent service = shadowApp.getNextStartedService();
        assertEquals(BootLaunchService.class.getName(), service.getComponent().getClassName());

        // startForeground at targetSdk 34 needs the type that the manifest declares.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                pm.getServiceInfo(service.getComponent(), 0).getForegroundServiceType());
        // Runs the service's onCreate and then onStartCommand with flags 0 and startId 1, using
        // the exact intent the receiver sent.
        Robolectric.buildService(BootLaunchService.class, service).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("look_boot_launch"));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.boot_launch_notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));

        // Once the start is allowed again, the service's delayed launch opens LoginActivity.
        pm.setComponentEnabledSetting(login, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        // After 800 ms of looper time, the service's delayed launch has run with LoginActivity
        // enabled again.
        idleFor(800);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals("foreground_service", started.getStringExtra("extra_boot_method"));
        // Two more seconds later, the service's notification has been removed.
        idleFor(2000);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void firmwareBoxKeepsItsHome() {
        // FLAG_SYSTEM marks the app as a system app, and the alias starts out enabled so that the
        // test can see boot disable it.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        // The prompt is recorded as done here without being shown, and the boot launch still goes
        // ahead.
        assertTrue(autostartPrefs().getBoolean("prompt_done", false));
        assertTrue(shadowApp.getNextStartedActivity().getBooleanExtra("extra_from_boot", false));
        assertNull(shadowApp.getNextStartedService());
    }

    /** A TV box starts LoginActivity from boot; returns the dialog shown once the login flow begins. */
    private Dialog startOnTv(LoginActivity[] out) {
        // The prompt appears only on a TV box.
        shadowOf(app.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The storage permission is granted up front, so no permission request gets in the way.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sets a fixed device id for the login flow.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // The boot extra makes LoginActivity act as if it had been launched at boot.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("extra_from_boot", true);
        // The activity is handed back through out[0], and the dialog is the return value.
        out[0] = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // 1.5 s of looper time lets the login flow post its dialog.
        idleFor(1500);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Recognises the prompt by its title text; a null dialog or a missing title_text view gives
     * false.
     */
    private boolean isPrompt(Dialog dialog) {
        TextView title = dialog == null ? null : dialog.findViewById(R.id.title_text);
        return title != null && app.getString(R.string.tv_autostart_title).equals(title.getText().toString());
    }

    @Test
    public void yesEnablesAliasAndAsksForHomeRole() {
        // Makes ROLE_HOME available in the shadow RoleManager, so that answering yes can request
        // it.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        LoginActivity[] activity = new LoginActivity[1];
        Dialog prompt = startOnTv(activity);
        assertTrue(isPrompt(prompt));
        // Yes enables the alias at once, before any role result comes back.
        prompt.findViewById(R.id.button1).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));

        ShadowActivity shadowActivity = shadowOf(activity[0]);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        // The home-role request goes out with request code 41003.
        assertEquals(41003, request.requestCode);
        assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        // Sending RESULT_OK back makes the activity show the enabled toast and store both flags.
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.tv_autostart_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(autostartPrefs().getBoolean("prompt_done", false));
        assertTrue(autostartPrefs().getBoolean("autostart_wanted", false));
    }

    @Test
    public void noIsRememberedAndPromptShowsOnce() {
        LoginActivity[] activity = new LoginActivity[1];
        Dialog prompt = startOnTv(activity);
        assertTrue(isPrompt(prompt));
        // No dismisses the dialog and leaves the alias as it was.
        prompt.findViewById(R.id.button2).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(app.getString(R.string.tv_autostart_skipped), ShadowToast.getTextOfLatestToast());
        assertTrue(autostartPrefs().getBoolean("prompt_done", false));
        // The default here is true, so this passes only if false was actually stored.
        assertFalse(autostartPrefs().getBoolean("autostart_wanted", true));
        activity[0].finish();

        // Clears the dialog record, so that the next latest-dialog read can only come from the
        // second start.
        ShadowDialog.reset();
        // With prompt_done stored, a second TV start shows no prompt, and the alias stays at its
        // default.
        assertFalse(isPrompt(startOnTv(activity)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alias));
    }
}
