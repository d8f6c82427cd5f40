package com.mivefen.flashreplay.configuration;

import java.util.Locale;

/**
 * Derives a stable, lookup-friendly server key from a server address string. {@code
 * play.example} and {@code play.example:25565} name the same server but are different raw strings, so lookups
 * must compare NORMALIZED forms or they would miss between the two spellings. The rule lower-cases the host
 * (case-insensitive DNS) and strips only an explicit DEFAULT port ({@code :25565}); other suffixes ({@code :2000x})
 * and bare IPv6 addresses such as {@code ::1} (which contain several colons but no port at all) are kept intact
 * because treating them as host:port would mangle the key.
 */
public final class ServerAddressNormalizer {

  /**
   * Includes the colon so it compares directly against portSuffix, which always starts with the
   * separator.
   */
  private static final String DEFAULT_PORT_SUFFIX = ":25565";

  /** The default Minecraft server port stripped during normalization. */
  public static final int DEFAULT_PORT = 25565;

  private ServerAddressNormalizer() {}

  /**
   * Normalizes {@code rawAddress} to the lookup key used for per-server recording policy. Guaranteed non-null and
   * idempotent: normalizing an already-normalized key returns it unchanged.
   */
  public static String normalize(String rawAddress) {
    // Null and blank input both give "", so callers always get a non-null key.
    if (rawAddress == null) {
      return "";
    }
    String trimmed = rawAddress.trim();
    if (trimmed.isEmpty()) {
      return "";
    }
    // Separate host from port only when there is a single unambiguous port separator. Richer cases (bare colon-free
    // address, or a bare IPv6 with 2+ colons and no brackets) keep the whole string as the host so an IPv6 host is
    // never mangled into host:port nor reported with a wrong port.
    int portColon;
    if (trimmed.startsWith("[")) {
      int closeBracket = trimmed.indexOf(']');
      // Bracketed IPv6 has a port only when ':' follows ']' directly, e.g. "[::1]:25565" gives
      // host "[::1]"; plain "[::1]" keeps the whole string.
      portColon = (closeBracket >= 0 && closeBracket + 1 < trimmed.length()
          && trimmed.charAt(closeBracket + 1) == ':') ? closeBracket + 1 : -1;
    } else if (trimmed.indexOf(':') == trimmed.lastIndexOf(':')) {
      // indexOf equals lastIndexOf for zero or one colon; with none this is -1, so no port is
      // split off.
      portColon = trimmed.indexOf(':');
    } else {
      portColon = -1;
    }
    String host;
    String portSuffix;
    if (portColon >= 0) {
      host = trimmed.substring(0, portColon);
      portSuffix = trimmed.substring(portColon);
    } else {
      host = trimmed;
      portSuffix = "";
    }
    String normalizedHost = host.toLowerCase(java.util.Locale.ROOT);
    // "Play.Example:25565" becomes "play.example", the same key as "play.example".
    if (portSuffix.equalsIgnoreCase(DEFAULT_PORT_SUFFIX)) {
      return normalizedHost;
    }
    // Any other port suffix is kept, so ":25566" stays a distinct server.
    return normalizedHost + portSuffix.toLowerCase(java.util.Locale.ROOT);
  }
}
