/*
 * Shows one year's confirmed sales per month in a table and can save the same figures as a CSV
 * file. The chosen year and view are static, so they survive reopening the screen within a
 * session; changeYear and setPlatform change them and call refresh, which loads stats in the
 * background and discards answers for a selection that is no longer current. drawContent reads
 * stats, loading and shownAt each frame to draw the year picker, the view toggle, month rows that
 * slide in, a totals row and notes. saveCsv fetches the CSV for the current selection, writes it
 * under the game directory and tries to open that folder.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.MarketService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Steuer-Statistik: bestätigte Verkäufe pro Monat eines Jahres (Monat nach deutscher Zeit),
 * mit Export als CSV-Datei.
 */
public class StatsScreen extends MarketScreen {

    /**
     * Row i is always labelled MONTHS[i], whatever m.month() says; m.month() is only used to
     * highlight the current month.
     */
    private static final String[] MONTHS = {
        "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
        "September", "Oktober", "November", "Dezember"
    };

    private static final int Y_TOP = 50;
    private static final int Y_TABLE = 72;
    /**
     * The table header sits at 78, and month rows at 93 + i * 12 up to 225 for December.
     */
    private static final int ROW = 12;

    /** Session-weit gemerkt. */
    private static int year = currentYear();

    /**
     * Shared by all instances like year, and false until an admin picks the platform view.
     */
    private static boolean platform;

    /**
     * Stays null until the first answer arrives; shownAt marks that moment so the row animation
     * starts from it.
     */
    private MarketService.Stats stats;
    private boolean loading;
    private boolean saving;
    private long shownAt;

    private Button prev;
    private Button next;
    private Button mine;
    private Button plat;
    private Button csv;

    public StatsScreen() { super("Steuer-Statistik", 340, 350); }

    /**
     * The year is taken in Europe/Berlin time, so around New Year it can differ from the player's
     * local year.
     */
    static int currentYear() {
        return LocalDate.now(ZoneId.of("Europe/Berlin")).getYear();
    }

    @Override
    protected void build() {
        addClose();

        prev = new Button(14, Y_TOP, 18, 16, "<", Button.Style.OUTLINE, () -> changeYear(-1));
        next = new Button(96, Y_TOP, 18, 16, ">", Button.Style.OUTLINE, () -> changeYear(1));
        mine = new Button(196, Y_TOP, 62, 16, "Verkäufe", Button.Style.QUICK, () -> setPlatform(false));
        plat = new Button(262, Y_TOP, 64, 16, "Plattform", Button.Style.QUICK, () -> setPlatform(true));
        // drawContent sets the visibility again each frame from stats.canSeePlatform().
        mine.visible = plat.visible = false; // erst nach der Erstabfrage sichtbar
        csv = new Button(14, 290, W - 28, 20, "CSV SPEICHERN", Button.Style.PRIMARY, this::saveCsv)
                .icon("coins");
        csv.scale(1.1f);

        widgets.add(prev);
        widgets.add(next);
        widgets.add(mine);
        widgets.add(plat);
        widgets.add(csv);

        addNav(Tab.STATS);
    }

    /**
     * Years outside 2020 to the current year are ignored; for example, pressing "<" at 2020
     * changes nothing.
     */
    private void changeYear(int delta) {
        int y = year + delta;
        if (y < 2020 || y > currentYear()) return;
        year = y;
        refresh();
    }

    private void setPlatform(boolean p) {
        if (platform == p) return;
        platform = p;
        refresh();
    }

    /**
     * year and platform are copied into y and p so that both callbacks can tell whether their
     * answer still matches the selection.
     */
    @Override
    protected void refresh() {
        loading = true;
        int y = year;
        boolean p = platform;
        load(() -> MarketState.service().stats(y, p),
                s -> {
                    // An answer for a year or view that is no longer chosen is dropped.
                    if (y != year || p != platform) return;
                    // Resetting shownAt replays the row slide-in for every new result.
                    stats = s; loading = false; shownAt = System.currentTimeMillis();
                },
                e -> {
                    // A 403 for the platform view switches back to own sales and reloads. The
                    // retry runs with p false, so this branch cannot trigger again for it.
                    loading = false;
                    // Keine Berechtigung für die Plattform-Ansicht: zurück auf die eigenen Verkäufe.
                    if (p && e instanceof BackendClient.BackendException be
                            && be.status == 403) { platform = false; refresh(); return; }
                    error(e);
                });
    }

