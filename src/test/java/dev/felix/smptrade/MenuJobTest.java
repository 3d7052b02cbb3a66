/*
 * Drives one shared client session through menu screens. Each test types commands and clicks drawn
 * labels. It sets backend state through the players' services and the backend's test hooks. It
 * then checks screen text, output lines, the backend's views or the saved config file. The helpers
 * are static and take the client as a parameter, so SellerMenuJobTest reuses open, order, mine and
 * until. No test order is declared, so each test first sets up the state and screen it needs.
 */
package dev.felix.smptrade;

import com.google.gson.JsonParser;
import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.DashboardScreen;
import dev.felix.smptrade.gui.HistoryScreen;
import dev.felix.smptrade.gui.MembershipScreen;
import dev.felix.smptrade.gui.SellerScreen;
import dev.felix.smptrade.gui.SettingsScreen;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.net.MarketService.Request;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The hub's other menus as a non-admin player: history, dashboard, membership, settings, tour. */
class MenuJobTest {
    /**
     * One client for the whole class, started once in start(). Every test works on the same
     * screens and output stream.
     */
    static TestClient c;
    /**
     * A service handle for the client's own player: other(NAME) derives the same UUID as
     * TestClient.UUID_, so backend hooks on UUID_ and calls through alex touch one account.
     */
    static TestClient.Other alex;

    @BeforeAll
    static void start() throws Exception {
        // tourStepsToTheEnd depends on tourSeen being absent from the written config, since flag
        // reads a missing key as false.
        c = TestClient.start(true, false); // tour unseen; menus are opened by command, not by the welcome
        c.send("join localhost");
        alex = c.other(TestClient.NAME);
    }

    // ---- helpers shared by the menu job tests ----

    interface Check { boolean ok() throws Exception; }

    /** Sends the input, waits for that screen, then lets its entry animations settle. */
    static void open(TestClient c, Class<?> screen, String... input) {
        c.send(input);
        // Compares by class with isInstance. The wait fails with an AssertionError once
        // TestClient's 20 s limit passes.
        c.awaitTrue(() -> screen.isInstance(c.mc.gui.screen()), screen.getSimpleName());
        // A fixed 900 ms. Callers usually click right after this, and click() aims at coordinates
        // taken from the last drawn frame.
        TestClient.sleep(900);
    }

    /** Waits until a check (e.g. against the backend) holds. */
    static void until(TestClient c, String what, Check check) {
        c.awaitTrue(() -> {
            try {
                return check.ok();
            } catch (Exception e) {
                // Wraps any exception so the Supplier given to awaitTrue, which cannot throw
                // checked exceptions, fails the test at once instead of retrying.
                throw new AssertionError(e);
            }
        }, what);
    }

    /** A member on the local server who may accept requests at once. */
    static TestClient.Other seller(TestClient c, String name) throws Exception {
        TestClient.Other s = c.other(name);
        ready(c, s, "premium");
        return s;
    }

    /**
     * Makes a player able to take requests on "lokal": membership tier, payout marked ready,
     * online, and a capacity of 10,000,000, far above the amounts these tests order.
     */
    static void ready(TestClient c, TestClient.Other s, String tier) throws Exception {
        c.backend.markMembership(s.uuid(), tier);
        c.backend.markPayoutReady(s.uuid());
        s.market().setOnline(true);
        s.market().setCapacity("lokal", BigInteger.valueOf(10_000_000));
    }

    /** A request of the buyer on the local server, accepted by the seller; paid by the test hook. */
    static String order(TestClient c, TestClient.Other buyer, String buyerName, TestClient.Other seller,
                        long amount, boolean paid) throws Exception {
        // Returns the new request's id. The seller accepts before checkout, and markPaid then
        // records the payment on the backend side.
        String id = buyer.market().createRequest("lokal", "localhost", false, BigInteger.valueOf(amount))
                .request().id();
        if (seller != null) seller.market().accept(id, "localhost");
        if (paid) {
            buyer.market().checkoutRequest(id, buyerName, true, true);
            c.backend.markPaid(id);
        }
        return id;
    }

