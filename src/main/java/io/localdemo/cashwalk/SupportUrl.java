package io.localdemo.cashwalk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Support pages are https URLs on the app's own domain, localdemo.io, or a subdomain of it. */
final class SupportUrl {
  private static final String DOMAIN = "localdemo.io";

  private SupportUrl() {}

  /**
   * openExternal's limits: 4096 characters at most, https with a host, no user info, the default
   * port or 443. Returns the parsed URI, or null for anything else, including a URL that does not
   * parse.
   */
  static URI httpsUri(String url) {
    if (url == null || url.length() > 4096) return null;
    try {
      URI parsed = new URI(url);
      if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null || parsed.getUserInfo() != null || (parsed.getPort() != -1 && parsed.getPort() != 443)) return null;
      return parsed;
    } catch (URISyntaxException ignored) {
      return null;
    }
  }

  static boolean isSupportUrl(String url) {
    URI parsed = httpsUri(url);
    if (parsed == null) return false;
    String host = parsed.getHost().toLowerCase(Locale.US);
    return host.equals(DOMAIN) || host.endsWith("." + DOMAIN);
  }
}
