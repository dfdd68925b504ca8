package com.bralebex.iptv.util;

import java.util.Arrays;
import java.util.List;

/** Builds ordered playback URLs for a live channel stream id. */
public final class StreamUrlResolver {
    private StreamUrlResolver() {
    }

    /**
     * Returns candidate URLs to try in order: the short
     * {@code /credential/credential/stream_id} path, then {@code /live/...m3u8}
     * and {@code /live/...ts}. The credential is used as both user and password.
     */
    public static List<String> buildPlaybackUrls(String credential, String streamId) {
        // The credential fills both the user and password segments. For credential abc and stream
        // 42 the order is /abc/abc/42, then /live/abc/abc/42.m3u8, then .ts.
        String pathBase = "http://media-origin.example:25461/" + credential + "/" + credential + "/" + streamId;
        return Arrays.asList(
                pathBase,
                "http://media-origin.example:25461/live/" + credential + "/" + credential + "/" + streamId + ".m3u8",
                "http://media-origin.example:25461/live/" + credential + "/" + credential + "/" + streamId + ".ts");
    }
}
