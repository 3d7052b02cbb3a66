package dev.felix.smptrade;

import com.google.gson.JsonParser;
import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.DashboardScreen;
import dev.felix.smptrade.gui.SellerScreen;
import dev.felix.smptrade.gui.StatsScreen;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.TradeService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Each /moneymarket command and the market key, typed by Alex on the local test server. */
class CommandJobsTest {

    static TestClient c;
    static TestClient.Other bob;

    @BeforeAll
    static void start() throws Exception {
        c = TestClient.start(false, false);
        c.send("join localhost", "hold minecraft:diamond 5 Diamant");
        c.await("[join] localhost");
        bob = c.other("Bob");
    }

    @BeforeEach
    void fresh() {
        c.skip();
    }

    /** Alex offers one diamond by command; returns the offer number. */
    static long sell(long price) {
        c.send("/moneymarket verkaufen " + price + " 1");
        return TestClient.number(c.await("erstellt: 1x Diamant für " + price), "Angebot #");
    }

    static long bobOffer() throws Exception {
        return bob.trade().createOffer("localhost", "minecraft:stone", "Stein", 2, 40).id();
    }

    static String bobId() {
        return c.backend.smpIdOf(bob.uuid());
    }

    /** Closes any screen, then types the command and waits for exactly that screen class. */
    static void opens(String command, Class<?> screen) {
        c.send("close");
        c.awaitTrue(() -> c.mc.gui.screen() == null, "closed screen");
        c.send(command);
        c.awaitTrue(() -> c.mc.gui.screen() != null && c.mc.gui.screen().getClass() == screen,
                screen.getSimpleName() + " after " + command);
    }

    @Test
    void helpWithoutArgument() {
        c.send("/moneymarket");
        c.await("[chat] Money Market – anonym handeln.");
        c.await("/moneymarket verkaufen <preis> [menge] – Item in der Hand anbieten");
    }

    @Test
    void idShowsOwnMoneyMarketId() {
        c.send("/moneymarket id");
        String line = c.await("Deine Money-Market-ID: ");
        assertTrue(line.endsWith(c.backend.smpIdOf(TestClient.UUID_)), line);
    }

    @Test
    void logoutDropsLoginAndNextCommandLogsInAgain() throws Exception {
        Path file = c.dir.resolve("config/moneymarket-token.json");
        c.send("/moneymarket id");
        c.await("Deine Money-Market-ID: ");
        String old = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("token").getAsString();
        c.send("/moneymarket abmelden");
        c.await("abgemeldet. Beim nächsten Befehl meldest du dich neu an.");
        assertFalse(Files.exists(file));
        assertThrows(BackendClient.BackendException.class,
                () -> new BackendClient(c.backend.url()).call("GET", "/v1/me", null, old));
        c.send("/moneymarket id");
        c.await("Deine Money-Market-ID: ");
        assertTrue(Files.exists(file));
    }

    @Test
    void sellOffersTheItemInHand() throws Exception {
        c.send("/moneymarket verkaufen 250 3", "/moneymarket verkaufen 99");
        long id = TestClient.number(c.await("erstellt: 3x Diamant für 250."), "Angebot #");
        c.await("erstellt: 5x Diamant für 99."); // without amount: the whole stack
        TradeService.Offer o = bob.trade().listOffers("localhost", false).stream()
                .filter(x -> x.id() == id).findFirst().orElseThrow();
        assertEquals("minecraft:diamond Diamant 3 250 " + c.backend.smpIdOf(TestClient.UUID_),
                o.itemId() + " " + o.itemName() + " " + o.amount() + " " + o.price() + " " + o.sellerId());
    }

    @Test
    void offersListsOffersOfThisServer() throws Exception {
        long id = bobOffer();
        c.send("/moneymarket angebote");
        c.await("[chat] Angebote auf localhost (");
        assertTrue(c.await("#" + id + "  2x Stein für 40  von " + bobId())
                .endsWith("{run: /moneymarket bestellen " + id + "}"));
    }

