/*
 * Shows a seller dashboard with four statistic tiles above a 14-day order-value chart, and sets
 * refreshEveryMs to 15 000 ms. refreshMain asks the service for the dashboard of the recognized
 * server, or passes null when no server is recognized. A success stores the data and clears the
 * locked state. A backend error of "nur_premium" or "keine_mitgliedschaft" sets locked and reveals
 * the premium button created in buildMain. Each frame, drawMain reads the shared data and locked
 * fields. Missing values show a dash, and the locked state draws a dark overlay with a crown over
 * tiles and chart.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.MarketService;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Dashboard: breite Statistikkacheln über dem Verkaufs-Chart. Ohne
 * Premium-Mitgliedschaft wird dort eine Sperrseite gezeigt – inkl. Sprung
 * zum Premium-Tab.
 */
public class DashboardScreen extends HubScreen {

    /**
     * X is the shared left edge of the tile row and the chart, and PW is their shared width.
     */
    private static final int X = 93;
    private static final int PW = 373;

    /**
     * Stays null until the first successful load, and every draw path falls back to "–" or an
     * empty chart while it is null.
     */
    private MarketService.Dashboard data;
    /**
     * Holds the time of the first chart frame drawn with data, where 0 means not yet started; it
     * is set once, so the grow animation plays once per screen instance.
     */
    private long chartStart;
    private boolean locked;
    private Button unlockBtn;

    public DashboardScreen() {
        super("Dashboard", MarketScreen.Tab.DASHBOARD);
        this.refreshEveryMs = 15_000L;
    }

    @Override
    protected boolean showRightColumn() {
        // Returns false so this screen draws no right column.
        return false;
    }

    @Override
    protected void buildMain() {
        // The button starts hidden and is shown only by the locked error path in refreshMain; a
        // click switches to the premium tab.
        unlockBtn = new Button(209, 170, 140, 20, "PREMIUM ANSEHEN", Button.Style.PRIMARY,
                () -> open(MarketScreen.Tab.PREMIUM)).icon("crown");
        unlockBtn.scale(0.8F);
        unlockBtn.visible = false;
        widgets.add(unlockBtn);
    }

    @Override
    protected void refreshMain() {
        String serverId = recognizedServer() == null ? null : recognizedServer().id();
        // The success handler also clears locked and hides the button, so a later successful
        // refresh removes the overlay again.
        load(() -> MarketState.service().dashboard(serverId),
                d -> { this.data = d; this.locked = false; unlockBtn.visible = false; },
                error -> {
                    // Fehlende Mitgliedschaft ist kein Fehler, sondern der
                    // Sperrzustand mit "PREMIUM ANSEHEN"-Knopf.
                    if (error instanceof BackendClient.BackendException be
                            && ("nur_premium".equals(be.error) || "keine_mitgliedschaft".equals(be.error))) {
                        // data is not cleared here, so stats from an earlier load stay drawn
                        // beneath the overlay.
                        this.locked = true; this.unlockBtn.visible = true;
                    } else {
                        // Any other error goes to the generic handler and leaves locked unchanged.
                        error(error);
                    }
                });
    }

    @Override
    protected void drawMain(GuiGraphicsExtractor g, double mx, double my, long t) {
        // Großer Chart-Rahmen mit langsamem Neon-Atmen.
        neonPanel(g, MAIN_X, MAIN_Y, mainWidth(), 206, 130 + Math.round(20 * (float) Math.sin(t / 800.0)));
        panelHeader(g, 95, 54, "chart", 18, "Dein Dashboard", 0.84F, HEAD, "Deine Statistiken auf einen Blick", 0.6F, t);

        String total = data == null ? "–" : MarketMath.dollars(data.totalAmount());
        MarketService.ServerInfo srv = recognizedServer();
        String totalLabel = srv == null ? "Gesamt verkauft" : "Verkauft auf " + srv.name();
        String revenue = data == null ? "–" : MarketMath.euro(data.revenueCents());
        // A null successRate also shows a dash; German formatting turns 87.5 into "87,5 %", where
        // "%%" is a literal percent sign.
        String rate = data == null || data.successRate() == null ? "–" : String.format(Locale.GERMANY, "%.1f %%", data.successRate());
        String active = data == null ? "–" : Integer.toString(data.activeOrders());

        // (373 − 12) / 4 = 90 by integer division, so tiles start at X, X+94, X+188 and X+282,
        // each followed by a 4 px gap.
        int tw = (PW - 12) / 4; // 4 Kacheln mit kleinem Abstand
        tile(g, X, 79, "coins", totalLabel, total, t, 0, tw);
        tile(g, X + (tw + 4), 79, "wallet", "Umsatz", revenue, t, 1, tw);
        tile(g, X + (tw + 4) * 2, 79, "check", "Erfolgsquote", rate, t, 2, tw);
        tile(g, X + (tw + 4) * 3, 79, "briefcase", "Aktive Aufträge", active, t, 3, tw);

        chart(g, X, 121, PW, 130);

        // Ohne Mitgliedschaft: Sperrseite über dem Chart (der Knopf
        // darüber führt zum Premium-Tab).
        if (locked) {
            // The translucent rectangle covers both the tile row and the chart.
            Ui.round(g, 89, 76, 381, 178, 4, 0xD8090810);
            Fx.shadow(g, 269, 124, 20, 16, 8, 8, 0xF5C542, 90, 0F);
            Ui.icon(g, "crown", 269.5F, 120 + (float) Math.sin(t / 600.0) * 0.6F, 20);
            // PW / 2 is integer 186, so the text centres at 279.5.
            Ui.textCenterBold(g, font, "Das Dashboard gibt es nur mit PREMIUM.",
                    (X + PW / 2) + 0.5F, 150, 0xFFFFFFFF, 0.8F);
        }
    }

