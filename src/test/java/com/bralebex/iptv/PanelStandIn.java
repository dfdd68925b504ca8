package com.bralebex.iptv;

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
 * file, for one test class; {@link #log} collects its request lines.
 */
public final class PanelStandIn {
    public final Path data;
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Process process;

    private PanelStandIn(Path data, Process process) {
        this.data = data;
        this.process = process;
    }

    public static PanelStandIn start() throws Exception {
        Path data = Files.createTempFile("panel-data", ".json");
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
                PanelStandIn panel = new PanelStandIn(data, p);
                Thread reader = new Thread(() -> in.lines().forEach(panel.log::add));
                reader.setDaemon(true);
                reader.start();
                return panel;
            }
            p.waitFor();
            Thread.sleep(3000);
        }
        throw new IllegalStateException("panel stand-in did not start:\n" + out);
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        Files.deleteIfExists(data);
    }
}
