/*
 * Checks PayWatch, which watches requests by id for their payment. A buyer-role request is matched
 * to IN payments from its seller name, and a seller-role request in delivery state bereit to OUT
 * payments to its delivery name. onPayment adds a payment to a matching watch until the sum, with
 * tolerances, covers the amount, and otherwise buffers it. offerBuyer and syncSeller check
 * buffered payments of the right direction and name, at most 15 minutes old, and return hits. Each
 * call takes the current time in milliseconds, so the tests drive the clock by hand and call order
 * matters.
 */
package dev.felix.smptrade.market;

import dev.felix.smptrade.market.PayDetector.Direction;
import dev.felix.smptrade.net.MarketService.Request;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static dev.felix.smptrade.market.MarketMathTest.req;
import static dev.felix.smptrade.market.PayDetector.Direction.IN;
import static dev.felix.smptrade.market.PayDetector.Direction.OUT;
import static org.junit.jupiter.api.Assertions.*;

class PayWatchTest {

    /**
     * Fifteen minutes in milliseconds, the buffer age these tests probe on both sides.
     */
    static final long MIN15 = 15 * 60_000L;

    /**
     * Takes value and tolerance from PayDetector.amount and shows the amount with a dollar sign.
     */
    static PayDetector.Payment p(Direction d, String name, String shown) {
        BigDecimal[] v = PayDetector.amount(shown);
        return new PayDetector.Payment(d, name, "$" + shown, v[0], v[1]);
    }

    /**
     * A 1000-dollar buyer request whose seller name Steve is the expected payer.
     */
    static Request buyer(String id, String status) {
        return req(id, "kaeufer", status, "bestaetigt", "bereit", 1000, null, 0, "Steve");
    }

    /**
     * A 1000-dollar seller request whose delivery name is the expected OUT target.
     */
    static Request seller(String id, String delivery, String name) {
        return req(id, "verkaeufer", "angenommen", "bestaetigt", delivery, 1000, name, 0, null);
    }

    @Test
    void directionsDoNotCrossAndPartsAddUp() {
        PayWatch w = new PayWatch();
        // A new watch with nothing buffered returns no hits and stays open.
        assertEquals(List.of(), w.offerBuyer(buyer("A", "angenommen"), 0));
        assertTrue(w.watching("A"));
        // An OUT payment does not count toward an IN watch. 0.4k from .steve is credited despite
        // the dot and the case.
        assertNull(w.onPayment(p(OUT, "Steve", "1000"), 1));
        assertNull(w.received("A"));
        assertNull(w.onPayment(p(IN, ".steve", "0.4k"), 2));
        assertEquals(0, new BigDecimal("400").compareTo(w.received("A")));
        // 400 + 599.5 = 999.5, Toleranz 5 + 0.05 summiert -> deckt 1000
        assertEquals(new PayWatch.Hit("A", IN, "$0.4k + $599.5"), w.onPayment(p(IN, "Steve", "599.5"), 3));
        // A completed watch is removed together with its running sum.
        assertFalse(w.watching("A"));
        assertNull(w.received("A"));
        // Der gepufferte OUT-Betrag passt nicht auf eine neue IN-Ueberwachung
        assertEquals(List.of(), w.offerBuyer(buyer("B", "problem"), 4));
        // A request in status problem is still watched.
        assertTrue(w.watching("B"));
        // ... wohl aber auf eine spaetere OUT-Ueberwachung fuer Steve
        assertEquals(List.of(new PayWatch.Hit("E", OUT, "$1000")),
                w.syncSeller(List.of(seller("E", "bereit", "Steve")), 5));
        assertNull(w.received("B"));
        // Kein Watch ohne Verkaeufer-Name oder mit falscher Rolle
        w.offerBuyer(req("C", "kaeufer", "angenommen", "bestaetigt", "", 1, null, 0, null), 5);
        w.offerBuyer(req("D", "verkaeufer", "angenommen", "bestaetigt", "", 1, null, 0, "Steve"), 5);
        assertFalse(w.watching("C") || w.watching("D"));
    }

    @Test
    void bufferedPaymentsApplyWithin15Minutes() {
        PayWatch w = new PayWatch();
        // A payment with no matching watch is buffered. At exactly 15 minutes it is still usable
        // and pays A in full, which ends the watch.
        assertNull(w.onPayment(p(IN, "Steve", "1000"), 0));
        assertNull(w.onPayment(p(IN, "Other", "1"), MIN15));
        assertEquals(List.of(new PayWatch.Hit("A", IN, "$1000")), w.offerBuyer(buyer("A", "angenommen"), MIN15));
        assertFalse(w.watching("A"));

        // One millisecond past 15 minutes the buffered 1000 is gone, so A keeps waiting.
        PayWatch old = new PayWatch();
        old.onPayment(p(IN, "Steve", "1000"), 0);
        old.onPayment(p(IN, "Other", "1"), MIN15 + 1);
        assertEquals(List.of(), old.offerBuyer(buyer("A", "angenommen"), MIN15 + 2));
        assertTrue(old.watching("A"));

        // Ohne weitere Zahlung verfaellt der Puffer trotzdem nach 15 Minuten
        PayWatch quiet = new PayWatch();
        quiet.onPayment(p(IN, "Steve", "1000"), 0);
        assertEquals(List.of(), quiet.offerBuyer(buyer("A", "angenommen"), MIN15 + 1));
    }

    @Test
    void sellerSyncKeepsOnlyReadyOutWatches() {
        PayWatch w = new PayWatch();
        w.offerBuyer(buyer("A", "angenommen"), 0);
        // Only the delivery state bereit gets an OUT watch.
        w.syncSeller(List.of(seller("S", "bereit", "Bob"), seller("T", "geliefert", "Bob")), 0);
        assertTrue(w.watching("S"));
        assertFalse(w.watching("T"));
        // An IN payment from Bob leaves the OUT watch open.
        assertNull(w.onPayment(p(IN, "Bob", "1000"), 1));
        assertTrue(w.watching("S"));
        // Ein Kaeufer-Update zur selben ID laesst die OUT-Ueberwachung stehen
        w.offerBuyer(req("S", "kaeufer", "abgeschlossen", "bestaetigt", "", 1, null, 0, "Bob"), 2);
        assertTrue(w.watching("S"));
        // An empty list drops every seller watch but leaves the buyer watch A in place.
        w.syncSeller(List.of(), 3);
        assertFalse(w.watching("S"));
        assertTrue(w.watching("A"));
        // Der gepufferte IN-Betrag von Bob zaehlt nicht fuer die OUT-Ueberwachung
        assertEquals(List.of(), w.syncSeller(List.of(seller("S", "bereit", "Bob")), 4));
        // An OUT payment to .bob settles S.
        assertEquals(new PayWatch.Hit("S", OUT, "$1k"), w.onPayment(p(OUT, ".bob", "1k"), 5));
        w.syncSeller(List.of(seller("S", "bereit", "Bob")), 6);
        // Once S is reported as geliefert it is no longer watched.
        w.syncSeller(List.of(seller("S", "geliefert", "Bob")), 7);
        assertFalse(w.watching("S"));
        // Status abgeschlossen ends the buyer's IN watch.
        w.offerBuyer(buyer("A", "abgeschlossen"), 8);
        assertFalse(w.watching("A"));
    }
}
