/*
 * Checks the German chat lines that TradeTexts builds for marketplace offers, orders,
 * notifications and error codes. Each check compares a whole Line record, meaning text, colour and
 * click buttons, so any change in wording or buttons fails here. The order helper fixes every
 * field except status and the viewer's role, so each case varies only those two. The shared ACCEPT
 * and DECLINE buttons point at order 9, the id that helper uses. The Seen checks run in sequence
 * on one instance, because each answer depends on the calls before it.
 */
package dev.felix.smptrade;

import dev.felix.smptrade.TradeTexts.Button;
import dev.felix.smptrade.TradeTexts.Color;
import dev.felix.smptrade.TradeTexts.Line;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.net.TradeService.Offer;
import dev.felix.smptrade.net.TradeService.Order;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TradeTextsTest {

    /**
     * Order 9 for offer 7 between buyer B1 and seller S1, for 500 of Eiche at 12345. This is why
     * the expected strings show 500x, 12.345, B1 and S1.
     */
    static Order order(String status, String role) {
        return new Order(9, 7, "B1", "S1", status, role, "Eiche", 500, 12345, "srv");
    }

    /**
     * These are the two buttons a seller gets while a request on order 9 is still open; the order
     * line and the notification both use them.
     */
    static final Button ACCEPT = new Button("Annehmen", "/moneymarket annehmen 9", Color.GREEN);
    static final Button DECLINE = new Button("Ablehnen", "/moneymarket ablehnen 9", Color.RED);

    @Test
    void offerLinesOwnVersusOthers() {
        // The last Offer argument, whether the offer is the viewer's own, decides two things. It
        // sets the name after von (S1 versus dir) and the single button: order in green for
        // someone else's offer, withdraw in red for one's own.
        assertEquals(new Line("#7  500x Eiche für 12.345  von S1", Color.WHITE,
                        List.of(new Button("Bestellen", "/moneymarket bestellen 7", Color.GREEN))),
                TradeTexts.offerLine(new Offer(7, "S1", "srv", "minecraft:oak_log", "Eiche", 500, 12345, "offen", false)));
        assertEquals(new Line("#7  500x Eiche für 12.345  von dir", Color.WHITE,
                        List.of(new Button("Zurückziehen", "/moneymarket zurueckziehen 7", Color.RED))),
                TradeTexts.offerLine(new Offer(7, "S1", "srv", "minecraft:oak_log", "Eiche", 500, 12345, "offen", true)));
        // A negative price keeps its minus sign in front of the dot-grouped digits.
        assertEquals("-1.000", TradeTexts.price(-1000));
    }

    @Test
    void orderLinesButtonsOnlyWhileRequested() {
        // The counterparty shown depends on the role: a seller sees Käufer B1, a buyer sees
        // Verkäufer S1.
        assertEquals(new Line("#9  500x Eiche für 12.345  Käufer B1  [wartet]", Color.WHITE, List.of(ACCEPT, DECLINE)),
                TradeTexts.orderLine(order("angefragt", "verkaeufer")));
        // While an order is still requested, its buyer can only cancel it.
        assertEquals(new Line("#9  500x Eiche für 12.345  Verkäufer S1  [wartet]", Color.WHITE,
                        List.of(new Button("Stornieren", "/moneymarket stornieren 9", Color.RED))),
                TradeTexts.orderLine(order("angefragt", "kaeufer")));
        // After acceptance the line still shows the status word but has no buttons.
        assertEquals(new Line("#9  500x Eiche für 12.345  Käufer B1  [angenommen]", Color.WHITE, List.of()),
                TradeTexts.orderLine(order("angenommen", "verkaeufer")));
        // An unknown status code is passed through unchanged as its own display word.
        assertEquals("xyz", TradeTexts.statusWord("xyz"));
    }

    @Test
    void notificationsOnlyForOtherSidesChanges() {
        // A seller is notified of new requests and of buyer cancellations, and a buyer of
        // acceptance or refusal. Each kind has its own colour, and only the new-request notice
        // carries buttons.
        assertEquals(new Line("Neue Bestellung #9 von B1: 500x Eiche für 12.345", Color.AQUA, List.of(ACCEPT, DECLINE)),
                TradeTexts.notification(order("angefragt", "verkaeufer")));
        assertEquals(new Line("Bestellung #9 (500x Eiche für 12.345) wurde vom Käufer storniert.", Color.YELLOW, List.of()),
                TradeTexts.notification(order("storniert", "verkaeufer")));
        assertEquals(new Line("Deine Bestellung #9 (500x Eiche für 12.345) wurde angenommen!", Color.GREEN, List.of()),
                TradeTexts.notification(order("angenommen", "kaeufer")));
        assertEquals(new Line("Deine Bestellung #9 (500x Eiche für 12.345) wurde abgelehnt.", Color.RED, List.of()),
                TradeTexts.notification(order("abgelehnt", "kaeufer")));
        // A change made by the viewer's own side yields null, meaning no notification.
        assertNull(TradeTexts.notification(order("angenommen", "verkaeufer")));
        assertNull(TradeTexts.notification(order("angefragt", "kaeufer")));
        assertNull(TradeTexts.notification(order("storniert", "kaeufer")));
        // Seen answers true the first time it sees an order in a given state. The same order and
        // state again is false even with the other role, a new state is true again, and clear()
        // forgets everything seen.
        TradeTexts.Seen seen = new TradeTexts.Seen();
        assertTrue(seen.firstTime(order("angefragt", "kaeufer")));
        assertFalse(seen.firstTime(order("angefragt", "verkaeufer")));
        assertTrue(seen.firstTime(order("angenommen", "kaeufer")));
        seen.clear();
        assertTrue(seen.firstTime(order("angefragt", "kaeufer")));
    }

    @Test
    void errorTexts() {
        // Known error codes map to fixed sentences. Unknown codes fall back to a generic server
        // error that quotes the code, in TradeTexts and MarketMath alike.
        assertEquals("Das ist dein eigenes Angebot.", TradeTexts.error("eigenes_angebot"));
        assertEquals("Du hast schon 20 offene Angebote. Ziehe erst eins zurück.", TradeTexts.error("zu_viele_angebote"));
        assertEquals("Server-Fehler (kaputt).", TradeTexts.error("kaputt"));
        assertEquals("Die Menge ist kleiner als das Minimum dieses Servers.", MarketMath.error("unter_minimum"));
        assertEquals("Server-Fehler (kaputt).", MarketMath.error("kaputt"));
    }
}
