/*
 * Lists reported problem deliveries four per page, and lets the user settle each one with one of
 * four decisions. refresh loads the list, clamps the page and calls rebuild. rebuild swaps the
 * per-row buttons in the shared widget list, and drawContent paints cards for the same page index,
 * so buttons and cards line up. Every decision button goes through decide, which needs two clicks
 * on the same action within three seconds before it sends resolve and reloads the list.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Admin triage for submitted problem reports. */
public class ProblemsScreen extends MarketScreen {
    private static final int PER_PAGE = 4;
    private static final int CARD_H = 44;
    /**
     * Card tops fall at TOP + i·(CARD_H + 4): 50, 98, 146 and 194.
     */
    private static final int TOP = 50;

    private List<MarketService.Problem> problems = List.of();
    private boolean loaded;
    private int page;
    /**
     * Tracks which entries in widgets belong to the current page, so rebuild removes exactly these
     * and keeps the close, paging and back buttons.
     */
    private final List<Widget> rowWidgets = new ArrayList<>();
    /**
     * The pending two-click confirmation: the key of the armed action and when it was armed.
     */
    private String armedKey;
    private long armedAt;

    public ProblemsScreen() {
        super("Probleme", 380, 262);
    }

    @Override
    protected void build() {
        addClose();
        widgets.add(new Button(W - 56, 234, 18, 14, "<", Button.Style.OUTLINE,
                () -> { page = Math.max(0, page - 1); rebuild(); }));
        widgets.add(new Button(W - 34, 234, 18, 14, ">", Button.Style.OUTLINE,
                () -> { page = Math.min(Math.max(0, (problems.size() - 1) / PER_PAGE), page + 1); rebuild(); }));
        Button back = new Button(16, 234, 120, 14, "Zurück zum Markt",
                Button.Style.NAV, () -> open(Tab.BUYER));
        back.icon("cart");
        back.scale(0.7f);
        widgets.add(back);
    }

    @Override
    protected void refresh() {
        load(() -> MarketState.service().problems(), list -> {
            problems = list;
            loaded = true;
            // Clamps the page in case the list shrank, e.g. page 2 with 5 problems drops to page
            // 1.
            page = Math.min(page, Math.max(0, (list.size() - 1) / PER_PAGE));
            rebuild();
        });
    }

    private void rebuild() {
        // Old row buttons are taken out of widgets before the tracking list is cleared; otherwise
        // they would stay on screen.
        widgets.removeAll(rowWidgets);
        rowWidgets.clear();
        for (int i = 0; i < PER_PAGE; i++) {
            int idx = page * PER_PAGE + i;
            // Stops at the end of the list, so the last page may hold fewer than four rows.
            if (idx >= problems.size()) break;
            MarketService.Problem p = problems.get(idx);
            int y = TOP + i * (CARD_H + 4);
            // Two 64 px columns with a 2 px gap make 130 px, right-aligned at W − 16.
            int bx = W - 16 - 130;
            rowWidgets.add(small(bx, y + 6, 64, "Erstatten", Button.Style.OUTLINE, p,
                    "erstatten", null, "Käufer bekommt das Geld zurück"));
            rowWidgets.add(small(bx + 66, y + 6, 64, "+ Verk. sperren", Button.Style.GRAY, p,
                    "erstatten", "verkaeufer", "Erstatten und Verkäufer wegen Betrug sperren"));
            rowWidgets.add(small(bx, y + 24, 64, "Abschließen", Button.Style.OUTLINE, p,
                    "abschliessen", null, "Lieferung war in Ordnung"));
            rowWidgets.add(small(bx + 66, y + 24, 64, "+ Käufer sperren", Button.Style.GRAY, p,
                    "abschliessen", "kaeufer", "Abschließen und Käufer wegen falscher Meldung sperren"));
        }
        widgets.addAll(rowWidgets);
    }

    private Button small(int x, int y, int w, String label, Button.Style style,
                         MarketService.Problem p, String decision, String fraud, String tip) {
        Button b = new Button(x, y, w, 14, label, style,
                () -> decide(p, decision, fraud)).tip(tip);
        b.scale(0.5f);
        return b;
    }

