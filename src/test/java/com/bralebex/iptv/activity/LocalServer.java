package com.bralebex.iptv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A test's own server on 127.0.0.1 (the hosts file points the app's names here). */
public final class LocalServer implements AutoCloseable {
    public interface Answer {
        /** {HTTP code, body} for a request, e.g. {"200", "{...}"}. */
        String[] answer(int port, String path, String body);
    }

    /**
     * Each entry is the port, the path, a space and the request body. For example, port 25461 with
     * path /panel_api.php and an empty body gives "25461/panel_api.php ". Tests match on these
     * prefixes.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<HttpServer> servers = new ArrayList<>();

    public LocalServer(Answer answer, int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", ex -> {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = ex.getRequestURI().getPath();
                // Logged before the Answer is asked, so the request is recorded even if building
                // the reply fails.
                requests.add(port + path + " " + body);
                String[] reply = answer.answer(port, path, body);
                byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
                int code = Integer.parseInt(reply[0]);
                // A length of -1 tells HttpExchange there is no body, as a 204 needs; any other
                // code sends exactly the reply body's bytes.
                ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
                if (code != 204) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                ex.close();
            });
            server.start();
            servers.add(server);
        }
    }

    /** Runs the main looper until the condition holds (network answers come from worker threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each sleep, so a condition that already holds returns at
        // once. Otherwise the wait is at most 200 rounds of 50 ms plus a looper idle, about ten
        // seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    @Override
    public void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }
}
