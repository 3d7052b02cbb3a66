package dev.felix.smptrade.market;

import dev.felix.smptrade.net.MarketService;

import java.util.List;
import java.util.Locale;

/**
 * Expliziter Server-Match: normalisierte Adresse gegen die Adressmuster der bekannten Server;
 * "*.domain" passt auf die Domain selbst und ihre Subdomains. Unbekannt -> null.
 */
public final class ServerMatcher {
  private ServerMatcher() {}

  /** lowercase, :25565 weg, nachfuehrender Punkt weg, kein Pfad/Schema/Leerraum/2.-Doppelpunkt. */
  public static String normalize(String value) {
    if (value == null) return null;
    // ".:" handles a trailing dot before a port, so "a.b.:25566" becomes "a.b:25566". The default
    // port is dropped, so "a.b:25565" equals "a.b".
    String s = value.trim().toLowerCase(Locale.ROOT)
        .replaceFirst("\\.:", ":")
        .replaceFirst(":25565$", "")
        .replaceFirst("\\.$", "");
    // At most one port of up to five digits is allowed. IPv6 addresses and anything with a second
    // colon fail.
    return s.matches("^[a-z0-9.-]{1,253}(:[0-9]{1,5})?$") ? s : null;
  }

  /** Server, dessen Adresspattern auf die normalisierte Eingabe passt, sonst null. */
  public static MarketService.ServerInfo resolve(List<MarketService.ServerInfo> servers,
                                                 String address) {
    String full = normalize(address);
    if (full == null || servers == null) return null;
    String host = full.replaceFirst(":[0-9]+$", "");
    // Patterns are compared as given, so they must already be lowercase and normalized. The first
    // server in list order wins. A pattern without a port matches any port.
    for (MarketService.ServerInfo s : servers) {
      for (String p : s.addresses()) {
        if (p.startsWith("*.")) {
          String domain = p.substring(2);
          if (host.equals(domain) || host.endsWith("." + domain)) return s;
        } else if (p.equals(full) || p.equals(host)) return s;
      }
    }
    return null;
  }
}
