/*
 * Lists the seller's past orders seven rows per page. refresh loads the seller record, stores it
 * through MarketState.setSeller and keeps its history list. drawContent reads history and page
 * each frame, and the two arrow buttons from build move page within the valid range.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Verkaufshistorie: blättert seitenweise durch deine letzten Aufträge mit
 * Betrag, Server, Auszahlung, Status und Datum.
 */
public class HistoryScreen extends MarketScreen {

    private static final int PER_PAGE = 7;

    /**
     * Starts as an empty list, so frames drawn before the load finishes show the "no orders" hint.
     */
    private List<MarketService.Request> history = List.of();
    private int page;
    private final SimpleDateFormat date = new SimpleDateFormat("dd.MM. HH:mm");

    public HistoryScreen() {
        super("Verkaufshistorie", 320, 236);
    }

    @Override
    protected void build() {
        addClose();
        // The previous-page button never goes below page 0.
        widgets.add(new Button(W - 56, 182, 18, 14, "<", Button.Style.OUTLINE, () -> page = Math.max(0, page - 1)));
        // The last page index is (size − 1) / 7, for example 2 for 15 entries; for an empty list
        // Java division gives (−1) / 7 = 0, so page stays 0.
        widgets.add(new Button(W - 34, 182, 18, 14, ">", Button.Style.OUTLINE, () -> page = Math.min(Math.max(0, (history.size() - 1) / PER_PAGE), page + 1)));
        addNav(Tab.SELLER);
    }

    @Override
    protected void refresh() {
        load(() -> MarketState.service().seller(), seller -> {
            MarketState.setSeller(seller);
            // The list is replaced on each load while page keeps its current value.
            history = seller.history();
        });
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, double mx, double my, long t) {
        frame(g, "chart", "VERKAUFSHISTORIE", 2, "Deine letzten Aufträge");
        if (history.isEmpty()) {
            Ui.box(g, 14, 52, 292, 20, 3, Theme.CARD, Theme.CARD_BORDER);
            Ui.text(g, font, "Noch keine Aufträge.", 22, 58, Theme.TEXT_MUTED);
            return;
        }
        for (int i = 0; i < PER_PAGE; i++) {
            // Rows are indexed across pages, so page 2, row 0 is entry 14; the loop stops early on
            // a short last page.
            int idx = page * PER_PAGE + i;
            if (idx >= history.size()) break;
            MarketService.Request request = history.get(idx);
            int y = 50 + i * 18;
            Ui.box(g, 14, y, 292, 16, 3, Theme.CARD, Theme.CARD_BORDER);
            Ui.textFit(g, font, MarketMath.dollars(request.amount()), 20, y + 4, Theme.TEXT, 1, 84);
            Ui.text(g, font, Ui.fit(font, request.serverName() == null ? "" : request.serverName(), 44), 108, y + 5, Theme.TEXT_MUTED, 0.8F, false);
            Ui.text(g, font, MarketMath.euro(request.payoutCents()), 150, y + 4, Theme.GREEN);
            Ui.text(g, font, Ui.fit(font, MarketMath.statusLabel(request), 70), 196, y + 4, Theme.TEXT_DIM);
            Ui.textRight(g, font, date.format(new Date(request.createdAt())), 300, y + 4, Theme.TEXT_MUTED, 0.9F);
        }
        // Ceiling division, so 15 entries give 3 pages; Math.max keeps the count at least 1.
        int pages = Math.max(1, (history.size() + PER_PAGE - 1) / PER_PAGE);
        Ui.text(g, font, "Seite " + (page + 1) + "/" + pages, 16, 185, Theme.TEXT_MUTED);
    }

    @Override
    protected int messageY() { return 203; }
}
