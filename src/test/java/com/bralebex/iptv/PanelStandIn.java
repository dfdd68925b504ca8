package com.bralebex.iptv;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the panel stand-in (stubs/panel/PanelServer.java) as a child process on a copy of its data
 * file, for one test class (a {@code @ClassRule}); {@link #log} collects its request lines.
 */
public final class PanelStandIn extends ExternalResource {
    public Path data;
    public final List<String> log = new CopyOnWriteArrayList<>();
    private Process process;

    @Override
    protected void before() throws Exception {
        data = Files.createTempFile("panel-data", ".json");
        Files.copy(Paths.get("stubs/panel/panel-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        StringBuilder out = new StringBuilder();
        // The ports may still be held by another run on this machine: try again for a while.
        for (int attempt = 0; attempt < 20; attempt++) {
            Process p = new ProcessBuilder(java, "-Dpanel.data=" + data, "stubs/panel/PanelServer.java")
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null && !line.contains("listening")) {
                out.append(line).append('\n');
            }
            if (line != null) {
                process = p;
                Thread reader = new Thread(() -> in.lines().forEach(log::add));
                reader.setDaemon(true);
                reader.start();
                return;
            }
            p.waitFor();
            Thread.sleep(3000);
        }
        throw new IllegalStateException("panel stand-in did not start:\n" + out);
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
            Files.deleteIfExists(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