    @Test
    void mineListsOwnOffers() {
        long id = sell(31);
        c.send("/moneymarket meine");
        c.await("[chat] Deine Angebote auf localhost (");
        assertTrue(c.await("#" + id + "  1x Diamant für 31  von dir")
                .endsWith("{run: /moneymarket zurueckziehen " + id + "}"));
    }

    @Test
    void withdrawRemovesOffer() throws Exception {
        long id = sell(32);
        c.send("/moneymarket zurueckziehen " + id);
        c.await("Angebot #" + id + " zurückgezogen.");
        assertTrue(bob.trade().listOffers("localhost", false).stream().noneMatch(o -> o.id() == id));
    }

    @Test
    void orderSendsOrderToSeller() throws Exception {
        long offer = bobOffer();
        c.send("/moneymarket bestellen " + offer);
        long id = TestClient.number(c.await("geschickt: 2x Stein für 40 bei " + bobId()), "Bestellung #");
        TradeService.Order o = bob.trade().myOrders().stream().filter(x -> x.id() == id).findFirst().orElseThrow();
        assertEquals(offer + " angefragt true", o.offerId() + " " + o.status() + " " + o.iAmSeller());
    }

    @Test
    void ordersListsOwnOrders() throws Exception {
        long id = bob.trade().order(sell(33)).id();
        c.send("/moneymarket bestellungen");
        c.await("[chat] Deine Bestellungen (");
        assertTrue(c.await("#" + id + "  1x Diamant für 33  Käufer " + bobId() + "  [wartet]")
                .endsWith("{run: /moneymarket annehmen " + id + "} {run: /moneymarket ablehnen " + id + "}"));
    }

    @Test
    void acceptDeclineCancelChangeOrders() throws Exception {
        long accept = bob.trade().order(sell(34)).id();
        long decline = bob.trade().order(sell(35)).id();
        c.send("/moneymarket bestellen " + bobOffer());
        long cancel = TestClient.number(c.await("geschickt: "), "Bestellung #");
        c.send("/moneymarket annehmen " + accept, "/moneymarket ablehnen " + decline,
                "/moneymarket stornieren " + cancel);
        c.await("Bestellung #" + accept + " angenommen.");
        c.await("Bestellung #" + decline + " abgelehnt.");
        c.await("Bestellung #" + cancel + " storniert.");
        Map<Long, String> status = bob.trade().myOrders().stream()
                .collect(Collectors.toMap(TradeService.Order::id, TradeService.Order::status));
        assertEquals("angenommen abgelehnt storniert",
                status.get(accept) + " " + status.get(decline) + " " + status.get(cancel));
    }

    @Test
    void marketCommandsOpenTheirScreens() {
        opens("/moneymarket markt", BuyerScreen.class);
        opens("/moneymarket markt kaeufer", BuyerScreen.class);
        opens("/moneymarket markt verkaeufer", SellerScreen.class);
        opens("/moneymarket markt dashboard", DashboardScreen.class);
        opens("/moneymarket markt hilfe", BuyerScreen.class);
        c.awaitScreen("Willkommen beim Money Market!"); // the tour
        c.send("close");
    }

    @Test
    void statsUnknownForNonAdmin() {
        opens("/moneymarket markt", BuyerScreen.class);
        c.awaitTrue(() -> MarketState.seller() != null, "seller loaded");
        c.send("close", "/moneymarket markt statistik");
        c.await("[chat] Unknown or incomplete command");
        assertFalse(c.mc.gui.screen() instanceof StatsScreen);
    }

    @Test
    void marketKeyOpensMarketOnlyWithoutScreen() {
        c.send("close");
        c.awaitTrue(() -> c.mc.gui.screen() == null, "closed screen");
        c.send("key 257");
        c.awaitTrue(() -> c.mc.gui.screen() instanceof BuyerScreen, "BuyerScreen");
        c.send("close");
        c.awaitTrue(() -> c.mc.gui.screen() == null, "closed screen");
        // the command's screen opens in the same tick as the key press is handled
        c.send("wait 2", "/moneymarket markt verkaeufer", "key 257");
        c.awaitTrue(() -> c.mc.gui.screen() instanceof SellerScreen, "SellerScreen");
        TestClient.sleep(300);
        assertInstanceOf(SellerScreen.class, c.mc.gui.screen());
    }
}
