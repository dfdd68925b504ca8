/*
 * Performs the app's blocking HTTP calls through one shared OkHttpClient held by a lazily created
 * singleton, and hands response bodies to the parser utilities to build beans. Each request passes
 * through an interceptor that rewrites the User-Agent header. It then goes out through get for
 * query URLs, post for form bodies or postData for JSON bodies. Those helpers return the body text
 * only for a 2xx status and otherwise throw IOException, so HTTP and network failures reach
 * callers the same way. Only the version lookup falls back to a second server.
 */
package com.bralebex.iptv.data.source.remote;

import android.util.Log;

import com.bralebex.iptv.data.bean.AccountStatus;
import com.bralebex.iptv.data.bean.AppVersion;
import com.bralebex.iptv.data.bean.ChannelDetails;
import com.bralebex.iptv.data.bean.MessagePOJO;
import com.bralebex.iptv.data.bean.ServerResult;
import com.bralebex.iptv.data.bean.User;
import com.bralebex.iptv.util.FirmwareRolloutConfig;
import com.bralebex.iptv.util.LookUserAgent;
import com.bralebex.iptv.util.M3UParser;
import com.bralebex.iptv.util.UserParser;
import com.bralebex.iptv.util.VersionPilotConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OkHttp wrapper to fetch data for app.
 */
class ApiClient {

    public static final String TAG = "ApiClient";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static ApiClient sInstance;
    private OkHttpClient mOkHttpClient;

