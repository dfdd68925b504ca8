/*
 * Decides whether playback needs a tunnel, and brings one up before any stream opens. Callers
 * register a RouteReadyListener through prepareRouteBeforePlayback, and the first call queues
 * runSetup on a single-thread executor. runSetup resolves country, account and device id, fetches
 * a config, asks for VPN consent on the UI thread when needed, and passes the config to
 * connectTunnel. Each handled outcome ends in completeSetup, which records whether the tunnel is
 * up, flips routeReady once and posts the queued listeners on the main thread. The consent-dialog
 * path finishes only when onActivityResult is forwarded, and resetSetupState clears both gating
 * flags so a later call can start over.
 */
package com.bralebex.iptv.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bralebex.iptv.util.BoxLineId;
import com.bralebex.iptv.util.LookUserAgent;
import com.bralebex.iptv.util.PlatformUtil;
import com.bralebex.iptv.util.RootMigrationHelper;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WireGuard VPN controller driven by the resolved geo country and the server's VPN config.
 * Route prepare may run in background, but playback starts only after VPN state is resolved.
 */
public final class LookVpnManager {
    /**
     * Request code for the system VPN consent screen; onActivityResult ignores any other code.
     */
    public static final int REQUEST_VPN_PERMISSION = 7717;
    private static final String TAG = "LookVpnManager";
    /**
     * Upper bound on how long the executor waits for the thread that brings the tunnel UP.
     */
    private static final long CONNECT_TIMEOUT_SEC = 15L;
    /**
     * Pause after binding to the tunnel and before the first panel probe; it applies only when a
     * tunnel is required.
     */
    private static final long ROUTE_SETTLE_MS = 3000L;
    /**
     * Each probe attempt has 8 s connect and 8 s read timeouts, followed by a 1 s pause, so the
     * worst case is about 3 × 17 s = 51 s.
     */
    private static final int PANEL_PROBE_RETRIES = 3;
    private static final int PANEL_PROBE_TIMEOUT_MS = 8000;

    /**
     * Invoked on the main thread once setup finishes, with vpnConnected as read when the posted
     * callback runs.
     */
    public interface RouteReadyListener {
        void onRouteReady(boolean vpnConnected);
    }

    private static LookVpnManager sInstance;

    /**
     * With a single worker, runSetup and connectTunnel jobs run one at a time, in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are added and drained only while synchronized on this list.
     */
    private final CopyOnWriteArrayList<RouteReadyListener> pendingListeners = new CopyOnWriteArrayList<>();
    /**
     * Set by the first beginSetupIfNeeded, so only one runSetup is queued until resetSetupState
     * clears it.
     */
    private final AtomicBoolean setupStarted = new AtomicBoolean(false);
    /**
     * Becomes true once per setup round in completeSetup; later completeSetup calls skip listener
     * notification.
     */
    private final AtomicBoolean routeReady = new AtomicBoolean(false);

    /**
     * Backend and tunnel are created on the first connectTunnel and then reused; isTunnelUp and
     * safeDown treat null as no tunnel.
     */
    private Backend backend;
    private LookWgTunnel tunnel;
    /**
     * Holds the config between runSetup and the consent outcome; each reader clears it right after
     * taking it.
     */
    private volatile String pendingConfigText;
    private volatile Activity permissionActivity;
    private volatile boolean vpnRequired;
    private volatile boolean vpnConnected;
    /**
     * Step or outcome tag that is overwritten at each stage; the not_required: form carries the
     * server's reason.
     */
    private volatile String lastStatus = "idle";

    /**
     * Creates the shared instance on first use under the class lock.
     */
    public static LookVpnManager getInstance() {
        if (sInstance == null) {
            synchronized (LookVpnManager.class) {
                if (sInstance == null) {
                    sInstance = new LookVpnManager();
                }
            }
        }
        return sInstance;
    }

