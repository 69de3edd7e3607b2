/*
 * Looks up the device's two-letter country code with one blocking HTTPS request to a public
 * country-lookup service and returns it, or null on any failure. Because it does network I/O it
 * has to be called off the main thread.
 */
package io.localdemo.cashwalk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CountryLookup {
  private CountryLookup() {}

  static String lookup() {
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) new URL("https://api.country.is/").openConnection();
      // Connecting and each read wait at most 1.2 s, so an unreachable service fails fast instead
      // of holding up the caller.
      connection.setConnectTimeout(1200);
      connection.setReadTimeout(1200);
      // Redirects are not followed, so a 3xx answer fails the 200 check and yields null.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "WalkPerks/3.3");
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        // Example: after 3,840 bytes, a further full 512-byte read makes 4,352, which is over
        // 4,096, so the lookup returns null.
        byte[] buffer = new byte[512];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Bound the response to avoid large payloads consuming memory.
          if (output.size() + count > 4096) return null;
          output.write(buffer, 0, count);
        }
        String parsed = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
            .optString("country", "");
        // Only exactly two uppercase letters are accepted; "us", "USA" or a missing field (read as
        // "") all give null.
        return parsed.matches("[A-Z]{2}") ? parsed : null;
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      // Runs on every path, including the early returns, so the connection is always released.
      if (connection != null) connection.disconnect();
    }
  }
}
