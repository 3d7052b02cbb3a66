package dev.felix.smptrade;

import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.ProblemsScreen;
import dev.felix.smptrade.gui.StatsScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import static dev.felix.smptrade.MenuJobTest.mine;
import static dev.felix.smptrade.MenuJobTest.open;
import static dev.felix.smptrade.MenuJobTest.order;
import static dev.felix.smptrade.MenuJobTest.seller;
import static dev.felix.smptrade.MenuJobTest.until;
import static org.junit.jupiter.api.Assertions.*;

/** The admin's menus: tax statistics with CSV export, and deciding reported problems. */
class AdminMenuJobTest {
    static TestClient c;

    @BeforeAll
    static void start() throws Exception {
        c = TestClient.start(false, true);
        c.send("join localhost");
    }

    static void hub() {
        open(c, BuyerScreen.class, "close", "key 257");
        c.awaitScreen("Steuer-Details (Nur für dich!)"); // the admin's tax panel
    }

    @Test
    void taxStatsAndCsv() throws Exception {
        TestClient.Other alex = seller(c, TestClient.NAME), olli = c.other("Olli");
        order(c, olli, "Olli", alex, 50_000, true); // 5,00 €: 0,50 € fee, 4,50 € for Alex
        hub();
        c.click("Mehr erfahren  ↗");
        open(c, StatsScreen.class);
        c.awaitScreen("4,50 €");
        c.skip();
        c.click("CSV SPEICHERN");
        Path dir = c.dir.resolve("moneymarket/steuer");
        assertEquals(dir, Path.of(c.await("[open] ").substring(7)));
        int year = LocalDate.now(ZoneId.of("Europe/Berlin")).getYear();
        String csv = Files.readString(dir.resolve("moneymarket-" + year + "-verkaeufe.csv"));
        assertTrue(csv.startsWith("Monat;Anzahl;Umsatz;Gebühr;Auszahlung\n"), csv);
        assertTrue(csv.contains("\nSumme;1;5,00;0,50;4,50\n"), csv);
    }

    @Test
    void problemsResolved() throws Exception {
        String[][] decisions = {{"Erstatten", "erstattet"}, {"Abschließen", "abgeschlossen"}};
        for (int i = 0; i < decisions.length; i++) {
            TestClient.Other buyer = c.other("Bea" + i);
            String id = order(c, buyer, "Bea" + i, seller(c, "Sam" + i), 5000, true);
            buyer.market().problem(id);
            hub();
            c.click(c.screenText().lines().filter(l -> l.startsWith("Probleme")).findFirst().orElseThrow());
            open(c, ProblemsScreen.class);
            c.click(decisions[i][0]);
            c.awaitScreen("Zum Bestätigen nochmal klicken.");
            assertEquals("problem", mine(buyer, id).status());
            c.click(decisions[i][0]);
            String status = decisions[i][1];
            until(c, status, () -> status.equals(mine(buyer, id).status()));
        }
    }
}
