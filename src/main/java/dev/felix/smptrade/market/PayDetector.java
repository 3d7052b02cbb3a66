/*
 * Turns a chat line into a Payment by cleaning it and then trying, first for incoming and then for
 * outgoing payments, the pattern list built by patterns. That list holds an optional backend
 * pattern, then the server's own pattern if the server id is known, then the generic patterns. The
 * first match whose amount group converts wins. amount returns the value together with half a
 * displayed unit, and covers adds that tolerance before comparing against the expected whole
 * number.
 */
package dev.felix.smptrade.market;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Erkennt Zahlungen an/von einem anderen Spieler im Chat. Fest eingebaute Muster pro Server
 * plus generische Muster; ein Backend-Muster wird additiv vorne eingereiht. Multiplikatoren
 * k/m/b/t werden unterstuetzt; zu jedem Betrag wird zusaetzlich eine halbe Anzeigeeinheit
 * als Rundungstoleranz geliefert.
 */
public final class PayDetector {
  private PayDetector() {}

  public enum Direction { IN, OUT }
  public record Payment(Direction direction, String name, String shown, BigDecimal value,
                        BigDecimal halfUnit) {}

  /**
   * An optional leading dot is allowed in the name; sameName strips it again when comparing.
   */
  private static final String NAME = "(?<name>\\.?[A-Za-z0-9_]{2,16})";
  /**
   * Because every pattern is anchored, the lazy quantifier still extends far enough to reach the
   * literal that follows it. The K/M/B/T suffix stays inside the group so that amount can apply
   * the multiplier.
   */
  private static final String AMT = "\\$ ?(?<amount>[0-9][0-9.,]*?[KkMmBbTt]?)";

  static final String HUGO_IN = "^\\[HugoSMP\\] Du hast " + AMT + " von " + NAME + " erhalten\\.$";
  static final String HUGO_OUT =
      "^(?:\\[HugoSMP\\] )?Du hast " + AMT + " an " + NAME + " gezahlt\\.$";

  static final String WIND_IN =
      "^BALANCE » You received " + AMT + " from " + NAME + "\\.$";
  static final String WIND_OUT =
      "^BALANCE » You paid " + NAME + " " + AMT + "\\.$";

  static final String DONUT_IN =
      "^" + NAME + " hat dir " + AMT + " gezahlt[.!]?$";
  static final String DONUT_OUT =
      "^Du hast " + NAME + " " + AMT + " gezahlt"
          + "(?: \\(\\+\\$ ?[0-9.,]+[KkMmBbTt]? Steuer\\))?[.!]?$";

  static final String[] GENERIC_IN = {
      "^(?:[A-Z]{2,12} » )?You (?:have )?received " + AMT + " from " + NAME + "[.!]?$",
      "^" + NAME + " (?:has )?(?:paid|sent) you " + AMT + "[.!]?$",
      "^Du hast " + AMT + " von " + NAME + " erhalten[.!]?$",
      "^" + NAME + " hat dir " + AMT + " (?:gezahlt|gesendet|überwiesen)[.!]?$"
  };

  static final String[] GENERIC_OUT = {
      "^(?:[A-Z]{2,12} » )?You (?:have )?(?:paid|sent) " + NAME + " " + AMT + "[.!]?$",
      "^(?:[A-Z]{2,12} » )?You (?:have )?(?:paid|sent) " + AMT + " to " + NAME + "[.!]?$",
      "^Du hast " + AMT + " an " + NAME + " (?:gezahlt|gesendet|überwiesen)[.!]?$",
      "^Du hast " + NAME + " " + AMT + " (?:gezahlt|gesendet|überwiesen)[.!]?$"
  };

  /** Per-Server-Muster fuer eine Richtung; backendPattern additiv vorne. */
  public static List<Pattern> patterns(String serverId, Direction d, String backendPattern) {
    List<String> src = new ArrayList<>();
    // A null or blank backend pattern is skipped. Otherwise it is tried before the built-in
    // patterns, so it wins wherever they overlap.
    if (backendPattern != null && !backendPattern.isBlank()) src.add(backendPattern);
    if ("hugosmp".equals(serverId)) {
      src.add(d == Direction.IN ? HUGO_IN : HUGO_OUT);
    } else if ("windsmp".equals(serverId)) {
      src.add(d == Direction.IN ? WIND_IN : WIND_OUT);
    } else if ("donutsmp".equals(serverId)) {
      src.add(d == Direction.IN ? DONUT_IN : DONUT_OUT);
    }
    for (String g : (d == Direction.IN ? GENERIC_IN : GENERIC_OUT)) src.add(g);
    List<Pattern> out = new ArrayList<>();
    for (String s : src) {
      // A pattern that fails to compile, such as a malformed backend string, is dropped and the
      // rest are still returned. The list is rebuilt and recompiled on every call.
      try { out.add(Pattern.compile(s)); } catch (Exception ignored) {}
    }
    return out;
  }