    /**
     * Timeouts are 15 s to connect and 20 s per read and write; addInterceptor makes it an
     * application interceptor, run once per call.
     */
    private ApiClient() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(this::addUserAgent)
                .build();
    }

    /**
     * ensureVersionSuffix receives null when the request set no User-Agent; header() replaces
     * rather than adds, so one User-Agent is sent.
     */
    private Response addUserAgent(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String userAgent = LookUserAgent.ensureVersionSuffix(request.header("User-Agent"));
        Request requestWithUserAgent = request.newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(requestWithUserAgent);
    }

    /**
     * Every caller shares this instance and so one OkHttpClient with its connection pool.
     */
    static ApiClient getInstance() {
        if (sInstance == null) {
            sInstance = new ApiClient();
        }
        return sInstance;
    }

    AppVersion getAppVersion() throws IOException {
        return getAppVersion(null);
    }

    /**
     * Tries the base URLs in order and returns the first reply that parses; version and
     * downloadUrl are required, the other fields optional.
     */
    AppVersion getAppVersion(String lineId) throws IOException {
        String[] urls = {
                "http://updates.example/version",
                "http://panel.example:25461/app-update/version"
        };
        IOException last = null;
        for (String base : urls) {
            String url = base;
            // A null or blank id adds nothing; otherwise the trimmed, URL-encoded id is appended
            // after ? or &, e.g. ' L 7' becomes '?line_id=L+7'.
            if (lineId != null && !lineId.trim().isEmpty()) {
                String sep = url.contains("?") ? "&" : "?";
                url = url + sep + "line_id=" + URLEncoder.encode(lineId.trim(), "UTF-8");
            }
            try {
                Log.e(TAG, "getAppVersion: URL: " + base);
                JSONObject jsonObject = new JSONObject(get(url));
                Log.e(TAG, "getAppVersion: JSON: " + jsonObject.toString());
                AppVersion appVersion = new AppVersion(
                        jsonObject.getInt("version"),
                        jsonObject.getString("downloadUrl"));
                // The has() guards keep an absent optional key from throwing JSONException, which
                // would discard this reply and try the next URL.
                if (jsonObject.has("realAppUrl")) {
                    appVersion.realAppUrl = jsonObject.getString("realAppUrl");
                }
                appVersion.pilot = VersionPilotConfig.fromJson(jsonObject);
                appVersion.firmware = FirmwareRolloutConfig.fromJson(jsonObject);
                if (jsonObject.has("migrator")) {
                    JSONObject migrator = jsonObject.getJSONObject("migrator");
                    if (migrator.has("downloadUrl")) {
                        appVersion.migratorDownloadUrl = migrator.getString("downloadUrl");
                    }
                }
                Log.i("tg", "remote appVersion111 string: " + appVersion);
                return appVersion;
            } catch (IOException e) {
                last = e;
                Log.w(TAG, "getAppVersion failed for " + base, e);
            } catch (JSONException e) {
                Log.w(TAG, "getAppVersion invalid JSON from " + base, e);
            }
        }
        // The IOException rethrown is the latest one raised; if every failure was a JSON problem
        // the caller gets a default AppVersion instead of an error.
        if (last != null) {
            throw last;
        }
        return new AppVersion();
    }

    /**
     * Credentials go as form fields to the panel API, and UserParser builds the User from the
     * reply.
     */
    User getUser(String userName, String password) throws IOException {
        Map<String, String> params = new HashMap();
        params.put("username", userName);
        params.put("password", password);
        return UserParser.parse(post("http://panel.example:25461/panel_api.php", params));
    }

    /**
     * Sent as a JSON body with action user-create; the coupon goes in as coupon_code.
     */
    ServerResult renewUser(String userName, String password, String coopon) throws IOException {
        Map<String, String> params = new HashMap();
        params.put("action", "user-create");
        params.put("user_name", userName);
        params.put("password", password);
        params.put("coupon_code", coopon);

        return UserParser.parseRenewCoupon(postData("http://panel.example:25500/app_api.php", params));
    }

    /**
     * A null lastRequestAt is sent as an empty string; delta_sync=1 is added only for a delta sync
     * and is otherwise omitted, not sent as 0.
     */
    ChannelDetails getChannelList(String userName, String password, String lastRequestAt, boolean deltaSync
    ) throws IOException {
        Map<String, String> params = new HashMap();
        params.put("action", "get-channels");
        params.put("user_name", userName);
        params.put("password", password);
        params.put("last_request_at", lastRequestAt == null ? "" : lastRequestAt);
        if (deltaSync) {
            params.put("delta_sync", "1");
        }

        return UserParser.parseChannels(postData("http://panel.example:25500/app_api.php", params));
    }

    AccountStatus accountStatus(String userName, String password, String ip) throws IOException {
        Map<String, String> params = new HashMap();
        params.put("action", "account-status");
        params.put("user_name", userName);
        params.put("password", password);
        params.put("user_ip", ip);

        Log.e(TAG, "IP: " + ip);
        return UserParser.parseAccountStatus(postData("http://panel.example:25500/app_api.php", params));
    }

    /**
     * The returned map is looked up by channel name in UserRemoteSource.
     */
    Map<String, String> getChannelUrls(String userName, String password) throws IOException {
        Map<String, String> params = new HashMap();
        params.put("username", userName);
        params.put("password", password);
        params.put("type", "m3u");
        params.put("output", "ts");
        return M3UParser.parseChannelUrl(post("http://panel.example:25461/get.php", params));
    }

    /**
     * Any 2xx from the probe counts as online; every exception, including timeouts, yields false
     * instead of propagating.
     */
    boolean isInternetAvailable() {
        try {
            Request request = new Request.Builder()
                    .url("https://www.google.com/generate_204")
                    .build();
            Response response = mOkHttpClient.newCall(request).execute();
            boolean success = response.isSuccessful();
            response.close();
            return success;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Reads the whole body into a string; on a non-2xx status the response is closed before
     * throwing so its connection is released.
     */
    private String get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            String r = response.body().string();
            response.body().close();
            return r;
        } else {
            response.close();
            throw new IOException("Unexpected response code: " + response.code());
        }
    }

    /**
     * Same status handling as get, with params sent as a form-encoded body.
     */
    private String post(String url, Map<String, String> params) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(createRequestBody(params))
                .build();

        Response response = mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            String r = response.body().string();
            response.body().close();
            return r;
        } else {
            response.close();
            throw new IOException("Unexpected response code: " + response.code());
        }
    }


    /**
     * The logs show the URL and only the key names; the body is params as one JSON object.
     */
    private String postData(String url, Map<String, String> params) throws IOException {
        Log.e(TAG, "LOGIN_URL: " + url);
        Log.e(TAG, "PARAMS: " + params.keySet());
        JSONObject json = new JSONObject(params);
        RequestBody body = RequestBody.create(JSON, json.toString());

        Request request = new Request.Builder()
                .url(url).post(body).addHeader("Content-Type", "text/json")
                .build();

        Response response = mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            String r = response.body().string();
            response.body().close();
            return r;
        } else {
            response.close();
            throw new IOException("Unexpected response code: " + response.code());
        }
    }

    /**
     * Adds entries in the map's iteration order, which is unspecified for a HashMap.
     */
    private RequestBody createRequestBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }


    /**
     * The encoded account name serves as both username and password in the query string.
     */
    public MessagePOJO getMessageAPIResponse(String userName) throws IOException {
        String account = URLEncoder.encode(userName, "UTF-8");
        String url = "http://panel.example:25461/player_api.php?username=" + account + "&password=" + account;
        return UserParser.parseMessageResponse(get(url));
    }


}
