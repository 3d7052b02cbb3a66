/*
 * Shows two membership cards with prices and feature lists, and lets the player start a checkout
 * for either tier. build creates both buy buttons before calling updateButtons, which reads them.
 * refresh fetches the config only when none is cached and always fetches the seller record; each
 * seller result calls updateButtons again, so labels and enabled flags follow the current
 * membership. drawContent reads prices from the shared config on every frame and shows fixed
 * fallback prices until the config arrives.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Tier chooser: a compact basic/premium layout. */
public class MembershipScreen extends MarketScreen {

    private static final List<String> BASIC = List.of("Normale Kaufanfragen", "Aufträge annehmen");
    private static final List<String> PREMIUM = List.of(
            "10 Sek. früher sehen",
            "Premium-Badge",
            "Erweiterte Statistiken",
            "Verkäufer-Dashboard");

    /**
     * Starts from the cached seller so the buttons have a state before refresh returns; the value
     * may be null.
     */
    private MarketService.Seller seller = MarketState.seller();
    private Button basicBtn;
    private Button premiumBtn;

    public MembershipScreen() {
        super("Premium", 320, 236);
    }

    @Override
    protected void build() {
        addClose();
        basicBtn = new Button(24, 170, 120, 20, "Kaufen", Button.Style.GRAY,
                () -> buy("basic"));
        basicBtn.scale(1.25f);
        premiumBtn = new Button(176, 170, 120, 20, "Kaufen", Button.Style.PRIMARY,
                () -> buy("premium"));
        premiumBtn.scale(1.25f);
        widgets.add(basicBtn);
        widgets.add(premiumBtn);
        addNav(Tab.PREMIUM);
        // Runs only after both buttons are assigned, because updateButtons writes to them.
        updateButtons();
    }

    @Override
    protected void refresh() {
        // The config is fetched only when no cached copy exists, but the seller is reloaded every
        // time so the tier buttons stay current.
        if (MarketState.config() == null) load(() -> MarketState.service().config(), MarketState::setConfig);
        load(() -> MarketState.service().seller(), s -> {
            seller = s;
            MarketState.setSeller(s);
            updateButtons();
        });
    }

    private void updateButtons() {
        // A null seller counts as the literal "keine", so every comparison below takes the
        // no-membership branch.
        String membership = seller == null ? "keine" : seller.membership();
        // Outcomes: none gives "Kaufen"/"Kaufen" with both enabled; basic gives "Aktiv" (disabled)
        // and "Upgrade"; premium gives "Enthalten" and "Aktiv", both disabled. Any membership
        // string other than "keine" disables the basic button.
        basicBtn.label = membership.equals("basic") ? "Aktiv"
                : membership.equals("premium") ? "Enthalten" : "Kaufen";
        basicBtn.enabled = membership.equals("keine");
        premiumBtn.label = membership.equals("premium") ? "Aktiv"
                : membership.equals("basic") ? "Upgrade" : "Kaufen";
        premiumBtn.enabled = !membership.equals("premium");
    }

    private void buy(String tier) {
        // The service returns a checkout URL. The success message appears only after that call
        // succeeds, and failures are left to load.
        load(() -> MarketState.service().checkout(tier), url -> {
            openCheckout(url);
            success("Kasse im Browser geöffnet. Freischaltung nach bestätigter Zahlung.");
        });
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        frame(c, "crown", "PREMIUM-MITGLIEDSCHAFTEN", 1.5f, "Werde Premium-Verkäufer!");

        MarketService.Config cfg = MarketState.config();
        // Fallback cent values are shown until the config is loaded.
        long basicCents = cfg == null ? 999 : cfg.basicCents();
        long premiumCents = cfg == null ? 2499 : cfg.premiumCents();

        // Basic card (left)
        Ui.box(c, 14, 54, 140, 144, 4, Theme.CARD, 0xFF3A3650);
        Ui.textCenter(c, font, "BASIC", 84, 64, Theme.TEXT_DIM, 1.5f, false);
        Ui.textCenter(c, font, MarketMath.euro(basicCents), 84, 80, Theme.TEXT, 1.5f, false);
        features(c, BASIC, 22, 104);

        // Premium card (right, featured)
        Fx.shadow(c, 166, 54, 140, 144, 4, 10, Theme.GLOW,
                120 + Math.round(35f * (float) Math.sin(now / 600.0)), 0f);
        Ui.round(c, 166, 54, 140, 144, 4, Theme.BORDER_LIGHT);
        Ui.roundGradient(c, 167, 55, 138, 142, 3, 0xFF1C1530, Theme.CARD);
        Fx.borderRunner(c, 166, 54, 140, 144, now, 4200, Theme.GOLD);
        for (int i = 0; i < 6; i++) {
            // Each of the six sparkles is offset by 450 ms within a 2700 ms cycle. At now = 0,
            // sparkle 1 has phase 450/2700 ≈ 0.17.
            float ph = ((now + i * 450L) % 2700L) / 2700f;
            Fx.sparkle(c, 176 + Fx.hash(i * 7 + 1) * 120, 62 + Fx.hash(i * 7 + 2) * 30,
                    2.2f + Fx.hash(i * 7 + 3) * 1.5f, i % 2 == 0 ? Theme.GOLD : Theme.BORDER_LIGHT,
                    ph);
        }
        Ui.roundGradient(c, 191, 48, 90, 12, 2, Theme.ORANGE, Theme.ORANGE_DARK);
        Ui.textCenter(c, font, "\u2605 BESTSELLER \u2605", 236, 50, 0xFF2B1600, 0.9f, false);
        Ui.textCenter(c, font, "PREMIUM", 236, 64, Theme.TITLE, 1.5f, true);
        Ui.textCenter(c, font, MarketMath.euro(premiumCents), 236, 80, Theme.TEXT, 1.5f, false);
        features(c, PREMIUM, 174, 100);

        Ui.textCenter(c, font, "Einmalige Freischaltung", 84, 158, Theme.TEXT_MUTED, 0.8f, false);
        Ui.textCenter(c, font, "Einmalige Freischaltung", 236, 158, Theme.TEXT_MUTED, 0.8f, false);
    }

    /**
     * Draws one check icon per entry in rows 13 px apart, with the text 13 px to the right and 1
     * px lower.
     */
    private void features(GuiGraphicsExtractor c, List<String> list, int x, int y) {
        for (int i = 0; i < list.size(); i++) {
            Ui.icon(c, "check", x, y + i * 13, 9f);
            Ui.text(c, font, list.get(i), x + 13, y + i * 13 + 1, Theme.TEXT, 0.95f, false);
        }
    }

    @Override
    protected int messageY() {
        // Places status messages below the row of buy buttons.
        return 203;
    }
}
