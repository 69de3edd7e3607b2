package io.localdemo.cashwalk;

import java.net.URI;
import java.util.Locale;

/** Support pages are https URLs on the app's own domain, localdemo.io, or a subdomain of it. */
final class SupportUrl {
  private static final String DOMAIN = "localdemo.io";

  private SupportUrl() {}

  static boolean isSupportUrl(String url) {
    // Same limits as openExternal: 4096 characters, https, no user info, the default port or 443.
    // Anything that does not parse is not a support URL.
    if (url == null || url.length() > 4096) return false;
    try {
      URI parsed = new URI(url);
      String host = parsed.getHost();
      if (!"https".equalsIgnoreCase(parsed.getScheme()) || host == null || parsed.getUserInfo() != null || (parsed.getPort() != -1 && parsed.getPort() != 443)) return false;
      host = host.toLowerCase(Locale.US);
      return host.equals(DOMAIN) || host.endsWith("." + DOMAIN);
    } catch (Exception ignored) {
      return false;
    }
  }
}