    /** The buyer's view of its request. */
    static Request mine(TestClient.Other buyer, String id) throws Exception {
        // orElseThrow turns an id the buyer cannot see into a NoSuchElementException, so callers
        // never get a null request.
        return buyer.market().myRequests().stream().filter(r -> r.id().equals(id)).findFirst().orElseThrow();
    }

    static boolean flag(TestClient c, String key) throws Exception {
        // Reads the config file on disk rather than in-memory settings, so a true result means the
        // value was saved.
        var j = JsonParser.parseString(Files.readString(c.dir.resolve("config/moneymarket.json"))).getAsJsonObject();
        // A key that is missing from the file counts as false.
        return j.has(key) && j.get(key).getAsBoolean();
    }

    static long count(TestClient c, String text) {
        // Counts lines equal to the text, not lines containing it, so "AN" does not match longer
        // labels.
        return c.screenText().lines().filter(text::equals).count();
    }

    static void settings() {
        // The leading "close" drops any screen a previous test left open before the command opens
        // the buyer tab.
        open(c, BuyerScreen.class, "close", "/moneymarket markt kaeufer");
        c.click("Einstellungen");
        open(c, SettingsScreen.class);
    }

    // ---- the jobs ----

    @Test
    void historyPages() throws Exception {
        // Alex must be a ready seller before the loop below calls accept.
        ready(c, alex, "premium");
        TestClient.Other bea = c.other("Bea");
        for (int i = 1; i <= 8; i++) { // eight finished orders: more than one page of seven
            // Amounts run from 1100 to 1800, one per order, so each row can be told apart; 1100,
            // from i = 1, is the oldest.
            String id = order(c, bea, "Bea", null, 1000 + i * 100L, false);
            alex.market().accept(id, "localhost");
            // Accepting and then cancelling gives the finished orders that the history lists.
            bea.market().cancel(id);
        }
        open(c, BuyerScreen.class, "close", "/moneymarket markt kaeufer");
        c.click("Meine Anfragen ansehen  →");
        open(c, SellerScreen.class);
        c.click("Verlauf ansehen  →");
        open(c, HistoryScreen.class);
        c.awaitScreen("Seite 1/2");
        // Eight orders at seven a page give "Seite 1/2". The oldest order, 1100, is expected only
        // after paging, so the list runs newest first.
        assertFalse(c.screenText().contains(MarketMath.dollars(1100)), "oldest order is on page 2");
        c.click(">");
        c.awaitScreen("Seite 2/2");
        assertTrue(c.screenText().contains(MarketMath.dollars(1100)));
    }

    @Test
    void dashboardLockedWithoutPremium() throws Exception {
        // Basic membership, so the dashboard shows its lock message; premium is granted further
        // down.
        ready(c, alex, "basic");
        TestClient.Other dora = c.other("Dora");
        String id = order(c, dora, "Dora", null, 20_000, false);
        c.backend.advanceClock(61_000); // basic members see requests after the premium head start
        alex.market().accept(id, "localhost");
        dora.market().checkoutRequest(id, "Dora", true, true);
        c.backend.markPaid(id);
        // Dora confirms receipt, completing the sale the dashboard is then expected to show.
        dora.market().received(id);
        open(c, BuyerScreen.class, "close", "/moneymarket markt kaeufer");
        c.click("Dashboard");
        c.awaitScreen("Das Dashboard gibt es nur mit PREMIUM.");
        // While the dashboard is locked, the sale amount must not be drawn.
        assertFalse(c.screenText().contains("20.000 $"));
        c.backend.markMembership(TestClient.UUID_, "premium");
        // Reopened by command after the membership change, so the screen loads again with premium.
        open(c, DashboardScreen.class, "close", "/moneymarket markt dashboard");
        c.awaitScreen("20.000 $");
        // The euro payout drawn must match the buyer-side payoutCents of the same request, as
        // formatted by MarketMath.euro.
        assertTrue(c.screenText().contains(MarketMath.euro(mine(dora, id).payoutCents())));
        assertFalse(c.screenText().contains("nur mit PREMIUM"));
    }

