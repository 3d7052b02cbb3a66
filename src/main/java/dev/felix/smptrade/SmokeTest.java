package dev.felix.smptrade;

import dev.felix.smptrade.gui.BuyerScreen;
import dev.felix.smptrade.gui.DashboardScreen;
import dev.felix.smptrade.gui.HistoryScreen;
import dev.felix.smptrade.gui.HubScreen;
import dev.felix.smptrade.gui.MarketToast;
import dev.felix.smptrade.gui.McApi;
import dev.felix.smptrade.gui.MembershipScreen;
import dev.felix.smptrade.gui.ProblemsScreen;
import dev.felix.smptrade.gui.SellerScreen;
import dev.felix.smptrade.gui.SettingsScreen;
import dev.felix.smptrade.gui.StatsScreen;
import dev.felix.smptrade.gui.Theme;
import dev.felix.smptrade.gui.WelcomeScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Selbst-Test für die GUI. Nur in der Dev-Umgebung und nur mit der
 * JVM-Property {@code -Dmoneymarket.smoke=true} aktiv.
 *
 * Öffnet nacheinander jedes Menü, lässt es {@value #TICKS_PER_SCREEN} Ticks
 * lang rendern, schreibt den Fortschritt ins Log und beendet danach den Client.
 */
final class SmokeTest {

    /**
     * At 20 ticks per second, 50 ticks is about 2.5 seconds per menu.
     */
    private static final int TICKS_PER_SCREEN = 50; // ~2,5 s pro Menü

    private SmokeTest() {}

    static boolean enabled() {
        // Außerhalb der Dev-Umgebung bleibt die Property wirkungslos.
        return net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean("moneymarket.smoke");
    }

    static void register() {
        List<Supplier<Screen>> all = List.of(
                // startet zusätzlich die Tour
                () -> { HubScreen.requestTour(); return new BuyerScreen(); },
                BuyerScreen::new, SellerScreen::new, DashboardScreen::new,
                SettingsScreen::new, StatsScreen::new, HistoryScreen::new,
                ProblemsScreen::new, MembershipScreen::new,
                () -> new WelcomeScreen(() -> {}));

        // These are one-element arrays so the tick lambda can change the values between calls.
        int[] tick = {0};
        int[] index = {-1}; // noch nicht gestartet
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(client -> {
                    // Erst starten, wenn ein Menü offen ist und kein Overlay mehr liegt.
                    if (index[0] < 0 && (McApi.screen(client) == null || McApi.overlay(client) != null)) return;
                    // The counter only runs after the start condition holds. Tick 0 passes, so the
                    // first menu opens at once and each later step comes 50 ticks apart.
                    if (tick[0]++ % TICKS_PER_SCREEN != 0) return;

                    index[0]++;
                    // One step after the last menu closes everything and stops the client, so the
                    // last menu also gets its full 50 ticks.
                    if (index[0] < all.size()) {
                        SmpTrade.LOGGER.info("[MoneyMarket] SMOKE Menue {}/{}",
                                index[0] + 1, all.size());
                        McApi.setScreen(client, all.get(index[0]).get());
                        // Index 1 is the plain BuyerScreen entry, so the toast is drawn over an
                        // ordinary menu.
                        if (index[0] == 1)
                            MarketToast.show("check", "Test", "Benachrichtigung", Theme.GREEN);
                    } else {
                        SmpTrade.LOGGER.info("[MoneyMarket] SMOKE OK – alle {} Menues gezeichnet",
                                all.size());
                        McApi.setScreen(client, null);
                        stop(client);
                    }
                });
    }

    private static void stop(Minecraft client) {
        client.stop();
    }
}