    private void saveCsv() {
        if (minecraft == null) return;
        // The file goes to moneymarket/steuer inside the game directory, which is the path named
        // in the success message.
        Path dir = minecraft.gameDirectory.toPath().resolve("moneymarket").resolve("steuer");
        int y = year;
        boolean p = platform;
        saving = true;
        // Fetching, creating the folder and writing all run inside the load task, so a failure at
        // any step reaches the error callback, which clears saving.
        load(() -> {
                    MarketService.CsvFile f = MarketState.service().statsCsv(y, p);
                    Files.createDirectories(dir);
                    // Nur den Dateinamen übernehmen, damit nichts außerhalb des Ordners landet.
                    Path file = dir.resolve(Path.of(f.filename()).getFileName());
                    Files.writeString(file, f.csv(), StandardCharsets.UTF_8);
                    return file;
                },
                file -> {
                    saving = false;
                    success("Gespeichert: .minecraft/moneymarket/steuer/" + file.getFileName());
                    // Opening the folder is optional; if it fails, the file has still been saved.
                    try { McApi.openFile(dir.toFile()); } catch (Exception ignored) {}
                },
                e -> { saving = false; error(e); });
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        frame(c, "coins", "STEUER-STATISTIK", 1.5f, "Deine Einnahmen pro Monat");

        // Jahreswähler
        prev.enabled = year > 2020;
        // These bounds match changeYear's, so the arrows grey out exactly where a click would be
        // ignored.
        next.enabled = year < currentYear();
        Ui.box(c, 36, Y_TOP, 56, 16, 3, Theme.INPUT_BG, Theme.INPUT_BORDER);
        Ui.textCenter(c, font, Integer.toString(year), 64, Y_TOP + 4, Theme.TEXT, 1, true);

        boolean admin = stats != null && stats.canSeePlatform();
        mine.visible = plat.visible = admin;
        // The active view gets the SELECTED style and the other one QUICK.
        mine.style = platform ? Button.Style.QUICK : Button.Style.SELECTED;
        plat.style = platform ? Button.Style.SELECTED : Button.Style.QUICK;
        if (!admin) Ui.textRight(c, font, "Deine Verkäufe", 326, Y_TOP + 4, Theme.TEXT_DIM, 1);

        // Tabelle
        int tableH = 12 * ROW + 36;
        // tableH = 12 × 12 + 36 = 180, so the table box spans y 72 to 252, including the header
        // and totals row.
        Ui.box(c, 14, Y_TABLE, W - 28, tableH, 3, Theme.CARD, Theme.CARD_BORDER);
        // Right edges for the count column and up to three value columns; the third value column
        // is drawn green.
        int[] right = {118, 186, 252, 318};
        int hy = Y_TABLE + 6;
        Ui.text(c, font, "Monat", 22, hy, Theme.TEXT_DIM, 0.9f, false);
        Ui.textRight(c, font, "Anz.", right[0], hy, Theme.TEXT_DIM, 0.9f);
        if (stats != null) {
            // The header names come from the server, and at most three are shown even if more are
            // sent.
            for (int k = 0; k < 3 && k < stats.columns().size(); k++)
                Ui.textRight(c, font, stats.columns().get(k), right[k + 1], hy,
                        k == 2 ? Theme.GREEN : Theme.TEXT_DIM, 0.9f);
        }
        Ui.hline(c, 20, W - 20, Y_TABLE + 17, Theme.alpha(Theme.ACCENT, 112));

        // While a reload is running, the old figures are hidden behind the loading text.
        if (stats == null || loading) {
            Ui.textCenter(c, font, loading ? "Lade Statistik …" : "Keine Daten.",
                    W / 2f, Y_TABLE + 80, Theme.TEXT_MUTED, 1, false);
        } else {
            // For past years thisMonth is -1, which no month number matches, so no row is
            // highlighted.
            int thisMonth = year == currentYear()
                    ? LocalDate.now(ZoneId.of("Europe/Berlin")).getMonthValue() : -1;
            // Both limits apply, so a shorter months list just leaves rows empty.
            for (int i = 0; i < 12 && i < stats.months().size(); i++) {
                MarketService.Month m = stats.months().get(i);
                int y = Y_TABLE + 21 + i * ROW;
                // Each row starts 35 ms after the previous one and eases over 320 ms. dx = (1 -
                // in) × 12 shifts the row right by 12 px when in is 0 and not at all when in is 1.
                float in = Fx.easeOut((now - shownAt - i * 35L) / 320.0f);
                float dx = (1 - in) * 12;
                if (m.month() == thisMonth) Ui.round(c, 17, y - 2, W - 34, ROW, 2, Theme.alpha(Theme.ACCENT, 48));
                boolean has = m.count() > 0;
                // The alpha never drops below 5, so rows are never fully invisible.
                int color = Theme.alpha(has ? Theme.TEXT : Theme.TEXT_MUTED, Math.max(5, Math.round(255 * in)));
                Ui.text(c, font, MONTHS[i], 22 + dx, y, color, 0.9f, false);
                Ui.textRight(c, font, Integer.toString(m.count()), right[0] + dx, y, color, 0.9f);
                for (int k = 0; k < 3 && k < m.values().length; k++) {
                    int col = k == 2 && has
                            ? Theme.alpha(Theme.GREEN, Math.max(5, Math.round(255 * in))) : color;
                    // A dash appears only for a month with no sales and a zero value; a non-zero
                    // value is still printed when the count is 0.
                    Ui.textRight(c, font, has || m.values()[k] != 0 ? MarketMath.euro(m.values()[k]) : "–",
                            right[k + 1] + dx, y, col, 0.9f);
                }
            }

            // Summenzeile
            int sy = Y_TABLE + 21 + 12 * ROW + 3;
            // The totals row sits at sy = 72 + 21 + 144 + 3 = 240, just below December.
            Ui.hline(c, 20, W - 20, sy - 3, Theme.alpha(Theme.ACCENT, 112));
            Ui.text(c, font, "Summe " + year, 22, sy + 1, Theme.TITLE, 1, true);
            MarketService.Month t = stats.totals();
            Ui.textRight(c, font, Integer.toString(t.count()), right[0], sy + 1, Theme.TEXT, 1);
            for (int k = 0; k < 3 && k < t.values().length; k++)
                Ui.textRight(c, font, MarketMath.euro(t.values()[k]), right[k + 1], sy + 1,
                        k == 2 ? Theme.GREEN : Theme.TEXT, 1);
            // The sparkle shows only when the third total is positive, and is placed 6 px left of
            // that amount's text.
            if (t.values().length > 2 && t.values()[2] > 0)
                Fx.sparkle(c, right[3] - Ui.width(font, MarketMath.euro(t.values()[2])) - 6, sy + 4,
                        2.4f, Theme.GOLD, (now % 1900) / 1900f);

            // Hinweise unter der Tabelle
            int ny = Y_TABLE + tableH + 5;
            // Picks singular "Auftrag" for exactly one pending order, otherwise "Aufträge".
            String pending = stats.pendingCount() > 0
                    ? "Noch nicht bezahlt (zählt nicht): " + stats.pendingCount()
                      + (stats.pendingCount() == 1 ? " Auftrag · " : " Aufträge · ")
                      + MarketMath.euro(stats.pendingCents())
                    : "Es zählen nur bestätigte Zahlungen (Monat nach deutscher Zeit).";
            // Both notes are cut to 410 px and drawn at 0.75 scale so they stay inside the window.
            Ui.text(c, font, Ui.fit(font, pending, 410), 16, ny,
                    stats.pendingCount() > 0 ? Theme.ORANGE : Theme.TEXT_MUTED,
                    0.75f, false);
            Ui.text(c, font, Ui.fit(font, stats.note(), 410), 16, ny + 9,
                    Theme.TEXT_MUTED, 0.75f, false);
        }

        // Saving is possible only after stats have loaded and while no other save is running.
        csv.enabled = stats != null && !saving;
        csv.label = saving ? "SPEICHERE …" : "CSV SPEICHERN";
    }
}