    @Test
    void membershipCheckoutOpensStripeOnly() throws Exception {
        // "keine" leaves the player without membership, so the seller tab offers the membership
        // button.
        c.backend.markMembership(TestClient.UUID_, "keine");
        open(c, SellerScreen.class, "close", "/moneymarket markt verkaeufer");
        c.click("MITGLIEDSCHAFT ANSEHEN");
        open(c, MembershipScreen.class);
        // From here, await only looks at output after this point, so an older link line cannot
        // match.
        c.skip();
        c.click("Kaufen"); // the last one drawn: premium
        c.await("[link] https://checkout.stripe.com/");
        // Opening the checkout link alone must leave the seller record at "keine".
        assertEquals("keine", alex.market().seller().membership());
    }

    @Test
    void settingsTogglesAreSaved() throws Exception {
        settings();
        for (int i = 0; i < 3; i++) { // the last "AN" drawn: effects, then sounds, then toasts
            // The next click waits for the "AN" count to drop, so it cannot land on a frame drawn
            // before the previous toggle.
            long on = count(c, "AN");
            c.click("AN");
            c.awaitTrue(() -> count(c, "AN") < on, "one toggle less on");
        }
        // Polls the file because saving can lag the screen; all three keys must read false.
        until(c, "saved toggles", () -> !flag(c, "toasts") && !flag(c, "sounds") && !flag(c, "effects"));
    }

    @Test
    void copyId() {
        settings();
        c.awaitScreen("MM-");
        c.skip();
        c.click("ID kopieren");
        // The clipboard line must carry exactly the id the backend holds for this player.
        assertEquals("[clipboard] " + c.backend.smpIdOf(TestClient.UUID_), c.await("[clipboard]"));
    }

    @Test
    void tourButtonOpensBuyerWithTour() {
        settings();
        c.click("Willkommens-Tour zeigen");
        // The tour button leaves settings for the buyer tab, where the tour's welcome text is
        // expected.
        c.awaitTrue(() -> c.mc.gui.screen() instanceof BuyerScreen, "buyer tab");
        c.awaitScreen("Willkommen beim Money Market!");
    }

    @Test
    void logoutDeletesToken() {
        // The token file written at login. It must exist while signed in and be gone after logout.
        Path token = c.dir.resolve("config/moneymarket-token.json");
        settings();
        assertTrue(Files.exists(token));
        c.click("Abmelden");
        c.click("Abmelden");
        c.await("abgemeldet");
        assertFalse(Files.exists(token));
        // Logging out also closes the screen.
        assertNull(c.mc.gui.screen());
    }

    @Test
    void tourStepsToTheEnd() throws Exception {
        // The help command opens the buyer tab, where the tour starts.
        open(c, BuyerScreen.class, "close", "/moneymarket markt hilfe");
        c.click("Tour starten  →");
        // Enter, Space and Right go forward, Left goes back
        for (String key : new String[] {"257", "263", "32", "263", "262", "263"}) {
            // Before 263 the page must be 3/9, and 2/9 before every other key. Trace: 257 goes
            // 2→3, 263 goes 3→2, 32 goes 2→3, 263 back to 2, 262 to 3, 263 back to 2. The newlines
            // make "2/9" match only as a whole drawn line.
            c.awaitScreen("\n" + (key.equals("263") ? 3 : 2) + "/9\n");
            c.send("key " + key);
        }
        // Seven clicks on "Weiter" then move from 2/9 to 9/9.
        for (int step = 2; step <= 8; step++) {
            c.awaitScreen("\n" + step + "/9\n");
            c.click("Weiter  →");
        }
        c.awaitScreen("\n9/9\n");
        // The flag is still unset on the last page; it is saved only by the final button.
        assertFalse(flag(c, "tourSeen"));
        c.click("Los geht's!");
        c.awaitScreen("Viel Spaß beim Handeln!");
        // Polled, as writing the file can lag the click.
        until(c, "tourSeen", () -> flag(c, "tourSeen"));
    }
}