    private LookVpnManager() {
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public boolean isRouteReady() {
        return routeReady.get();
    }

    public boolean isVpnConnected() {
        return vpnConnected;
    }

    public boolean isVpnRequired() {
        return vpnRequired;
    }

    /** True when playback may start (VPN up when it is required). */
    public boolean canStartPlayback() {
        // vpnRequired starts false, so this returns true until a fetched config demands a tunnel.
        return !vpnRequired || vpnConnected;
    }

    /**
     * Ensure geo/API/VPN is resolved before any stream opens. Callback fires only when route is ready.
     */
    public void prepareRouteBeforePlayback(Activity activity, RouteReadyListener listener) {
        // Without an activity nothing is queued and setup does not start, so the listener is never
        // called.
        if (activity == null) {
            return;
        }
        // A finished round that needed a tunnel but ended without one is discarded, so this call
        // runs setup again instead of reporting the failed route.
        if (routeReady.get() && vpnRequired && !vpnConnected) {
            resetSetupState();
        }
        if (listener != null) {
            // Under the lock that completeSetup notifies under, so a listener added here is either
            // in its list or finds the route ready.
            synchronized (pendingListeners) {
                if (routeReady.get()) {
                    // The route is already resolved, so the answer is still delivered
                    // asynchronously on the main thread, as in the queued path.
                    mainHandler.post(() -> listener.onRouteReady(vpnConnected));
                } else {
                    pendingListeners.add(listener);
                }
            }
        }
        // Does nothing while a setup round is already queued or running.
        beginSetupIfNeeded(activity);
    }

    /**
     * Clears both flags, so the prepare call queues a fresh runSetup behind any work already on
     * the executor.
     */
    public void retrySetup(Activity activity, RouteReadyListener listener) {
        resetSetupState();
        prepareRouteBeforePlayback(activity, listener);
    }

    private void resetSetupState() {
        setupStarted.set(false);
        routeReady.set(false);
    }

    public void startIfNeeded(Activity activity) {
        prepareRouteBeforePlayback(activity, null);
    }

    /**
     * Must be forwarded from the activity's onActivityResult; it is the only way the
     * consent-dialog path continues, and until it runs the route stays not ready.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode != REQUEST_VPN_PERMISSION) {
            return;
        }
        // A denial still completes setup so listeners run; vpnRequired stays true, so
        // canStartPlayback then returns false.
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "VPN permission denied");
            lastStatus = "permission_denied";
            pendingConfigText = null;
            completeSetup(activity != null ? activity.getApplicationContext() : null);
            return;
        }
        String cfg = pendingConfigText;
        pendingConfigText = null;
        Context appCtx = activity != null ? activity.getApplicationContext() : null;
        // Connecting runs on the executor, off the UI thread that delivers this result; with no
        // config or no context, setup just completes.
        if (!TextUtils.isEmpty(cfg) && appCtx != null) {
            executor.execute(() -> connectTunnel(appCtx, cfg));
        } else {
            completeSetup(appCtx);
        }
    }

    private void beginSetupIfNeeded(Activity activity) {
        // compareAndSet lets exactly one caller start a round until resetSetupState clears the
        // flag.
        if (!setupStarted.compareAndSet(false, true)) {
            return;
        }
        permissionActivity = activity;
        executor.execute(() -> {
            try {
                runSetup(activity);
            } catch (Exception e) {
                Log.w(TAG, "VPN setup failed", e);
                lastStatus = "error";
                completeSetup(activity.getApplicationContext());
            }
        });
    }

    /**
     * Runs on the executor. It stops early with vpnRequired false when the country, the account or
     * a server config is missing. Otherwise it marks the tunnel as required and either refreshes a
     * tunnel that is already up or hands off to the UI thread for consent.
     */
    private void runSetup(Activity activity) {
        Context appCtx = activity.getApplicationContext();
        lastStatus = "resolving_geo";
        String country = GeoCountryResolver.resolveCountryCode(appCtx);
        if (TextUtils.isEmpty(country)) {
            Log.i(TAG, "geo unknown – skip VPN");
            vpnRequired = false;
            lastStatus = "geo_unknown";
            completeSetup(appCtx);
            return;
        }

        String username = PlatformUtil.getUserAccount(appCtx);
        if (TextUtils.isEmpty(username)) {
            Log.i(TAG, "no user account – skip VPN");
            vpnRequired = false;
            lastStatus = "no_user";
            completeSetup(appCtx);
            return;
        }

        String deviceId = BoxLineId.get(appCtx);
        // Falls back to the account name when no device id is available.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = username;
        }

        lastStatus = "fetching_config";
        // The account name is sent as both username and password.
        VpnConfigResponse resp = VpnApiClient.fetchConfig(username, username, deviceId, country);
        // A false vpn flag and an empty config both mean no tunnel; fetchConfig reports network
        // and parse failures the same way, so an API failure lets playback start without a VPN.
        if (!resp.vpn || TextUtils.isEmpty(resp.configText)) {
            vpnRequired = false;
            lastStatus = "not_required:" + resp.reason;
            completeSetup(appCtx);
            return;
        }

        vpnRequired = true;
        pendingConfigText = resp.configText;

        // With the tunnel already up, the new config is applied on this executor thread without a
        // consent request, and connectTunnel completes setup.
        if (isTunnelUp(appCtx)) {
            Log.i(TAG, "tunnel up – applying fresh config from server");
            connectTunnel(appCtx, resp.configText);
            pendingConfigText = null;
            return;
        }

        lastStatus = "awaiting_permission";
        if (RootMigrationHelper.tryGrantActivateVpn()) {
            lastStatus = "vpn_preapproved_root";
        }
        // VpnService.prepare and startActivityForResult need the activity, so the flow continues
        // on its UI thread.
        activity.runOnUiThread(() -> requestVpnPermissionAndConnect(activity));
    }

