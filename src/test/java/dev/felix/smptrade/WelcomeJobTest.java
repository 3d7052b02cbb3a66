package dev.felix.smptrade;

import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.WelcomeScreen;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 5: the first market entry welcomes, later entries go straight to the buyer tab. */
class WelcomeJobTest {
    @Test
    void welcomeOnceThenBuyer() throws Exception {
        TestClient c = TestClient.start(true, false);
        c.send("join localhost");
        MenuJobTest.open(c, WelcomeScreen.class, "key 257");
        c.click("LOS GEHT'S");
        c.awaitTrue(() -> c.mc.gui.screen() instanceof BuyerScreen, "buyer tab");
        c.awaitScreen("Willkommen beim Money Market!");
        // Esc ends the tour and leaves the menu open
        c.send("key 256");
        c.awaitScreen("Viel Spaß beim Handeln!");
        assertInstanceOf(BuyerScreen.class, c.mc.gui.screen());
        assertTrue(MenuJobTest.flag(c, "welcomeSeen"));
        MenuJobTest.open(c, BuyerScreen.class, "close", "key 257");
    }
}
