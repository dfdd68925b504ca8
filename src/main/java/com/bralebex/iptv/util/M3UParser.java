package com.bralebex.iptv.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads an extended M3U playlist ({@code #EXTINF:-1 attr="…",Title} followed by the URL line).
 */
public class M3UParser {

    /** Channel title to stream URL; a title listed twice keeps its last URL. */
    public static Map<String, String> parseChannelUrl(String m3u) {
        Map<String, String> urls = new HashMap<>();
        String title = null;
        for (String line : m3u.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                title = line.substring(titleStart(line)).trim();
            } else if (title != null && !line.isEmpty() && !line.startsWith("#")) {
                urls.put(title, line);
                title = null;
            }
        }
        return urls;
    }

    /** Index after the first comma outside quoted attribute values. */
    private static int titleStart(String extinf) {
        boolean quoted = false;
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return i + 1;
            }
        }
        return extinf.length();
    }
}
