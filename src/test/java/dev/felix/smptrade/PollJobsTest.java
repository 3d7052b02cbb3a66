package dev.felix.smptrade;

import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.math.BigInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The background polls and the /pay detection in chat. Item poll: baseline at 10 s, then every
 * 30 s; market poll: baseline at 12 s, then every 10 s. Lines are searched in the whole output.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PollJobsTest {

    static TestClient c;
    static TestClient.Other bob;
    static long newOrder;

    @BeforeAll
    static void start() throws Exception {
        c = TestClient.start(false, false);
        c.send("join localhost", "hold minecraft:diamond 4 Diamant", "/moneymarket verkaufen 500 2",
                "/moneymarket verkaufen 600 2");
        long first = TestClient.number(line("erstellt: 2x Diamant für 500", 20), "Angebot #");
        long second = TestClient.number(line("erstellt: 2x Diamant für 600", 20), "Angebot #");
        bob = c.other("Bob");
        bob.trade().order(first); // before the baseline: only counted as waiting
        // Both sell on "lokal" as online premium members with a payout
        for (String uuid : new String[] {TestClient.UUID_, bob.uuid()}) {
            c.backend.markMembership(uuid, "premium");
            c.backend.markPayoutReady(uuid);
        }
        for (MarketService m : new MarketService[] {MarketState.service(), bob.market()}) {
            m.setOnline(true);
            m.setCapacity("lokal", BigInteger.valueOf(1_000_000));
        }
        line("Money Market: 1 Bestellung(en) warten auf deine Antwort. [Anzeigen] {run: /moneymarket bestellungen}", 20);
        newOrder = bob.trade().order(second).id();
        bob.market().createRequest("lokal", "localhost", false, BigInteger.valueOf(100_000));
    }

    /** The first output line so far containing the fragment, waiting up to the given seconds. */
    static String line(String fragment, int seconds) {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            for (String l : c.lines()) if (l.contains(fragment)) return l;
            if (System.currentTimeMillis() > until)
                throw new AssertionError("no line with \"" + fragment + "\" in:\n" + String.join("\n", c.lines()));
            TestClient.sleep(100);
        }
    }

    @Test
    @Order(1)
    void itemPollAnnouncesNewOrder() {
        String bobId = c.backend.smpIdOf(bob.uuid());
        assertEquals("[chat] Neue Bestellung #" + newOrder + " von " + bobId + ": 2x Diamant für 600"
                        + " [Annehmen] [Ablehnen] {run: /moneymarket annehmen " + newOrder + "}"
                        + " {run: /moneymarket ablehnen " + newOrder + "}",
                line("Neue Bestellung #", 45));
    }

    @Test
    @Order(2)
    void marketPollAnnouncesNewRequestToSeller() {
        String toast = line("[toast] Neue Kaufanfrage!", 30);
        assertTrue(toast.contains("100k $ auf Lokaler Test"), toast);
        assertEquals("[chat] Neue Kaufanfrage auf Lokaler Testserver: 100.000 $ – du erhältst 9,00 € [Ansehen]"
                + " {run: /moneymarket markt verkaeufer}", line("Neue Kaufanfrage auf", 5));
    }

    /** Opens and closes the market (loads config, seller and own requests) until the request is watched. */
    static void watch(String requestId) {
        c.send("close", "key 257");
        c.awaitTrue(() -> MarketState.config() != null && MarketState.PAY_WATCH.watching(requestId), "watch");
        c.send("close");
    }

    @Test
    @Order(3)
    void payLinesReportDeliveryAndReceipt() throws Exception {
        MarketService alex = MarketState.service();
        // Alex sells 50.000 $ to Bob: Bob paid, Alex pays out by /pay
        String sold = bob.market().createRequest("lokal", "localhost", false, BigInteger.valueOf(50_000)).request().id();
        alex.accept(sold, "localhost", "Alex");
        bob.market().checkoutRequest(sold, "Bob", true, true);
        c.backend.markPaid(sold);
        watch(sold);
        c.send("chat Du hast $50.000 an Bob gezahlt.");
        line("[toast] Lieferung erkannt!", 20);
        line("[chat] Money Market: Deine Zahlung über 50.000 $ wurde erkannt und als geliefert gemeldet.", 5);
        MarketService.Request r = bob.market().myRequests().stream().filter(x -> x.id().equals(sold)).findFirst().orElseThrow();
        assertEquals("geliefert auto", r.deliveryStatus() + " " + r.sellerProof());

        // Alex buys 30.000 $ from Bob: Alex paid, Bob's /pay arrives
        String bought = alex.createRequest("lokal", "localhost", false, BigInteger.valueOf(30_000)).request().id();
        bob.market().accept(bought, "localhost", "Bob");
        alex.checkoutRequest(bought, "Alex", true, true);
        c.backend.markPaid(bought);
        watch(bought);
        c.send("chat Bob hat dir $30.000 gezahlt.");
        line("[toast] Geld erhalten – fertig!", 20);
        line("[chat] Money Market: 30.000 $ sind angekommen. Der Auftrag ist abgeschlossen.", 5);
        r = bob.market().seller().history().stream().filter(x -> x.id().equals(bought)).findFirst().orElseThrow();
        assertEquals("abgeschlossen auto", r.status() + " " + r.buyerProof());
    }
}