    /**
     * Draws one statistic tile; idx shifts the icon bob phase by 350 ms per tile so the four icons
     * do not move in unison, and label and value are fitted to w − 32 px beside the icon.
     */
    private void tile(GuiGraphicsExtractor g, int x, int y, String icon, String label, String value, long t, int idx, int w) {
        innerBox(g, x, y, w, 36);
        // The icon bobs ±0.5 px with a period of about 4.4 s.
        float bob = (float) Math.sin((t + idx * 350) / 700.0) * 0.5F;
        Fx.shadow(g, x + 7, y + 10, 16, 16, 6, 5, Theme.GLOW, 60, 0F);
        Ui.icon(g, icon, x + 6, y + 9 + bob, 18);
        Ui.textFit(g, font, label, x + 29, y + 8, Theme.TEXT_DIM, 0.55F, w - 32);
        Ui.textFit(g, font, value, x + 29, y + 18, 0xFFFFFFFF, 0.95F, w - 32, true);
    }

    private void chart(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        innerBox(g, x, y, w, h);
        // Three grid lines at quarter heights; with h = 130 they sit at y+32, y+65 and y+97.
        for (int i = 1; i < 4; i++) Ui.hline(g, x + 6, x + w - 6, y + i * h / 4, 0xFF1F1C2B); // subtile Gitter
        Ui.text(g, font, "Auftragswert in € – letzte 14 Tage", x + 8, y + 5, Theme.TEXT_DIM, 0.6F, false);
        if (data == null) return;
        long[] series = data.series();
        // Starting at 1 avoids a division by zero for an all-zero series, whose points then lie on
        // the baseline.
        long max = 1;
        for (long v : series) max = Math.max(max, v);

        // The plot area is inset 10 px on each side, 14 px at the top under the caption and 8 px
        // at the bottom.
        float px = x + 10, pw = w - 20, py = y + 14, ph = h - 22;
        long now = System.currentTimeMillis();
        if (chartStart == 0L) chartStart = now;
        // Die Linie wächst nach dem Öffnen von links nach rechts ins Bild;
        // 120 ms Pause, danach 0,9 s ease-in-out bis zur vollen Breite.
        float grow = Fx.easeInOut((now - chartStart - 120) / 900f);
        int n = series.length;
        float[] sx = new float[n], sy = new float[n];
        for (int i = 0; i < n; i++) {
            // Math.max guards n = 1, which would divide by zero; with 14 points and pw = 353 the
            // points are about 27.2 px apart.
            sx[i] = px + pw * i / Math.max(1, n - 1);
            // A value equal to max lands at the top py, and zero lands on the baseline py + ph.
            sy[i] = py + ph - ph * series[i] / max;
        }
        float reveal = px + pw * grow;
        // Verlaufsfläche unter der Kurve (1-px-Streifen je Spalte).
        for (int col = (int) px; n > 0 && col < (int) reveal; col++) {
            float cx = col + 0.5F;
            // k is clamped to at most n − 2 so that k + 1 stays in range; for n = 1 it becomes −1,
            // but the n < 2 branch below then uses sy[0] without reading k.
            int k = Math.min(n - 2, Math.max(0, (int) ((cx - px) / pw * (n - 1))));
            float yy = n < 2 ? sy[0]
                    : sy[k] + (sy[k + 1] - sy[k]) * Fx.clamp01((cx - sx[k]) / Math.max(0.001F, sx[k + 1] - sx[k]));
            // Each strip fades from alpha 96 at the curve to 0 at the baseline.
            g.fillGradient(col, Math.round(yy), col + 1, Math.round(py + ph),
                    Theme.alpha(Theme.ACCENT, 96), Theme.alpha(Theme.ACCENT, 0));
        }
        // Die Linie selbst, wachsend vom linken Rand.
        for (int i = 1; i < n; i++) {
            // Segments that start beyond the reveal edge are not drawn yet.
            if (sx[i - 1] >= reveal) break;
            float lx2 = Math.min(sx[i], reveal);
            float prog = Fx.clamp01((lx2 - sx[i - 1]) / Math.max(0.001F, sx[i] - sx[i - 1]));
            // A segment crossing the reveal edge is cut there, and its end y is interpolated by
            // the same fraction prog.
            Ui.line(g, sx[i - 1], sy[i - 1], lx2, sy[i - 1] + (sy[i] - sy[i - 1]) * prog, Theme.ACCENT, 1.5F);
        }
        // Datenpunkte mit zeitversetztem Pulskreis.
        for (int i = 0; i < n; i++) {
            // A point appears once the reveal edge reaches it, with 0.5 px of slack.
            if (sx[i] > reveal + 0.5F) break;
            // The ripple phase runs from 0 to 1 every 2.2 s, offset by 130 ms per point;
            // zero-value points get no pulse.
            if (series[i] > 0) Fx.ripple(g, sx[i], sy[i], 5, Theme.ACCENT, ((now + i * 130L) % 2200) / 2200f, 80);
            Ui.dot(g, sx[i], sy[i], 5, Theme.BORDER_LIGHT);
        }
        // empty stays true for a zero-length series as well as an all-zero one.
        boolean empty = true;
        for (long v : series) if (v > 0) empty = false;
        if (empty) Ui.textCenter(g, font, "Noch keine Verkäufe", x + w / 2F, y + h / 2F - 6, Theme.TEXT_MUTED, 0.7F, false);
    }
}
