package dev.felix.smptrade;

import dev.felix.smptrade.gui.StatsScreen;
import dev.felix.smptrade.market.MarketState;
import org.junit.jupiter.api.Test;

/** /moneymarket markt statistik for an admin (a client of its own: admin is set at backend start). */
class AdminCommandJobTest {

    @Test
    void statsOpensForAdmin() throws Exception {
        TestClient c = TestClient.start(false, true);
        c.send("join localhost", "/moneymarket markt");
        c.awaitTrue(MarketState::isAdmin, "admin seller loaded");
        c.send("close", "/moneymarket markt statistik");
        c.awaitTrue(() -> c.mc.gui.screen() instanceof StatsScreen, "StatsScreen");
    }
}
