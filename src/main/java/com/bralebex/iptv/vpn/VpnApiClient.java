/*
 * Asks the server whether this user and country need a tunnel, and returns the tunnel config.
 * fetchConfig POSTs a JSON body with username, password, device_id and country. It reads the error
 * stream for HTTP 400 and above, and parses either reply as JSON. Failures are returned rather
 * than thrown: a missing stream, a false vpn flag, an empty config or any caught exception each
 * become a notRequired response with a reason, so callers only branch on vpn and configText.
 */
package com.bralebex.iptv.vpn;

import android.text.TextUtils;
import android.util.Log;

import com.bralebex.iptv.util.LookUserAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** POST /vpn/index.php?path=config */
public final class VpnApiClient {
    private static final String TAG = "VpnApiClient";
    private static final int TIMEOUT_MS = 15000;

    private VpnApiClient() {
    }

    public static VpnConfigResponse fetchConfig(String username, String password, String deviceId, String country) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://media-panel.example:25461/vpn/index.php?path=config");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            LookUserAgent.applyHeader(conn);

            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);
            body.put("device_id", deviceId);
            body.put("country", country);

            byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
            // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII
            // values are sent whole.
            conn.setFixedLengthStreamingMode(raw.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(raw);
            }

            int code = conn.getResponseCode();
            // Error responses are still parsed, so a JSON body on a 4xx or 5xx can supply its own
            // reason.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) {
                Log.w(TAG, "empty response HTTP " + code);
                return VpnConfigResponse.notRequired("http_error", country);
            }

            String text = readStream(is);
            JSONObject json = new JSONObject(text);
            boolean vpn = json.optBoolean("vpn", false);
            if (!vpn) {
                // The reason falls back to vpn_false when the server gives none.
                String reason = json.optString("reason", "vpn_false");
                Log.i(TAG, "vpn not required: " + reason + " country=" + country);
                return VpnConfigResponse.notRequired(reason, country);
            }
            String config = json.optString("config", null);
            if (TextUtils.isEmpty(config)) {
                Log.w(TAG, "vpn true but missing config");
                return VpnConfigResponse.notRequired("missing_config", country);
            }
            String clientName = json.optString("client_name", null);
            Log.i(TAG, "vpn config ok client=" + clientName + " country=" + country);
            return VpnConfigResponse.connected(country, config, clientName);
        } catch (Exception e) {
            Log.w(TAG, "fetchConfig", e);
            return VpnConfigResponse.notRequired("api_error", country);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Line breaks are dropped; in valid JSON raw newlines appear only between tokens, so parsing
     * is unaffected.
     */
    private static String readStream(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