  /** Entfernt Minecraft-Formattierung, unsichtbare Marker und umgebenden Whitespace. */
  public static String clean(String line) {
    if (line == null) return "";
    // "§." removes the section sign together with its following format code character.
    return line.replaceAll("§.", "").replaceAll("[\\u200B-\\u200F\\u2060\\uFEFF]", "").trim();
  }

  /** Erste parsbare Zahlung (beide Richtungen werden geprueft) oder null. */
  public static Payment parse(String line, String serverId, String backendIn, String backendOut) {
    String text = clean(line);
    // Direction.values() checks IN before OUT, so a line matching patterns of both directions is
    // reported as IN.
    for (Direction d : Direction.values()) {
      for (Pattern p : patterns(serverId, d, d == Direction.IN ? backendIn : backendOut)) {
        Matcher m = p.matcher(text);
        if (!m.matches()) continue;
        BigDecimal[] v = amount(m.group("amount"));
        // When the captured text is not a valid amount, the next pattern is tried instead of
        // giving up.
        if (v == null) continue;
        return new Payment(d, m.group("name"), "$" + m.group("amount"), v[0], v[1]);
      }
    }
    return null;
  }

  /**
   * Betrag mit optionalem Multiplikator als {Wert, halbe Anzeigeeinheit} oder null.
   * Ohne Multiplikator gilt eine Gruppe aus genau drei Ziffern als Tausendertrennung.
   */
  public static BigDecimal[] amount(String raw) {
    if (raw == null) return null;
    String s = raw.trim().replace("$", "");
    if (s.isEmpty()) return null;
    BigDecimal mult = BigDecimal.ONE;
    // The suffix is case-insensitive and maps to 10^(3·(index+1)): K gives 10^3 and T gives 10^12.
    char last = Character.toUpperCase(s.charAt(s.length() - 1));
    boolean suffix = "KMBT".indexOf(last) >= 0;
    if (suffix) {
      mult = BigDecimal.TEN.pow(3 * ("KMBT".indexOf(last) + 1));
      s = s.substring(0, s.length() - 1);
    }
    // After the suffix is removed, the text must start with a digit and must not end in a
    // separator, so "1." yields null.
    if (!s.matches("[0-9][0-9.,]*") || s.endsWith(".") || s.endsWith(",")) return null;
    int lastSep = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
    String intPart = s;
    String frac = "";
    if (lastSep >= 0) {
      String after = s.substring(lastSep + 1);
      char sep = s.charAt(lastSep);
      boolean onlyThisSep = s.indexOf(sep == '.' ? ',' : '.') < 0;
      boolean repeated = s.indexOf(sep) != lastSep;
      // "1,234" has three digits after its only separator, so it is read as 1234. "1.234,5" keeps
      // "5" as the fraction and gives 1234.5. With a suffix a separator is never treated as
      // thousands, so "1.234k" gives 1234. "1,234.567" mixes separators without repeating the last
      // one, so it gives 1234.567.
      boolean thousands = after.length() == 3 && !suffix && (repeated || onlyThisSep);
      if (thousands) intPart = s.replace(".", "").replace(",", "");
      else {
        intPart = s.substring(0, lastSep).replace(".", "").replace(",", "");
        frac = after;
      }
    }
    BigDecimal value = new BigDecimal(intPart + (frac.isEmpty() ? "" : "." + frac)).multiply(mult);
    // Mit Multiplikator werden mindestens zwei Nachkommastellen als angezeigt angenommen.
    int shownDecimals = suffix ? Math.max(2, frac.length()) : frac.length();
    // "1.5k" gives shownDecimals 2, so the tolerance is 0.005·1000 = 5. Plain "1234" gives 0.5.
    BigDecimal half = new BigDecimal("0.5").movePointLeft(shownDecimals).multiply(mult);
    return new BigDecimal[]{value, half};
  }

  /** Summe plus Toleranz deckt den erwarteten Betrag. */
  public static boolean covers(BigDecimal sum, BigDecimal tolerance, BigInteger expected) {
    // Exactly reaching the expected amount counts as covered.
    return sum.add(tolerance).compareTo(new BigDecimal(expected)) >= 0;
  }

  /** Namensvergleich case-insensitive, ein fuehrender Punkt wird ignoriert. */
  public static boolean sameName(String a, String b) {
    if (a == null || b == null) return false;
    // Only a single leading dot is removed.
    String x = a.startsWith(".") ? a.substring(1) : a;
    String y = b.startsWith(".") ? b.substring(1) : b;
    return x.toLowerCase(Locale.ROOT).equals(y.toLowerCase(Locale.ROOT));
  }
}
