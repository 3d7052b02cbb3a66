package dev.felix.smptrade.market;

import dev.felix.smptrade.net.MarketService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Richtungsgetrennte Zahlungszuordnung (reine Logik ohne Clock). Kaeufer ueberwacht IN
 * (Verkaeufer), Verkaeufer ueberwacht OUT (Liefername); nur passende Richtung zaehlt.
 * Zahlungen ohne passende Ueberwachung werden bis 15 Min gepuffert und beim Einrichten
 * einer passenden Ueberwachung angewendet.
 */
public final class PayWatch {
  private static final long BUFFER_MS = 15 * 60_000L;

  private record Watch(String requestId, PayDetector.Direction direction, String otherName,
                       BigInteger amount, long since) {}
  private record Seen(PayDetector.Payment payment, long at) {}
  /** shown: die angezeigten Betraege, mit " + " verbunden, hoechstens 40 Zeichen. */
  public record Hit(String requestId, PayDetector.Direction direction, String shown) {}

  /**
   * There is at most one watch per request id, kept in insertion order. apply credits a payment to
   * the oldest watch with that direction and name.
   */
  private final Map<String, Watch> watches = new LinkedHashMap<>();
  /**
   * Holds a running {value, tolerance} per request. Partial payments add up until covers()
   * succeeds.
   */
  private final Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
  private final Map<String, List<String>> shown = new LinkedHashMap<>();
  /** Gepufferte Zahlungen: Richtung traegt jede Zahlung selbst. */
  private final List<Seen> buffer = new ArrayList<>();

  /** Kaeufer: richtet IN-Watch ein, wenn Zahlung bestaetigt und Verkaeufer bekannt. */
  public synchronized List<Hit> offerBuyer(MarketService.Request r, long now) {
    boolean watch = "kaeufer".equals(r.role()) && "bestaetigt".equals(r.paymentStatus())
        && ("angenommen".equals(r.status()) || "problem".equals(r.status()))
        && r.sellerName() != null;
    return update(r, watch, PayDetector.Direction.IN, r.sellerName(), now);
  }

  /** Verkaeufer: synchronisiert OUT-Watches fuer alle aktiven, bestaetigten und lieferbereiten
   *  Anfragen und verwirft OUT-Watches nicht mehr aktiver Anfragen. */
  public synchronized List<Hit> syncSeller(List<MarketService.Request> active, long now) {
    List<String> keep = new ArrayList<>();
    List<Hit> hits = new ArrayList<>();
    for (MarketService.Request r : active) {
      boolean watch = "bestaetigt".equals(r.paymentStatus()) && "angenommen".equals(r.status())
          && "bereit".equals(r.deliveryStatus()) && r.deliveryName() != null;
      if (watch) keep.add(r.id());
      hits.addAll(update(r, watch, PayDetector.Direction.OUT, r.deliveryName(), now));
    }
    // OUT watches whose request is missing from active, or is no longer ready, are removed. IN
    // watches are left alone.
    watches.values().removeIf(w -> w.direction() == PayDetector.Direction.OUT
        && !keep.contains(w.requestId()));
    return hits;
  }

  private List<Hit> update(MarketService.Request r, boolean watch, PayDetector.Direction dir,
                           String name, long now) {
    if (!watch) {
      Watch old = watches.get(r.id());
      // Only a watch of the same direction is dropped. This way a buyer update does not remove a
      // seller's OUT watch for the same id, and the reverse also holds.
      if (old != null && old.direction() == dir) watches.remove(r.id());
      return List.of();
    }
    // An existing watch is kept unchanged. Its name and amount are not refreshed, and the buffer
    // is not replayed again.
    if (watches.containsKey(r.id())) return List.of();
    watches.put(r.id(), new Watch(r.id(), dir, name, r.amount(), now));
    // Gepufferte Zahlungen, die jetzt zu einer Ueberwachung passen, anwenden.
    List<Hit> hits = new ArrayList<>();
    buffer.removeIf(s -> now - s.at() > BUFFER_MS);
    Iterator<Seen> it = buffer.iterator();
    while (it.hasNext()) {
      Seen s = it.next();
      // The match is checked per entry. Once a replayed payment completes and removes a watch,
      // later buffered payments for that name stay buffered.
      if (!matchesAny(s.payment())) continue;
      it.remove();
      Hit h = apply(s.payment());
      if (h != null) hits.add(h);
    }
    return hits;
  }

  private boolean matchesAny(PayDetector.Payment p) {
    for (Watch w : watches.values()) {
      if (w.direction() == p.direction() && PayDetector.sameName(w.otherName(), p.name())) return true;
    }
    return false;
  }

  /** Eine Zahlung aus dem Chat anwenden oder puffern, falls noch keine Ueberwachung passt. */
  public synchronized Hit onPayment(PayDetector.Payment p, long now) {
    // Expired entries are pruned here and when a watch is created.
    buffer.removeIf(s -> now - s.at() > BUFFER_MS);
    if (!matchesAny(p)) { buffer.add(new Seen(p, now)); return null; }
    return apply(p);
  }

  private Hit apply(PayDetector.Payment p) {
    for (Watch w : watches.values()) {
      if (w.direction() == p.direction() && PayDetector.sameName(w.otherName(), p.name())) {
        BigDecimal[] s = sums.computeIfAbsent(w.requestId(),
            k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        s[0] = s[0].add(p.value());
        s[1] = s[1].add(p.halfUnit());
        shown.computeIfAbsent(w.requestId(), k -> new ArrayList<>()).add(p.shown());
        // On coverage the request leaves watches, sums and shown together, so received() returns
        // null afterwards.
        if (PayDetector.covers(s[0], s[1], w.amount())) {
          watches.remove(w.requestId());
          sums.remove(w.requestId());
          String text = String.join(" + ", shown.remove(w.requestId()));
          return new Hit(w.requestId(), w.direction(),
              text.length() > 40 ? text.substring(0, 40) : text);
        }
        return null;
      }
    }
    return null;
  }

  public synchronized BigDecimal received(String requestId) {
    BigDecimal[] s = sums.get(requestId);
    return s == null ? null : s[0];
  }

  public synchronized boolean watching(String requestId) { return watches.containsKey(requestId); }

  public synchronized void clear() {
    watches.clear();
    sums.clear();
    shown.clear();
    buffer.clear();
  }
}
