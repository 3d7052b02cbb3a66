/*
 * Final confirmation before paying for an accepted request. It shows amount, seller price, fee,
 * total and a countdown, plus two toggles that must both be on before paying. The toggle lambdas
 * flip adult or rules and call sync, which restyles the toggles and recomputes payBtn.enabled.
 * drawContent recomputes that flag on every frame and adds the condition that time remains. pay
 * sets busy and asks the service for a checkout. On success it opens the checkout and switches to
 * the buyer tab; on failure it clears busy and shows an error.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.MarketService;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Opens the Stripe checkout for a sellable request, behind age + rules confirmation. */
public class PayConfirmScreen extends MarketScreen {
    private final MarketService.Request request;
    /**
     * Fixed at construction, so the countdown runs locally from the request's remaining seconds
     * without fetching again.
     */
    private final long openedMs = System.currentTimeMillis();
    private boolean adult;
    private boolean rules;
    private boolean busy;
    private Button adultBtn;
    private Button rulesBtn;
    private Button payBtn;

    public PayConfirmScreen(MarketService.Request request) {
        super("Bezahlen", 340, 250);
        this.request = request;
    }

    @Override
    protected void build() {
        addClose();
        adultBtn = new Button(18, 116, 13, 13, "", Button.Style.QUICK, () -> {
            adult = !adult;
            sync();
        });
        rulesBtn = new Button(18, 142, 13, 13, "", Button.Style.QUICK, () -> {
            rules = !rules;
            sync();
        });
        Button back = new Button(18, 206, 110, 20, "Später", Button.Style.GRAY,
                () -> open(Tab.BUYER));
        back.scale(0.8f);
        payBtn = new Button(W - 18 - 180, 206, 180, 20, "ZUR KASSE", Button.Style.PRIMARY, this::pay);
        payBtn.icon("wallet");
        payBtn.scale(0.9f);
        payBtn.tip("Öffnet die sichere Stripe-Kasse im Browser");
        for (Widget w : new Widget[]{adultBtn, rulesBtn, back, payBtn}) widgets.add(w);
        sync();
    }

    /** Seconds left to pay, counted down from when this screen was opened. */
    private long secondsLeft() {
        // Example: payRemainingSeconds 600, opened 125.4 s ago; integer division gives 125, so the
        // result is 475. The result goes negative after the deadline, and drawContent clamps it.
        return request.payRemainingSeconds() - (System.currentTimeMillis() - openedMs) / 1000;
    }

    private void sync() {
        for (Button b : new Button[]{adultBtn, rulesBtn}) {
            boolean on = b == adultBtn ? adult : rules;
            // Each toggle shows a check mark and the selected style while on, and is empty
            // otherwise.
            b.style = on ? Button.Style.SELECTED : Button.Style.QUICK;
            b.label = on ? "✔" : "";
            b.textScale = 0.7f;
        }
        // This flag is overwritten every frame by drawContent, which adds the deadline check.
        payBtn.enabled = adult && rules && !busy;
    }