    /** First click arms the action; a second click on the same action within 3 s runs it. */
    private void decide(MarketService.Problem p, String decision, String fraud) {
        // Joins id, decision and fraud (a null fraud becomes the text "null"), so each of the four
        // buttons on a problem arms separately.
        String key = p.request().id() + decision + fraud;
        long now = System.currentTimeMillis();
        // Clicking a different action, or waiting more than 3000 ms, re-arms instead of running
        // the action.
        if (!key.equals(armedKey) || now - armedAt > 3000) {
            armedKey = key;
            armedAt = now;
            info("Zum Bestätigen nochmal klicken.");
            return;
        }
        // Cleared before sending, so a third click must arm again.
        armedKey = null;
        load(() -> MarketState.service().resolve(p.request().id(), decision, fraud), r -> {
            // Builds messages such as "Erstattet." or "Abgeschlossen – kaeufer gesperrt.".
            success(("erstatten".equals(decision) ? "Erstattet" : "Abgeschlossen")
                    + (fraud == null ? "." : " – " + fraud + " gesperrt."));
            // Reloads the list and rebuilds the row buttons from the new data.
            refresh();
        });
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        frame(c, "info", "PROBLEME", 1.5f, "Gemeldete Lieferungen entscheiden");
        // Until the first load completes, only a loading text is shown.
        if (!loaded) {
            Ui.textCenter(c, font, "Lade …", W / 2f, 120, Theme.TEXT_MUTED, 0.8f, false);
            return;
        }
        if (problems.isEmpty()) {
            Ui.icon(c, "check", W / 2f - 8, 100, 16f);
            Ui.textCenter(c, font, "Keine offenen Probleme.", W / 2f, 122, Theme.TEXT, 0.8f, false);
            return;
        }
        for (int i = 0; i < PER_PAGE; i++) {
            int idx = page * PER_PAGE + i;
            if (idx >= problems.size()) break;
            MarketService.Problem p = problems.get(idx);
            MarketService.Request r = p.request();
            int y = TOP + i * (CARD_H + 4);
            int w = W - 32;
            Ui.box(c, 16, y, w, CARD_H, 4, 0xE00D0A14, Theme.alpha(Theme.RED, 144));
            Ui.textBold(c, font, MarketMath.dollars(r.amount()), 22, y + 4, 0xFFFFFFFF, 0.7f);
            Ui.text(c, font, MarketMath.euro(r.priceCents()) + " · "
                            + (r.serverName() == null ? "" : r.serverName()) + " · " + r.id(),
                    22, y + 13, Theme.TEXT_DIM, 0.5f, false);
            Ui.text(c, font, "Käufer " + p.buyerId() + "  ·  Verkäufer " + p.sellerId(),
                    22, y + 21, Theme.TEXT_DIM, 0.5f, false);
            Ui.text(c, font, "Beweis Verkäufer: " + proof(p.sellerProof(), p.sellerShown()),
                    22, y + 29, color(p.sellerProof()), 0.5f, false);
            Ui.text(c, font, "Beweis Käufer: " + proof(p.buyerProof(), p.buyerShown()),
                    22, y + 36, color(p.buyerProof()), 0.5f, false);
        }
        // Ceiling division with a minimum of 1: 9 problems give 3 pages, and 0 problems give 1.
        int pages = Math.max(1, (problems.size() + PER_PAGE - 1) / PER_PAGE);
        Ui.text(c, font, problems.size() + " offen · Seite " + (page + 1) + "/" + pages,
                150, 237, Theme.TEXT_MUTED, 0.6f, false);
    }

    private static String proof(String kind, String shown) {
        // Null means no proof. "auto" shows the detection text plus the optional shown value. Any
        // other kind counts as button-only.
        if (kind == null) return "keiner";
        return "auto".equals(kind)
                ? "/pay-Meldung erkannt" + (shown == null ? "" : " (" + shown + ")") : "nur per Knopf";
    }

    private static int color(String kind) {
        // Uses the same three cases as proof: green for "auto", muted for null, orange otherwise.
        return "auto".equals(kind) ? Theme.GREEN : (kind == null ? Theme.TEXT_MUTED : Theme.ORANGE);
    }

    @Override
    protected int messageY() {
        return 252;
    }
}
