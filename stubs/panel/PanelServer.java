/*
 * Stand-in for the IPTV panel and its helper servers (app update, VPN config, stream origin,
 * connectivity check), which can't be had here. Not part of the app: a small JDK-only HTTP server
 * started with `java stubs/panel/PanelServer.java` (source-file mode) from the project root.
 *
 * It listens on 127.0.0.1 ports 80, 25461 and 25500 and answers every path on every port (the host
 * names the app uses are pointed at 127.0.0.1 by stubs/panel/hosts). Answers are worked out on each
 * request from the data file (-Dpanel.data=path, default stubs/panel/panel-data.json), which is
 * re-read every time, so a test may edit it between requests.
 *
 * It never grants a subscription: account-status answers every account as expired, user-create
 * refuses every coupon, panel_api reports no authorised or active user.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanelServer {
    static final int[] PORTS = {80, 25461, 25500};
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern STREAM = Pattern.compile("^/(?:live/)?[^/]+/[^/]+/(\\d+)(\\.ts|\\.m3u8)?$");
    static Path dataPath;

    record Reply(int code, String type, byte[] body) { }

    public static void main(String[] args) throws IOException {
        dataPath = Path.of(System.getProperty("panel.data", "stubs/panel/panel-data.json"));
        load();
        var pool = Executors.newFixedThreadPool(8);
        for (int port : PORTS) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", ex -> handle(ex, port));
            server.setExecutor(pool);
            server.start();
        }
        System.out.println("panel stand-in listening on 127.0.0.1 ports 80 25461 25500, data "
                + dataPath.toAbsolutePath());
    }

    static Map<String, Object> load() throws IOException {
        try {
            return map(Json.parse(Files.readString(dataPath)));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad data file " + dataPath + ": " + e.getMessage());
        }
    }

    static void handle(HttpExchange ex, int port) throws IOException {
        Reply r;
        try {
            Map<String, Object> d = load();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            r = route(ex.getRequestURI().getPath(), q, body, port, d);
        } catch (IllegalArgumentException e) {
            r = json(400, obj("status", 400, "message", "bad request: " + e.getMessage()));
        } catch (Exception e) {
            r = json(500, obj("status", 500, "message", String.valueOf(e)));
        }
        System.out.println(port + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + r.code
                + " ua=" + ex.getRequestHeaders().getFirst("User-Agent"));
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        boolean empty = r.code == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
        if (!empty) ex.getResponseBody().write(r.body);
        ex.close();
    }

    static Reply route(String path, Map<String, String> q, String body, int port, Map<String, Object> d) throws Exception {
        Matcher m = STREAM.matcher(path);
        return switch (path) {
            case "/version", "/app-update/version" -> json(200, d.get("version"));
            case "/app_api.php" -> json(200, appApi(map(Json.parse(body)), d));
            case "/panel_api.php" -> json(200, panelApi(form(body)));
            case "/player_api.php" -> json(200, obj("user_info", obj("username", str(q.get("username")),
                    "message", str(d.get("player_message")))));
            case "/vpn/index.php" -> vpn(q, map(Json.parse(body)), d);
            case "/generate_204" -> new Reply(204, null, new byte[0]);
            case "/streaming/timeshift.php" -> stream(d, q.get("stream"), ".ts");
            case "/" -> text(200, "text/html", "<html><head><title>google connectivity check</title></head><body>"
                    + "Panel stand-in on port " + port + ": answers for www.google.com and the panel hosts.</body></html>\n");
            default -> path.startsWith("/download/") ? download(d)
                    : m.matches() ? stream(d, m.group(1), m.group(2) == null ? "" : m.group(2))
                    : text(404, "text/plain", "not found: " + path + "\n");
        };
    }

    /** The update file: download_size generated bytes (LookUpdateApkTask wants at least 1 KB). */
    static Reply download(Map<String, Object> d) {
        byte[] file = new byte[((Number) d.getOrDefault("download_size", 4096L)).intValue()];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 31 + 7);
        }
        return new Reply(200, "application/vnd.android.package-archive", file);
    }

    // ---- app_api.php ----

    static Object appApi(Map<String, Object> req, Map<String, Object> d) {
        String action = str(req.get("action"));
        String user = str(req.get("user_name"));
        switch (action) {
            case "account-status": {
                if (user.isEmpty()) return obj("status", 204, "message", "Unknown account");
                long exp = expiry();
                long created = exp - 30 * 86400L;
                return obj("status", 200, "message", "Account expired", "result", obj(
                        "id", String.valueOf(Math.abs(user.hashCode())),
                        "subscribe_at", local(created), "created_at", String.valueOf(created),
                        "exp_date", String.valueOf(exp), "is_trial", "0", "max_connections", "1",
                        "status", "Expired", "expire_at", local(exp),
                        "current_date", LocalDateTime.now().format(TS)));
            }
            case "user-create":
                return obj("status", 400, "message", "Coupon \"" + str(req.get("coupon_code")) + "\" is not valid");
            case "get-channels":
                return channels(str(req.get("last_request_at")), d);
            default:
                return obj("status", 400, "message", "Unknown action \"" + action + "\"");
        }
    }

    /** Expiry of every account: yesterday, so the subscription is always over. */
    static long expiry() {
        return Instant.now().getEpochSecond() - 86400L;
    }

    static String local(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault()).format(TS);
    }

    /**
     * Full catalog on an empty cursor, else what changed after it: a thing has changed when its
     * updated_at ("yyyy-MM-dd HH:mm:ss", compared as text) is later than the cursor. The next cursor
     * is the latest updated_at in the data (or the cursor itself when that is later).
     */
    static Object channels(String cursor, Map<String, Object> d) {
        boolean full = cursor.isEmpty();
        String latest = cursor;
        for (String key : List.of("bouquets", "channels")) {
            for (Object o : list(d.get(key))) {
                String at = str(map(o).get("updated_at"));
                latest = at.compareTo(latest) > 0 ? at : latest;
            }
        }
        List<Object> out = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (Object o : list(d.get("bouquets"))) {
            Map<String, Object> b = map(o);
            String id = str(b.get("category_id"));
            boolean bouquetChanged = changed(b, cursor);
            if (deleted(b)) {
                if (!full && bouquetChanged) {
                    out.add(obj("category_id", id, "category_name", str(b.get("category_name")), "is_modified", 1,
                            "is_deleted", 1, "updated_at", str(b.get("updated_at")), "channels", new ArrayList<>()));
                }
                continue;
            }
            List<Object> chans = new ArrayList<>();
            int order = 0;
            for (Map<String, Object> c : members(b, d)) {
                if (deleted(c)) {
                    if (!full && changed(c, cursor)) {
                        deleted.add(obj("stream_id", str(c.get("stream_id")), "category_id", id,
                                "updated_at", str(c.get("updated_at"))));
                    }
                    continue;
                }
                if (full || changed(c, cursor)) {
                    Map<String, Object> ch = new LinkedHashMap<>(c);
                    ch.put("category_id", id);
                    ch.put("bouquet_order", order);
                    chans.add(ch);
                }
                order++;
            }
            if (full || bouquetChanged || !chans.isEmpty()) {
                out.add(obj("category_id", id, "category_name", str(b.get("category_name")),
                        "is_modified", bouquetChanged || !chans.isEmpty() ? 1 : 0,
                        "updated_at", str(b.get("updated_at")), "channels", chans));
            }
        }
        Map<String, Object> r = obj("status", 200, "sync_mode", full ? "full" : "delta",
                "has_changes", !out.isEmpty() || !deleted.isEmpty(),
                "catalog_version", d.getOrDefault("catalog_version", 0L), "last_updated_time", latest,
                "message", str(d.get("motd")), "available_channels", out);
        if (!full) r.put("deleted_channels", deleted);
        return r;
    }

    /** A bouquet's channels in its order; a bouquet without a "channels" list holds every channel. */
    static List<Map<String, Object>> members(Map<String, Object> b, Map<String, Object> d) {
        List<Map<String, Object>> picked = new ArrayList<>();
        for (Object id : b.containsKey("channels") ? list(b.get("channels")) : List.of("*")) {
            for (Object c : list(d.get("channels"))) {
                if (id.equals("*") || str(map(c).get("stream_id")).equals(str(id))) picked.add(map(c));
            }
        }
        return picked;
    }

    static boolean changed(Map<String, Object> item, String cursor) {
        return str(item.get("updated_at")).compareTo(cursor) > 0;
    }

    static boolean deleted(Map<String, Object> item) {
        return "1".equals(str(item.get("is_deleted")));
    }

    // ---- panel_api.php ----

    static Object panelApi(Map<String, String> form) {
        long exp = expiry();
        return obj("user_info", obj("auth", 0, "username", str(form.get("username")), "status", "Expired",
                "max_connections", "1", "active_cons", "0",
                "created_at", String.valueOf(exp - 30 * 86400L), "exp_date", String.valueOf(exp)),
                "available_channels", new ArrayList<>());
    }

    // ---- streams ----

    /** A known, live channel plays: an HLS list naming its .ts, or null TS packets; else 404. */
    static Reply stream(Map<String, Object> d, String id, String ext) {
        for (Object o : list(d.get("channels"))) {
            Map<String, Object> c = map(o);
            if (str(c.get("stream_id")).equals(id) && !deleted(c)) {
                if (ext.equals(".m3u8")) {
                    return text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                            + "#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
                }
                byte[] ts = new byte[188 * 4];
                for (int p = 0; p < ts.length; p += 188) {
                    ts[p] = 0x47;
                    ts[p + 1] = 0x1F;
                    ts[p + 2] = (byte) 0xFF;
                    ts[p + 3] = 0x10;
                    Arrays.fill(ts, p + 4, p + 188, (byte) 0xFF);
                }
                return new Reply(200, "video/mp2t", ts);
            }
        }
        return text(404, "text/plain", "no stream " + id + "\n");
    }

    // ---- vpn/index.php?path=config ----

    static Reply vpn(Map<String, String> q, Map<String, Object> req, Map<String, Object> d) throws Exception {
        if (!"config".equals(q.get("path"))) return json(404, obj("vpn", false, "reason", "unknown_path"));
        String user = str(req.get("username"));
        if (user.isEmpty()) return json(400, obj("vpn", false, "reason", "missing_username"));
        String country = str(req.get("country")).toUpperCase(Locale.ROOT);
        Object entry = map(d.get("vpn")).get(country);
        if (entry == null) return json(200, obj("vpn", false, "reason", "country_not_listed"));
        Map<String, Object> c = map(entry);
        if (!Boolean.TRUE.equals(c.get("vpn"))) {
            return json(200, obj("vpn", false, "reason", str(c.getOrDefault("reason", "not_required"))));
        }
        String device = str(req.get("device_id")).isEmpty() ? user : str(req.get("device_id"));
        byte[] key = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
        String config = "[Interface]\nPrivateKey = " + Base64.getEncoder().encodeToString(key)
                + "\nAddress = " + str(c.get("address")) + "\nDNS = " + str(c.get("dns"))
                + "\n\n[Peer]\nPublicKey = " + str(c.get("peer_public_key"))
                + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = " + str(c.get("endpoint")) + "\nPersistentKeepalive = 25\n";
        return json(200, obj("vpn", true, "reason", "", "config", config,
                "client_name", country.toLowerCase(Locale.ROOT) + "-" + device));
    }

    // ---- helpers ----

    static Reply json(int code, Object o) {
        return text(code, "application/json; charset=utf-8", Json.write(o));
    }

    static Reply text(int code, String type, String s) {
        return new Reply(code, type, s.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("JSON object expected");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Query string or x-www-form-urlencoded body → map. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** Minimal JSON reader/writer: objects keep key order, integers become Long. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i);
        }

        Object value() {
            ws();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (eat(','));
                    expect('}');
                }
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        l.add(value());
                    } while (eat(','));
                    expect(']');
                }
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("value expected at " + st);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                int k = "ntrbf".indexOf(e);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    // An escape letter outside "ntrbf" and 'u' is kept as itself, so "\q" reads as
                    // q. The JSON standard rejects such an escape.
                    b.append(k >= 0 ? "\n\t\r\b\f".charAt(k) : e);
                }
            }
        }

        static String write(Object o) {
            if (o instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, v) -> j.add(write(k) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof List<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(v -> j.add(write(v)));
                return j.toString();
            }
            if (o instanceof String text) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : text.toCharArray()) {
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                return b.append('"').toString();
            }
            // Doubles are written with String.valueOf, so a parsed "1e999" comes back out as bare
            // Infinity, which the JSON standard does not allow as a value.
            return String.valueOf(o);
        }
    }
}
