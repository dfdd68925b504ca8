/*
 * Checks whether a URL is reachable, returning 0 when it is and -1 otherwise. A 204 from a URL
 * containing generate_204 counts at once. A 200 or 204 from any other URL counts only if some
 * response line contains one of three fixed keywords, in any case. Any other 2xx or 3xx code
 * counts only for URLs containing one fixed host name.
 */
package com.bralebex.iptv.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class HttpUtils {

    public static int pingInternet(String url) {
        HttpURLConnection connection = null;
        // -1 is kept for every failure: a malformed URL, an I/O error or timeout, a status that
        // doesn't match, or a page without any keyword.
        int resultCode = -1;

        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            LookUserAgent.applyHeader(connection);
            // Both timeouts are 5000 ms, so a dead host costs at most about 5 s to connect plus 5
            // s per blocking read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            if (url.contains("generate_204") && responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return 0;
            }

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                if (url.contains("generate_204")) {
                    // Successful connectivity check
                    return 0;
                }
                // For web pages, check content for specific keywords
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lowercasing with Locale.ENGLISH keeps the match stable when the device's
                    // default locale differs. The first line holding a keyword sets 0 and stops
                    // reading, so the rest of the page is never read.
                    if (line.toLowerCase(Locale.ENGLISH).contains("google") ||
                            line.toLowerCase(Locale.ENGLISH).contains("baidu") ||
                            line.toLowerCase(Locale.ENGLISH).contains("cscsmartiptv")) {
                        resultCode = 0;
                        break;
                    }
                }
                reader.close();
            } else if (responseCode >= 200 && responseCode < 400) {
                // Any other success or redirect from google.com counts as reachable
                if (url.contains("google.com")) resultCode = 0;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early returns of 0.
                connection.disconnect();
            }
        }

        Log.v("INTERNET", "pingInternet: " + resultCode);
        return resultCode;
    }
}
