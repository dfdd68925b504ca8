/*
 * Tests the update step that LoginActivity runs before it validates the account, and
 * LookUpdateApkTask's download and install, against a LocalServer whose answers each test steers
 * through the version and fileServed fields. validations() counts account-status requests, which
 * tells whether login went on past the update step: the count stays 0 while a prompt or an install
 * holds it. downloadIsSignedWith sets the box's own signature and the one the package manager
 * reports for the downloaded file, so the signature comparison can be made to pass or fail. The
 * cases are no newer version, Skip, Update Now on a phone and on a TV box, a foreign signature and
 * a failed download.
 */
package com.bralebex.iptv.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralebex.iptv.R;
import com.bralebex.iptv.activity.LocalServer;
import com.bralebex.iptv.util.LookUpdateApkTask;
import com.bralebex.iptv.util.LookUpdatePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The update check at login (LoginPresenter.checkUpdate) and the download and install behind its
 * prompt, against a test server for the version record, the update file and the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Version 69 is newer than 68, the record noNewerVersionClearsUpdateStateAndValidates uses as
     * not newer; several tests assert on 69 through LookUpdatePrefs.
     */
    private static final String NEWER = "{\"version\":69,\"downloadUrl\":\"http://updates.example/update.apk\"}";
    private Application app;
    private LocalServer server;
    /**
     * Read by the server on every /version request, so a test changes the answer by assigning this
     * before startLogin.
     */
    private String version;
    /**
     * When false, /update.apk answers 404 while still sending the body.
     */
    private boolean fileServed = true;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // The box has no su (this host's own su must never be run by a test).
        version = NEWER;
        // The handler gets each request's port and path: port 25500 answers 500, /version the
        // current version field, /update.apk 4096 bytes of A with 200 or 404, and any other path a
        // short HTML page.
        server = new LocalServer((port, path, body) -> port == 25500 ? new String[] {"500", "error"}
                : path.equals("/version") ? new String[] {"200", version}
                : path.equals("/update.apk") ? new String[] {fileServed ? "200" : "404", "A".repeat(4096)}
                : new String[] {"200", "<html>google</html>"}, 80, 25500);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void startLogin() {
        Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
    }

    private long validations() {
        // Each account validation shows up as one request body naming this action, so 0 means
        // login is still held at the update step.
        return server.requests.stream().filter(r -> r.contains("\"action\":\"account-status\"")).count();
    }

    private static Dialog awaitPrompt() throws InterruptedException {
        LocalServer.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button1) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The file the server sends is com.bralebex.iptv signed with this certificate; the box's own is "0a0b". */
    private void downloadIsSignedWith(String cert) {
        // Install permission is granted so the flow does not stop to ask for it, and the box's own
        // package gets the signature 0a0b.
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing("0a0b");
        PackageInfo apk = new PackageInfo();
        apk.packageName = "com.bralebex.iptv";
        apk.applicationInfo = new ApplicationInfo();
        apk.signingInfo = signing(cert);
        // Registered for the exact path the download writes, cache/ota/update.apk, so reading that
        // archive yields this package and signature.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "ota/update.apk").getPath(), apk);
    }

    private static SigningInfo signing(String cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(cert)});
        return info;
    }

    @Test
    public void noNewerVersionClearsUpdateStateAndValidates() throws Exception {
        // 68 is not newer; a skip of 69 is stored first so the test can see the check clear it.
        version = "{\"version\":68,\"downloadUrl\":\"http://updates.example/update.apk\"}";
        LookUpdatePrefs.markUserSkipped(app, 69);
        startLogin();
        LocalServer.await(() -> validations() == 1);
        assertFalse(LookUpdatePrefs.shouldDeferUpdate(app, 69));
        // No dialog with buttons ever carried the update title, so no prompt appeared.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.button1) != null
                && text(d, R.id.title_text).equals(app.getString(R.string.dialog_update_apk_msg))));
    }

    @Test
    public void newerVersionPromptsAndSkipDefersItAtTheNextCheck() throws Exception {
        startLogin();
        Dialog prompt = awaitPrompt();
        assertEquals(app.getString(R.string.dialog_update_apk_msg), text(prompt, R.id.title_text));
        assertEquals("Update Now", text(prompt, R.id.button1));
        assertEquals("Skip", text(prompt, R.id.button2));
        // The prompt holds login: no validation happens before the user answers.
        assertEquals(0, validations());

        prompt.findViewById(R.id.button2).performClick();
        LocalServer.await(() -> validations() == 1);
        // After Skip, login goes on and 69 is now deferred.
        assertTrue(LookUpdatePrefs.shouldDeferUpdate(app, 69));

        startLogin();
        LocalServer.await(() -> validations() == 2);
        // Shown dialogs pile up across both launches, so a count of one Skip button means the
        // second launch, with 69 deferred, showed no prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.button2) != null
                && text(d, R.id.button2).equals("Skip")).count());
    }

    @Test
    public void updateNowDownloadsIntoCacheAndCommitsInstallSession() throws Exception {
        downloadIsSignedWith("0a0b");
        startLogin();
        awaitPrompt().findViewById(R.id.button1).performClick();
        LocalServer.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pb_update_progress) != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Waiting for a session first means the checks below run after the download has been
        // handed to the installer.
        LocalServer.await(() -> !installer.getAllSessions().isEmpty());

        // 4096 bytes, the whole body the server sends for /update.apk.
        assertEquals(4096, new File(app.getCacheDir(), "ota/update.apk").length());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_update_progress)).getProgress());
        assertEquals("100%", text(progress, R.id.update_percent));
        assertEquals(app.getString(R.string.update_download_installing), ShadowToast.getTextOfLatestToast());
        // Login is not validated while an install is under way.
        assertEquals(0, validations());

        // The installer asks for the user's confirmation: its screen opens.
        int session = installer.getAllSessions().get(0).getSessionId();
        // The status IntentSender the session holds is read out of its shadow; sending it
        // STATUS_PENDING_USER_ACTION with an EXTRA_INTENT is how the installer asks the app to
        // open its confirmation screen, and the app is expected to start that intent.
        android.content.IntentSender status = ReflectionHelpers.getField(
                org.robolectric.shadow.api.Shadow.extract(installer.openSession(session)), "statusReceiver");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        LocalServer.await(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && confirm.getAction().equals(started.getAction());
        });
    }

    @Test
    public void installOfOtherSignatureWithoutRootIsBlockedAndLoginGoesOn() throws Exception {
        // 0c0d differs from the box's 0a0b, so the install is blocked: a mismatch toast, no
        // session, and login goes on to validate.
        downloadIsSignedWith("0c0d");
        startLogin();
        awaitPrompt().findViewById(R.id.button1).performClick();
        LocalServer.await(() -> validations() == 1);
        assertEquals(app.getString(R.string.update_signature_mismatch), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void downloadFailureShowsToastAndLoginGoesOn() throws Exception {
        // /update.apk answers 404 here; the failure both lets login go on and defers 69.
        fileServed = false;
        startLogin();
        awaitPrompt().findViewById(R.id.button1).performClick();
        LocalServer.await(() -> validations() == 1);
        assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(LookUpdatePrefs.shouldDeferUpdate(app, 69));
    }

    @Test
    public void tvBoxInstallsThroughFileProviderView() throws Exception {
        // In television mode the install goes through an ACTION_VIEW of the file's content URI
        // rather than an installer session, which the last assertion checks.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        downloadIsSignedWith("0a0b");
        // LookUpdateApkTask is called directly, with a plain Activity as host and without the
        // login screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the anonymous listener can set a flag that the test then reads.
        boolean[] started = new boolean[1];
        LookUpdateApkTask.downloadAndInstall(host, "http://updates.example/update.apk", 69, null,
                new LookUpdateApkTask.Listener() {
                    public void onInstallStarted() { started[0] = true; }
                    public void onInstallBlocked() { }
                    public void onDownloadFailed() { }
                });
        LocalServer.await(() -> started[0]);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.bralebex.iptv.provider/ota/update.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