    private void requestVpnPermissionAndConnect(Activity activity) {
        try {
            permissionActivity = activity;
            Intent prepare = GoBackend.VpnService.prepare(activity);
            // A non-null intent means consent is still needed, and the flow resumes in
            // onActivityResult.
            if (prepare != null) {
                activity.startActivityForResult(prepare, REQUEST_VPN_PERMISSION);
                return;
            }
            // Consent is already granted, so the connection is made on the executor, off the UI
            // thread.
            String cfg = pendingConfigText;
            pendingConfigText = null;
            if (!TextUtils.isEmpty(cfg)) {
                executor.execute(() -> connectTunnel(activity.getApplicationContext(), cfg));
            } else {
                completeSetup(activity.getApplicationContext());
            }
        } catch (Exception e) {
            Log.w(TAG, "requestVpnPermission", e);
            lastStatus = "permission_error";
            pendingConfigText = null;
            completeSetup(activity.getApplicationContext());
        }
    }

    /**
     * Parses the config and brings the tunnel up on a separate thread bounded by
     * CONNECT_TIMEOUT_SEC. On success it binds the process to the VPN network; when a tunnel is
     * required it then waits ROUTE_SETTLE_MS and probes the panel. Both the normal path and the
     * exception path fall through to completeSetup.
     */
    private void connectTunnel(Context appCtx, String configText) {
        lastStatus = "connecting";
        try {
            Config config = Config.parse(new ByteArrayInputStream(configText.getBytes(StandardCharsets.UTF_8)));
            if (backend == null) {
                backend = new GoBackend(appCtx.getApplicationContext());
            }
            if (tunnel == null) {
                tunnel = new LookWgTunnel();
            }
            Backend b = backend;
            LookWgTunnel t = tunnel;
            // setState runs on its own thread so the executor can stop waiting after the timeout;
            // its exceptions are only logged, and the result is read back through isTunnelUp.
            Thread connectThread = new Thread(() -> {
                try {
                    b.setState(t, Tunnel.State.UP, config);
                } catch (Exception e) {
                    Log.w(TAG, "setState UP", e);
                }
            });
            connectThread.start();
            connectThread.join(TimeUnit.SECONDS.toMillis(CONNECT_TIMEOUT_SEC));
            // If the thread is still blocked after 15 s, it is interrupted and the tunnel is
            // brought down.
            if (connectThread.isAlive()) {
                connectThread.interrupt();
                safeDown(appCtx);
                lastStatus = "connect_timeout";
                Log.w(TAG, "VPN connect timeout – continue without guaranteed tunnel");
            } else if (isTunnelUp(appCtx)) {
                lastStatus = "connected";
                Log.i(TAG, "VPN connected");
                // Binds the whole process to the VPN network, so later sockets, including the
                // panel probe, go through the tunnel.
                LookVpnNetwork.bindProcessToVpn(appCtx);
                if (vpnRequired) {
                    try {
                        Thread.sleep(ROUTE_SETTLE_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    // A failed probe brings the tunnel down, so completeSetup sees vpnConnected
                    // false and playback stays blocked.
                    if (!verifyIptvPanelReachable(appCtx)) {
                        lastStatus = "panel_unreachable_via_vpn";
                        Log.w(TAG, "IPTV panel not reachable through VPN tunnel");
                        safeDown(appCtx);
                    }
                }
            } else {
                lastStatus = "connect_failed";
                Log.w(TAG, "VPN not up after connect" + (vpnRequired ? " – playback blocked" : " – continue without tunnel"));
            }
        } catch (Exception e) {
            Log.w(TAG, "connectTunnel", e);
            safeDown(appCtx);
            lastStatus = "connect_error";
        }
        completeSetup(appCtx);
    }

    /**
     * vpnConnected is recomputed on every call, even one that arrives after routeReady is already
     * true; only the call that flips routeReady posts and clears the listeners. A null context
     * counts as not connected.
     */
    private void completeSetup(Context appCtx) {
        vpnConnected = appCtx != null && isTunnelUp(appCtx);
        if (vpnRequired && !vpnConnected) {
            Log.w(TAG, "VPN required but tunnel not up – status=" + lastStatus);
        }
        if (!routeReady.compareAndSet(false, true)) {
            return;
        }
        Log.i(TAG, "route ready status=" + lastStatus + " vpnRequired=" + vpnRequired
                + " vpnConnected=" + vpnConnected + " canPlay=" + canStartPlayback());
        synchronized (pendingListeners) {
            for (RouteReadyListener l : pendingListeners) {
                mainHandler.post(() -> l.onRouteReady(vpnConnected));
            }
            pendingListeners.clear();
        }
        permissionActivity = null;
    }

    /**
     * Any exception from getState counts as down.
     */
    private boolean isTunnelUp(Context appCtx) {
        try {
            return backend != null && tunnel != null
                    && backend.getState(tunnel) == Tunnel.State.UP;
        } catch (Exception e) {
            Log.w(TAG, "isTunnelUp", e);
            return false;
        }
    }

    /**
     * Failures while bringing the tunnel down are ignored.
     */
    private void safeDown() {
        try {
            if (backend != null && tunnel != null) {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Also clears the process network binding that bindProcessToVpn set.
     */
    private void safeDown(Context appCtx) {
        safeDown();
        if (appCtx != null) {
            LookVpnNetwork.unbind(appCtx);
        }
    }

    /**
     * Makes up to three GET attempts, with a 1 s pause after each one that does not return. A 200
     * counts only if its first read, of up to 512 bytes, contains user_info or "auth":1, and any
     * other status from 1 to 599 counts as reachable. For example, a 401 returns true at once,
     * while a 200 without either marker is retried. An interrupt during the pause ends the loop
     * early.
     */
    private boolean verifyIptvPanelReachable(Context appCtx) {
        String username = PlatformUtil.getUserAccount(appCtx);
        String probeUrl = TextUtils.isEmpty(username)
                ? "http://media-panel.example:25461/"
                : "http://media-panel.example:25461/player_api.php?username=" + username + "&password=" + username;
        // Credentials in the query string are kept out of the log.
        int queryStart = probeUrl.indexOf('?');
        String logUrl = queryStart >= 0 ? probeUrl.substring(0, queryStart) : probeUrl;
        for (int attempt = 1; attempt <= PANEL_PROBE_RETRIES; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(probeUrl).openConnection();
                LookUserAgent.applyHeader(conn, appCtx);
                conn.setConnectTimeout(PANEL_PROBE_TIMEOUT_MS);
                conn.setReadTimeout(PANEL_PROBE_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                int code = conn.getResponseCode();
                Log.i(TAG, "panel probe attempt " + attempt + " HTTP " + code + " url=" + logUrl);
                if (code == 200) {
                    InputStream in = conn.getInputStream();
                    byte[] buf = new byte[512];
                    int n = in.read(buf);
                    if (n > 0) {
                        String body = new String(buf, 0, n, StandardCharsets.UTF_8);
                        if (body.contains("user_info") || body.contains("\"auth\":1")) {
                            return true;
                        }
                        Log.w(TAG, "panel probe auth failed body=" + body.substring(0, Math.min(n, 120)));
                    }
                } else if (code > 0 && code < 600) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "panel probe attempt " + attempt + " failed", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }
}