    private void pay() {
        // Repeats the enabled conditions so a second call while a checkout is in flight does
        // nothing. The minecraft check guards the user-name lookup below.
        if (busy || !adult || !rules || minecraft == null) return;
        String name = minecraft.getUser().getName();
        busy = true;
        sync();
        info("Kasse wird vorbereitet …");
        load(() -> MarketState.service().checkoutRequest(request.id(), name, true, true),
                checkout -> {
                    // The flash message is stored on BuyerScreen before the tab switch, so it
                    // appears on the buyer screen.
                    openCheckout(checkout.url());
                    BuyerScreen.flash("Kasse im Browser geöffnet. Nach der Zahlung schickt dir "
                            + "der Verkäufer das Geld per /pay.", false);
                    open(Tab.BUYER);
                },
                e -> {
                    // Clearing busy lets the pay button re-enable if both toggles are still on.
                    // Backend errors are mapped through MarketMath.error; any other failure shows
                    // a connection message.
                    busy = false;
                    sync();
                    error(e instanceof BackendClient.BackendException be
                            ? MarketMath.error(be.error) : "Keine Verbindung. Bitte nochmal versuchen.");
                });
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        frame(c, "wallet", "JETZT BEZAHLEN", 1.5f, "Ein Verkäufer hat angenommen");

        MarketService.Config cfg = MarketState.config();
        // The test-mode badge is drawn only when the config is loaded and its flag is set.
        if (cfg != null && cfg.paymentsTestMode()) {
            Ui.box(c, W - 118, 14, 84, 13, 3, 0xFF3A2606, Theme.ORANGE);
            Ui.textCenterBold(c, font, "TESTMODUS", W - 76, 17, Theme.ORANGE, 0.8f);
            Ui.textCenter(c, font, "kein echtes Geld", W - 76, 29, Theme.ORANGE, 0.55f, false);
        }

        // Clamped so an expired deadline shows 0:00 instead of a negative time.
        long left = Math.max(0L, secondsLeft());
        // Overview card: four rows plus the total.
        Ui.box(c, 14, 50, W - 28, 58, 4, 0xE00D0A14, 0xFF2A2440);
        row(c, 0, "Server", request.serverName() == null ? "–" : request.serverName(),
                Theme.TEXT);
        row(c, 1, "Du bekommst im Spiel", MarketMath.dollars(request.amount()), Theme.TEXT);
        row(c, 2, "Kaufpreis (an den Verkäufer)",
                MarketMath.euro(request.priceCents() - request.feeCents()), Theme.TEXT_DIM);
        row(c, 3, "Plattformgebühr (" + request.feePercent() + " %)",
                MarketMath.euro(request.feeCents()), Theme.TEXT_DIM);

        Ui.hline(c, 20, W - 20, 95, 0xFF2A2440);
        Ui.textBold(c, font, "Du zahlst insgesamt", 20, 98, 0xFFFFFFFF, 0.8f);
        // Right-aligns the total by measuring its width at the snapped 0.9 scale and subtracting
        // it from the right margin W − 20.
        float tw = Ui.widthF(font, MarketMath.euro(request.priceCents())) * Ui.snap(0.9f);
        Ui.textBold(c, font, MarketMath.euro(request.priceCents()), W - 20 - tw, 97.5f,
                0xFF4ADE80, 0.9f);

        // Legal confirmations.
        Ui.text(c, font, "Ich bin mindestens 18 Jahre alt oder meine Eltern haben", 37, 116,
                Theme.TEXT, 0.62f, false);
        Ui.text(c, font, "diesen Kauf erlaubt.", 37, 123, Theme.TEXT, 0.62f, false);
        Ui.text(c, font, "Ich weiß: Echtgeldhandel kann gegen die Regeln des Servers", 37, 142,
                Theme.TEXT, 0.62f, false);
        Ui.text(c, font, "verstoßen (Bann-Risiko). Geliefert wird per /pay im Spiel.", 37, 149,
                Theme.TEXT, 0.62f, false);

        // With left = 475 the first note reads "7:55"; %02d pads single-digit seconds, e.g. 5
        // becomes "05".
        String[] notes = {
                "Zeit zum Bezahlen: noch " + (left / 60) + ":" + String.format("%02d", left % 60)
                        + " Min., sonst geht der Auftrag zurück.",
                "Stripe zahlt sicher. Money Market sieht keine Karten- oder Bankdaten.",
                "Liefert der Verkäufer nicht in " + (cfg == null ? 30 : cfg.deliveryMinutes())
                        + " Min., bekommst du das Geld automatisch zurück."};
        for (int i = 0; i < notes.length; i++) {
            // The first note gets a clock icon and the others get check marks, stepping 10 px per
            // line.
            if (i == 0) Ui.icon(c, "clock", 19, 166 - 0.5f, 8f);
            else Ui.check(c, 20, 166 + i * 10, 6, Theme.GREEN);
            Ui.textFit(c, font, notes[i], 30, 167 + i * 10,
                    i == 0 && left < 120 ? Theme.ORANGE : Theme.TEXT_DIM, 0.58f, W - 46);
        }
        // Runs every frame, so the button disables as soon as the time reaches 0, without any
        // click.
        payBtn.enabled = adult && rules && !busy && left > 0;
    }

    private void row(GuiGraphicsExtractor c, int i, String label, String value, int color) {
        // Rows are 9.5 px apart from y 55, so row 3 sits at 83.5, above the divider at 95.
        float y = 55 + i * 9.5f;
        Ui.text(c, font, label, 20, y, Theme.TEXT_DIM, 0.65f, false);
        float s = Ui.snap(0.7f);
        // The value width is capped at W − 160 (180 px at W = 340), so a long value is cut while
        // its right edge stays at W − 20.
        float w = Math.min(W - 160, Ui.widthF(font, value) * s);
        // Values are right-aligned and cut to fit.
        Ui.textFit(c, font, value, W - 20 - w, y - 0.3f, color, 0.7f, W - 160, true);
    }

    @Override
    protected int messageY() {
        return 233;
    }
}
