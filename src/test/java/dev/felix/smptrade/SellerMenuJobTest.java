/*
 * Tests each action button on the seller tab, with the client's player Alex as the seller. Each
 * test buys through a newly named player, so earlier requests never share a buyer. ready()
 * restores payout and online before each test except payoutLinks, which @Order runs first while
 * the payout is still unset. Every test ends by cancelling, returning or completing its request.
 */
package dev.felix.smptrade;

import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.SellerScreen;
import net.minecraft.client.gui.screens.ChatScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.math.BigInteger;

import static dev.felix.smptrade.MenuJobTest.mine;
import static dev.felix.smptrade.MenuJobTest.open;
import static dev.felix.smptrade.MenuJobTest.order;
import static dev.felix.smptrade.MenuJobTest.until;
import static org.junit.jupiter.api.Assertions.*;

/** The seller tab's own actions, Alex selling to fresh buyers; each test leaves no order with a button. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SellerMenuJobTest {
    static TestClient c;
    static TestClient.Other alex;
    /**
     * Counter behind the buyer names Kim1, Kim2 and so on. Each buy() call gets a new player and
     * so a new UUID.
     */
    static int buyers;

    @BeforeAll
    static void start() throws Exception {
        c = TestClient.start(false, false);
        c.send("join localhost");
        // Same account as the client's player, since other(NAME) derives TestClient.UUID_.
        alex = c.other(TestClient.NAME);
        // premium sees new requests at once; the payout stays unset until payoutLinks ran
        c.backend.markMembership(TestClient.UUID_, "premium");
        alex.market().setCapacity("lokal", BigInteger.valueOf(10_000_000));
    }

    static void sellerTab() {
        // "key 257" is expected to open the buyer tab, as open waits for BuyerScreen; the seller
        // tab is then reached by clicking.
        open(c, BuyerScreen.class, "close", "key 257");
        c.click("Verkäufer");
        open(c, SellerScreen.class);
    }

    static void ready() throws Exception {
        // Set again in each test because statusButton leaves Alex offline first and payoutLinks
        // needs the payout unset.
        c.backend.markPayoutReady(TestClient.UUID_);
        alex.market().setOnline(true);
    }

    record Buy(TestClient.Other buyer, String name, String id) {}

    /** A fresh buyer's request of 5000 $ on the local server; taken by Alex and paid if asked. */
    static Buy buy(boolean taken, boolean paid) throws Exception {
        // Pre-increment, so the first call yields "Kim1".
        String name = "Kim" + ++buyers;
        TestClient.Other b = c.other(name);
        // With taken set, order() has Alex accept; with paid set, it also runs checkout and
        // markPaid.
        return new Buy(b, name, order(c, b, name, taken ? alex : null, 5000, paid));
    }

    @Test
    @Order(1)
    void payoutLinks() {
        sellerTab();
        // Output from here only, so the link await matches a new line.
        c.skip();
        c.click("AUSZAHLUNG EINRICHTEN");
        c.await("[link] https://connect.stripe.com/setup/");
        // With the payout now ready, the tab is expected to show "Auszahlungen", which leads to
        // the express link.
        c.backend.markPayoutReady(TestClient.UUID_);
        sellerTab();
        c.click("Auszahlungen");
        c.await("[link] https://connect.stripe.com/express/");
    }

    @Test
    void statusButton() throws Exception {
        ready();
        // Starts offline so the status toggle has a visible effect.
        alex.market().setOnline(false);
        sellerTab();
        c.awaitScreen("Offline");
        c.click("Status ändern");
        // Waits on the backend's seller record first, then on the screen. The newlines match
        // "Aktiv" only as a whole line.
        until(c, "online", () -> alex.market().seller().online());
        c.awaitScreen("\nAktiv\n");
    }

    @Test
    void capacitySaved() throws Exception {
        ready();
        sellerTab();
        c.click("Ändern");
        c.send("key 261", "type 2500000");
        c.awaitScreen("2.500.000");
        c.click("Speichern");
        // The saved value is read back through Alex's available view for localhost.
        until(c, "capacity", () -> BigInteger.valueOf(2_500_000).equals(alex.market().available("localhost").capacity()));
        // Enter saves as well
        c.click("Ändern");
        c.send("key 261", "type 3000000", "key 257");
        until(c, "capacity", () -> BigInteger.valueOf(3_000_000).equals(alex.market().available("localhost").capacity()));
        // Restores the start() capacity so later tests run with the same limit.
        alex.market().setCapacity("lokal", BigInteger.valueOf(10_000_000));
    }

    @Test
    void acceptRequest() throws Exception {
        ready();
        Buy b = buy(false, false);
        sellerTab();
        c.click("ANNEHMEN");
        until(c, "accepted", () -> "angenommen".equals(mine(b.buyer, b.id).status()));
        // The recorded seller must be Alex's id as the backend knows it.
        assertEquals(c.backend.smpIdOf(TestClient.UUID_), mine(b.buyer, b.id).sellerId());
        // Cancelled so no accepted order with a button remains.
        b.buyer.market().cancel(b.id);
    }

    @Test
    void declineRequest() throws Exception {
        ready();
        Buy b = buy(false, false);
        sellerTab();
        c.click("Ablehnen");
        // Declining hides the request from Alex's list only; the next assert checks it stays
        // "offen" for the buyer.
        until(c, "declined", () -> alex.market().available("localhost").requests().stream()
                .noneMatch(r -> r.id().equals(b.id)));
        assertEquals("offen", mine(b.buyer, b.id).status());
    }

    @Test
    void payButtonPrefillsChat() throws Exception {
        ready();
        // Taken and paid, so the tab offers the /pay button.
        Buy b = buy(true, true);
        sellerTab();
        c.skip();
        c.click("/pay");
        // The button opens chat with a prefilled line instead of sending it; "key 257" then sends
        // it.
        c.awaitTrue(() -> c.mc.gui.screen() instanceof ChatScreen, "chat");
        c.send("key 257");
        // The line must be /pay, the buyer's name and buy()'s amount of 5000.
        assertEquals("[send] /pay " + b.name + " 5000", c.await("[send]"));
        // Delivered and received close the order, so no button is left behind.
        alex.market().delivered(b.id);
        b.buyer.market().received(b.id);
    }

    @Test
    void deliveredMarked() throws Exception {
        ready();
        Buy b = buy(true, true);
        sellerTab();
        c.click("Geliefert");
        until(c, "delivered", () -> "geliefert".equals(mine(b.buyer, b.id).deliveryStatus()));
        // The buyer's receipt closes the order.
        b.buyer.market().received(b.id);
    }

    @Test
    void giveBackTwoClicks() throws Exception {
        ready();
        // Taken but not paid.
        Buy b = buy(true, false);
        sellerTab();
        c.click("…");
        // The first click only shows the hint; the second gives the request back.
        c.awaitScreen("Zum Zurückgeben nochmal klicken.");
        c.click("…");
        until(c, "given back", () -> "offen".equals(mine(b.buyer, b.id).status()));
        // After the request is given back it is open with no seller; it is then cancelled.
        assertNull(mine(b.buyer, b.id).sellerId());
        b.buyer.market().cancel(b.id);
    }
}
