package dev.felix.smptrade;

import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.PayConfirmScreen;
import dev.felix.smptrade.gui.SuccessScreen;
import dev.felix.smptrade.net.MarketService.Request;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;

import static dev.felix.smptrade.MenuJobTest.mine;
import static dev.felix.smptrade.MenuJobTest.open;
import static dev.felix.smptrade.MenuJobTest.order;
import static dev.felix.smptrade.MenuJobTest.until;
import static org.junit.jupiter.api.Assertions.*;

/** The buyer tab's own actions; each test leaves no request with a button behind. */
class BuyerMenuJobTest {
    static TestClient c;
    static TestClient.Other alex;

    @BeforeAll
    static void start() throws Exception {
        c = TestClient.start(false, false);
        c.send("join localhost");
        alex = c.other(TestClient.NAME);
    }

    static void market() {
        open(c, BuyerScreen.class, "close", "key 257");
    }

    /** Own request, accepted by a fresh seller; paid and delivered as asked. */
    static String accepted(String seller, boolean paid, boolean delivered) throws Exception {
        TestClient.Other s = MenuJobTest.seller(c, seller);
        String id = order(c, alex, TestClient.NAME, s, 5000, paid);
        if (delivered) s.market().delivered(id);
        return id;
    }

    @Test
    void createRequest() throws Exception {
        market();
        c.click("$"); // inside the amount field
        c.send("key 261", "type 50000");
        c.awaitScreen("50.000");
        c.click("ANFRAGE ERSTELLEN");
        c.awaitTrue(() -> c.mc.gui.screen() instanceof SuccessScreen, "success screen");
        Request r = alex.market().myRequests().get(0);
        assertEquals(BigInteger.valueOf(50000), r.amount());
        assertEquals("offen", r.status());
        alex.market().cancel(r.id());
    }

    @Test
    void cancelTwoClicks() throws Exception {
        String id = alex.market().createRequest("lokal", "localhost", false, BigInteger.valueOf(3000))
                .request().id();
        market();
        c.click("…");
        c.awaitScreen("Zum Stornieren nochmal klicken.");
        assertEquals("offen", mine(alex, id).status());
        c.click("…");
        until(c, "cancelled", () -> "storniert".equals(mine(alex, id).status()));
    }

    @Test
    void payOpensCheckoutOnly() throws Exception {
        String id = accepted("Paul", false, false);
        market();
        c.click("Zahlen");
        open(c, PayConfirmScreen.class);
        // the two confirmations are boxes without a label, left of their lines (26 units apart)
        Text adult = text("Ich bin mindestens 18 Jahre alt oder meine Eltern haben");
        Text rules = text("Ich weiß: Echtgeldhandel kann gegen die Regeln des Servers");
        float unit = (rules.y() - adult.y()) / 26;
        for (Text t : new Text[] {adult, rules})
            c.send("click " + Math.round(t.x() - 12.5f * unit) + " " + Math.round(t.y() + 6.5f * unit));
        c.skip();
        c.click("ZUR KASSE");
        c.await("[link] https://checkout.stripe.com/");
        c.awaitTrue(() -> c.mc.gui.screen() instanceof BuyerScreen, "back on the buyer tab");
        Request r = mine(alex, id);
        assertEquals("angenommen", r.status());
        assertNotEquals("bestaetigt", r.paymentStatus());
        alex.market().cancel(id);
    }

    @Test
    void receivedCompletes() throws Exception {
        String id = accepted("Rita", true, true);
        market();
        c.click("Erhalten");
        until(c, "completed", () -> "abgeschlossen".equals(mine(alex, id).status()));
    }

    @Test
    void problemTwoClicks() throws Exception {
        String id = accepted("Pia", true, false);
        market();
        c.click("!");
        c.awaitScreen("Zum Melden nochmal klicken.");
        c.click("!");
        until(c, "problem", () -> "problem".equals(mine(alex, id).status()));
    }

    static Text text(String s) {
        c.awaitScreen(s);
        return c.mc.lastFrame().texts().stream().filter(t -> t.text().equals(s)).findFirst().orElseThrow();
    }
}
