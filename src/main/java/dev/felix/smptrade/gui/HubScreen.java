/*
 * Builds the shared frame of the market hub tabs on a 480×270 canvas: a left navigation column
 * with a gliding highlight, a top bar of server, rate and player pills with a two-click sign-out,
 * and an optional right column showing the seller's status, stats and recent sales, or an admin
 * tax panel. build creates the shared buttons, then calls the subclass's buildMain and syncs the
 * right column. Each frame, drawContent paints the sidebar, the top bar, the right column and
 * finally drawMain. refresh loads config and seller data through load callbacks, which update the
 * right column, the admin stats and the onSellerLoaded hook. Static fields carry the marker
 * position, the tour request and the admin stats cache across screen rebuilds.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.SmpTrade;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvents;

/**
 * Shared layout for the hub tabs: animated sidebar, summary top bar,
 * and the right-hand seller column. Subclasses just fill the main column in
 * {@link #buildMain()} / {@link #drawMain}.
 */
public abstract class HubScreen extends MarketScreen {
    /**
     * Sidebar panel bounds; the nav buttons inside start at y 111 and step 21, so the four tabs
     * sit at 111, 132, 153 and 174.
     */
    protected static final int SIDE_X = 7, SIDE_Y = 24, SIDE_W = 75, SIDE_H = 234;
    protected static final int TOP_Y = 25, TOP_H = 17;
    /**
     * The main column starts at x 87, below the 17-high top bar at y 25, and ends at y 256.
     */
    protected static final int MAIN_X = 87, MAIN_Y = 50, MAIN_BOTTOM = 256;
    protected static final int RIGHT_X = 324, RIGHT_W = 148;
    /**
     * 87 + 231 = 318, which leaves a 6-pixel gutter before the right column at x 324.
     */
    protected static final int MAIN_W_WITH_RIGHT = 231;
    protected static final int MAIN_W_FULL = RIGHT_X + RIGHT_W - MAIN_X; // 385
    /**
     * The admin tax panel runs from y 171 to 253, the same bottom edge as the non-admin right
     * panel (50 + 203).
     */
    private static final int TAX_Y = 171, TAX_H = 82;
    protected static final int HEAD = 0xFFC084FC;

    /**
     * SIDE_TABS, SIDE_LABELS, SIDE_ICONS and SIDE_TIPS are parallel arrays read by the same index
     * in build, so they must keep equal length and order.
     */
    private static final MarketScreen.Tab[] SIDE_TABS = {
            Tab.BUYER, Tab.SELLER, Tab.DASHBOARD, Tab.SETTINGS};
    private static final String[] SIDE_LABELS = {"Käufer", "Verkäufer", "Dashboard", "Einstellungen"};
    private static final String[] SIDE_ICONS = {"cart", "person", "chart", "gear"};
    private static final String[] SIDE_TIPS = {
            "Minecraft-Geld kaufen", "Anfragen annehmen und verkaufen",
            "Deine Verkaufszahlen", "Benachrichtigungen, Töne, Konto"};

    /** Marker position survives screen rebuilds (tab switches). */
    private static float lastMarkerY = -1;
    /**
     * Per-screen marker position; -1 means not placed yet, so the first drawn frame seeds it from
     * lastMarkerY or from the target.
     */
    private float markerY = -1;
    /**
     * y of the active tab's button, set in build; it stays -1 when this screen's tab is not in
     * SIDE_TABS, and then no marker is drawn.
     */
    private int markerTarget = -1;
    /**
     * Timestamp of the previous drawn frame; 0 before the first frame.
     */
    private long lastFrame;
    /**
     * Admin stats cache shared by all hub screens: -1 cents means not loaded yet and shows "…".
     * taxLoadedAt stays 0 until the first successful load, so the 60-second throttle lets the
     * first request through.
     */
    private static long taxIncomeCents = -1, taxLoadedAt;
    /**
     * Stops overlapping stats requests; it is set before the load and cleared in both stats
     * callbacks.
     */
    private static boolean taxLoading;
    /**
     * Consumed by the first BuyerScreen built after requestTour.
     */
    private static boolean tourRequested;

    /** Ask the next {@link BuyerScreen} for the first-run tour. */
    public static void requestTour() { tourRequested = true; }

    private final Tab tab;
    /**
     * Non-null only on the screen that consumed the tour request.
     */
    private Tour tour;
    /**
     * The right-column buttons stay null when showRightColumn is false; updateRight returns early
     * in that case, so they are never read.
     */
    private Button statusBtn, sellerBtn, logoutBtn, taxBtn, problemsBtn;

    // Cached tax-panel stats (admin only), refetched at most once a minute.
    private static int problemCount = -1;
    /**
     * Time of the first sign-out click; it starts at 0, so the first click always arms.
     */
    private long logoutArmedAt;

    /**
     * The 480×270 size passed to the base screen is the canvas that every fixed coordinate in this
     * class assumes.
     */
    protected HubScreen(String title, Tab tab) {
        super(title, 480, 270);
        this.tab = tab;
    }

    /** Whether the right-hand seller column is shown. */
    protected boolean showRightColumn() { return true; }

    /** The tab's main column adapts: full width when the right column is hidden. */
    protected int mainWidth() { return showRightColumn() ? MAIN_W_WITH_RIGHT : MAIN_W_FULL; }

    /**
     * Called from build after the shared widgets exist and before updateRight.
     */
    protected abstract void buildMain();

    /**
     * Drawn last in drawContent, so it paints over the sidebar, the top bar and the right column.
     */
    protected abstract void drawMain(GuiGraphicsExtractor c, double mx, double my, long now);

    @Override
    protected int ambientParticles() { return 0; }

    @Override
    protected boolean fadeInOverlay() { return false; }

    @Override
    protected final void build() {
        for (int i = 0; i < SIDE_TABS.length; i++) {
            var t = SIDE_TABS[i];
            Button b = new Button(11, 111 + i * 21, 68, 20, SIDE_LABELS[i],
                    Button.Style.SIDE, () -> { if (t != tab) open(t); });
            b.icon(SIDE_ICONS[i]).tip(SIDE_TIPS[i]);
            b.scale(0.6f);
            b.active = t == tab;
            // The marker target copies the button's y, so the glow pill lines up with the active
            // button.
            if (b.active) markerTarget = 111 + i * 21;
            widgets.add(b);
        }

        logoutBtn = new Button(450, 25, 20, 17, "", Button.Style.OUTLINE, this::logout)
                .icon("logout").tip("Abmelden (Schließen: Esc)");
        widgets.add(logoutBtn);

        // Right-column buttons start out visible; updateRight below hides them according to seller
        // and admin state.
        if (showRightColumn()) {
            statusBtn = new Button(413, 77, 52, 14, "Status ändern", Button.Style.OUTLINE,
                    this::toggleStatus)
                    .icon("gear")
                    .tip("Online = du bekommst Anfragen");
            statusBtn.scale(0.5f);
            sellerBtn = new Button(330, 138, 135, 14, "", Button.Style.PRIMARY, this::sellerAction);
            sellerBtn.scale(0.52f);
            taxBtn = new Button(336, 237, 68, 11, "Mehr erfahren  ↗", Button.Style.OUTLINE,
                    () -> McApi.setScreen(minecraft, new StatsScreen()))
                    .tip("Monate, Summen und CSV für Excel");
            taxBtn.scale(0.5f);
            problemsBtn = new Button(407, 237, 54, 11, "Probleme", Button.Style.OUTLINE,
                    () -> McApi.setScreen(minecraft, new ProblemsScreen()))
                    .tip("Gemeldete Lieferungen entscheiden");
            problemsBtn.scale(0.5f);
            widgets.add(problemsBtn);
            widgets.add(statusBtn);
            widgets.add(sellerBtn);
            widgets.add(taxBtn);
        }

        // updateRight runs after buildMain and relies on the buttons created above.
        buildMain();
        updateRight();

        // The flag is cleared at once, so only one screen starts the tour; its finish callback
        // marks the tour as seen and shows a message.
        if (tourRequested && this instanceof BuyerScreen && tour == null) {
            tourRequested = false;
            tour = new Tour(() -> { SmpTrade.markTourSeen(); success("Viel Spaß beim Handeln!"); });
        }
    }

    /**
     * The tour counts as an overlay only while it is active, so once it finishes, drawing and
     * input go back to the screen.
     */
    @Override
    protected boolean overlayActive() { return tour != null && tour.active(); }

    @Override
    protected void drawOverlay(GuiGraphicsExtractor c, double mx, double my, long now) {
        // Give the screen a moment to fade in before the guide appears.
        if (overlayActive() && now - openedAt > 300) tour.draw(c, font, W, H, mx, my, now);
    }

    /**
     * While the tour is active it swallows every click, even ones that do not advance it; the
     * click sound plays only when the step index changed.
     */
    @Override
    protected boolean overlayClick(double mx, double my) {
        if (!overlayActive()) return false;
        int before = tour.index();
        tour.click(mx, my);
        if (tour.index() != before) sound(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f);
        return true;
    }

    /**
     * Keys reach the tour only while it is active, and count as handled only when tour.key reports
     * so.
     */
    @Override
    protected boolean overlayKey(int key) { return overlayActive() && tour.key(key); }

    /**
     * Config is fetched only when it is missing; the seller is fetched on every refresh. A failed
     * seller load is ignored, so the right column keeps its previous data. On success, the labels
     * are updated, the admin stats throttle is checked and the subclass hook runs. refreshMain
     * runs at once without waiting for the seller.
     */
    @Override
    protected void refresh() {
        if (MarketState.config() == null) load(() -> MarketState.service().config(), MarketState::setConfig);
        load(() -> MarketState.service().seller(), s -> {
            MarketState.setSeller(s);
            updateRight();
            loadTax();
            onSellerLoaded(s);
        }, e -> { });
        refreshMain();
    }

    /** Hook for tabs that need the seller payload. */
    protected void onSellerLoaded(MarketService.Seller s) { }

    protected void refreshMain() { }

    /**
     * Runs only for admins, only when no stats load is pending and only if 60 s have passed since
     * the last successful one. The problems and yearly stats requests run side by side; only the
     * stats callbacks touch taxLoading. A failed stats load leaves taxLoadedAt unchanged, so the
     * next refresh retries.
     */
    private void loadTax() {
        if (!MarketState.isAdmin() || taxLoading
                || System.currentTimeMillis() - taxLoadedAt < 60_000) return;
        taxLoading = true;
        // The year is taken in the Europe/Berlin zone, so it changes at midnight there rather than
        // in the player's local zone.
        int year = LocalDate.now(ZoneId.of("Europe/Berlin")).getYear();
        load(() -> MarketState.service().problems(),
                list -> problemCount = list.size(),
                e -> { });
        load(() -> MarketState.service().stats(year, true), s -> {
            taxLoading = false;
            taxLoadedAt = System.currentTimeMillis();
            // Income is the third entry of totals().values() when at least three exist; otherwise
            // it is 0.
            taxIncomeCents = s.totals().values().length > 2 ? s.totals().values()[2] : 0;
        }, e -> taxLoading = false);
    }

    /**
     * The status toggle shows only for members, the seller button whenever the seller payload
     * exists, and the stats and problems buttons only for admins. For admins the seller button
     * moves up to 138, inside the 108-high panel above the tax panel; otherwise it sits at 236,
     * near the foot of the 203-high panel.
     */
    private void updateRight() {
        if (!showRightColumn()) return;
        MarketService.Seller s = MarketState.seller();
        boolean member = s != null && s.isMember();
        boolean admin = MarketState.isAdmin();
        statusBtn.visible = member;
        sellerBtn.visible = s != null;
        sellerBtn.y = admin ? 138 : 236;
        sellerBtn.label = tab == Tab.SELLER ? "Verlauf ansehen  →" : "Meine Anfragen ansehen  →";
        taxBtn.visible = admin;
        problemsBtn.visible = admin;
    }

    /**
     * Asks for the opposite of the current online flag and does nothing before the seller has
     * loaded; the callback reports the returned state and calls refresh to reload the seller.
     */
    private void toggleStatus() {
        MarketService.Seller s = MarketState.seller();
        if (s == null) return;
        boolean target = !s.online();
        load(() -> MarketState.service().setOnline(target), on -> {
            info(on ? "Du bist jetzt online und bekommst Anfragen." : "Du bist jetzt offline.");
            refresh();
        });
    }

    /**
     * On the seller tab this opens the history screen; on any other tab it switches to the seller
     * tab.
     */
    private void sellerAction() {
        if (tab == Tab.SELLER) McApi.setScreen(minecraft, new HistoryScreen());
        else open(Tab.SELLER);
    }

    /** First click arms (red halo), a second click within three seconds signs out. */
    private void logout() {
        long now = System.currentTimeMillis();
        // Example: a click at 10 000 ms arms; a click at 12 000 ms (2 000 later) signs out; a
        // click at 13 500 ms after an arm at 10 000 only re-arms. Exactly 3 000 ms still signs out
        // because the comparison is strict.
        if (now - logoutArmedAt > 3000) {
            logoutArmedAt = now;
            info("Zum Abmelden nochmal klicken.");
            return;
        }
        SmpTrade.logoutFromMenu();
        onClose();
    }

    @Override
    protected final void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        // dt is in seconds and 0 on the first frame, because lastFrame 0 would otherwise yield the
        // whole clock value and throw the marker straight to its target.
        float dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1000f;
        lastFrame = now;
        drawSidebar(c, now, dt);
        drawTopBar(c, now);
        if (showRightColumn()) drawRight(c, now);
        drawMain(c, mx, my, now);
    }

    /** A panel with a contact shadow, optional glow, gradient border and dark fill. */
    protected static void neonPanel(GuiGraphicsExtractor c, int x, int y, int w, int h, int glow) {
        neonPanel(c, x, y, w, h, glow, Theme.BORDER_LIGHT, Theme.GLOW);
    }

    /**
     * Layers in order: dark contact shadow, an optional glow in glowRgb when glow > 0, a border
     * gradient from border to a 35% mix toward black at alpha 224, then a fill inset by 1 px that
     * covers all but a one-pixel rim.
     */
    protected static void neonPanel(GuiGraphicsExtractor c, int x, int y, int w, int h, int glow,
                                     int border, int glowRgb) {
        Fx.shadow(c, x, y, w, h, 5, 7, 0, 120, 2);                   // contact shadow
        if (glow > 0) Fx.shadow(c, x, y, w, h, 5, 6, glowRgb, glow, 0); // accent glow
        Ui.roundGradient(c, x, y, w, h, 5, border,
                Theme.alpha(Ui.mix(border, 0xFF000000, 0.35f), 224));
        Ui.roundGradient(c, x + 1, y + 1, w - 2, h - 2, 4, 0xEC17121F, 0xEC0E0B15);
    }

    /** Dark inner box with a thin edge. */
    protected static void innerBox(GuiGraphicsExtractor c, int x, int y, int w, int h) {
        Ui.box(c, x, y, w, h, 4, 0xE00D0A14, 0xFF2A2440);
    }

    /** Icon + bold title + optional small subtitle. */
    protected void panelHeader(GuiGraphicsExtractor c, int x, int y, String icon, int iconSize,
                               String title, float titleScale, int titleColor,
                               String sub, float subScale, long now) {
        Ui.icon(c, icon, x, y, iconSize);
        float tx = x + iconSize + 5;
        Ui.textBold(c, font, title, tx, y + 1, titleColor, titleScale);
        // The subtitle sits below the title: 8 glyph units times the snapped title scale, plus
        // gaps of 2 and 1.5.
        if (sub != null) Ui.text(c, font, sub, tx, y + 2 + 8 * Ui.snap(titleScale) + 1.5f,
                Theme.TEXT_DIM, subScale, false);
    }

    private void drawSidebar(GuiGraphicsExtractor c, long now, float dt) {
        int x = SIDE_X, y = SIDE_Y, w = SIDE_W, h = SIDE_H;
        // The glow strength swings between 100 and 140; sin(now/900) repeats about every 5.65 s.
        neonPanel(c, x, y, w, h, 120 + Math.round(20 * (float) Math.sin(now / 900.0)));

        // Decorative tilted streaks along the bottom edge.
        for (int i = 0; i < 7; i++) {
            // Fixed hash seeds give the same streak placement every frame; only the rotation
            // wobbles with time, and streaks 0, 3 and 6 use the longer 14 multiplier.
            float sx = x + 6 + Fx.hash(i + 40) * (w - 14);
            float sy = y + h - 3 - Fx.hash(i + 50) * 6;
            McApi.push(c);
            McApi.translate(c, sx, sy);
            McApi.rotate(c, -0.5f + Fx.hash(i + 60) * 1.0f + (float) Math.sin(now / 2400.0 + i) * 0.04f);
            int len = 6 + Math.round(Fx.hash(i + 70) * (i % 3 == 0 ? 14 : 8));
            c.fillGradient(0, -len, 3, 0, Theme.alpha(0xA855F7, 16), Theme.alpha(0x9333EA, 144));
            McApi.pop(c);
        }

        float cx = x + w / 2f;
        // Gently bobbing crown.
        Ui.icon(c, "crown", cx - 7, 28 + (float) Math.sin(now / 650.0) * 0.6f, 14);
        drawLogoMM(c, cx, 41);
        Ui.textCenterBold(c, font, "MONEY", cx, 64.5f, 0xFFFFFFFF, 1.05f);
        Ui.textCenterBold(c, font, "MARKET", cx, 74.5f, 0xFFFFFFFF, 1.05f);
        Ui.textCenter(c, font, "Kaufe & Verkaufe", cx, 87, Theme.TEXT_DIM, 0.55f, false);
        Ui.textCenter(c, font, "Minecraft-Geld!", cx, 94, Theme.TEXT_DIM, 0.55f, false);

        // Backdrop behind the nav buttons.
        Ui.round(c, x + 3, 106, w - 6, 93, 4, 0x55000000);

        // Separator lines between every tab.
        for (int i = 1; i < SIDE_TABS.length; i++) {
            // One pixel above each button after the first: y 131, 152 and 173.
            int ly = 111 + i * 21 - 1;
            Ui.hline(c, 14, 76, ly, Theme.alpha(Theme.ACCENT, 40));
        }

        // Glow pill that glides to the active nav button on tab switch.
        if (markerTarget >= 0) {
            // On a new screen markerY is -1, so it starts from the previous screen's lastMarkerY
            // and glides to this tab; with no previous value it starts on the target.
            if (markerY < 0) markerY = lastMarkerY >= 0 ? lastMarkerY : markerTarget;
            markerY = Fx.approach(markerY, markerTarget, dt, 13f);
            // Snaps within 0.05 so the marker settles exactly on the button.
            if (Math.abs(markerY - markerTarget) < 0.05f) markerY = markerTarget;
            lastMarkerY = markerY;
            int my = Math.round(markerY);
            // Active tab: outlined badge with a gently pulsing glow.
            Fx.shadow(c, 11, my, 68, 20, 4, 6, Theme.GLOW,
                    150 + Math.round(30 * (float) Math.sin(now / 450.0)), 0);
            Ui.round(c, 11, my, 68, 20, 4, 0xFFC4B5FD);
            Ui.roundGradient(c, 12, my + 1, 66, 18, 3, Theme.ACCENT, 0xFF6D28D9);
            Ui.hline(c, 14, 76, my + 1, Theme.alpha(0xFFFFFF, 80));
        }

        // Server card: a detected server gets a pulsing green dot and its name;
        // otherwise a red dot and "Kein Server erkannt".
        MarketService.ServerInfo s = recognizedServer();
        int bx = 13, by = 210, bw = 62, bh = 25;
        Ui.box(c, bx, by, bw, bh, 4, 0xE00D0A14, 0xFF2A2440);
        if (s != null) {
            Fx.pulseDot(c, bx + 8, by + 7.5f, 4, Theme.GREEN, now); // soft green heartbeat
            Ui.text(c, font, "Server erkannt:", bx + 14, by + 5, Theme.TEXT, 0.45f, false);
            Ui.icon(c, "cube", bx + 4, by + 13, 9);
            Ui.textFit(c, font, s.name(), bx + 16, by + 14.5f, 0xFFFFFFFF, 0.65f, bw - 19, true);
        } else {
            Ui.dot(c, bx + 8, by + 7.5f, 4, Theme.RED);
            Ui.text(c, font, "Kein Server", bx + 14, by + 5, Theme.TEXT, 0.45f, false);
            Ui.text(c, font, "erkannt", bx + 6, by + 14.5f, Theme.TEXT_DIM, 0.6f, false);
        }
    }

    /**
     * The layered "MM" sidebar logo: an offset shadow, the base layer, and a light
     * top layer clipped to the upper part of the letters. Each layer is drawn twice,
     * one GUI pixel apart, for bolder strokes.
     */
    private void drawLogoMM(GuiGraphicsExtractor c, float cx, float top) {
        float sx = 2.0f, sy = 2.6f;
        float w = Ui.widthF(font, "MM") * sx;
        // Positions are multiplied by Ui.px, rounded and divided back to align with that grid; b
        // adds one unit before the division, so the two passes are 1/Ui.px apart.
        int p = Ui.px;
        for (int layer = 0; layer < 3; layer++) {
            // Layer 0 is the dark shadow, shifted 0.8 right and down; layer 1 is the base; layer 2
            // is the light top, drawn under the scissor.
            int color = layer == 0 ? 0xFF2E1065 : layer == 1 ? 0xFF9333EA : 0xFFD8B4FE;
            float ox = layer == 0 ? 0.8f : 0, oy = layer == 0 ? 0.8f : 0;
            // The clip spans cx − w to cx + w horizontally (wider than the text) and top − 2 to
            // top + 9 vertically, so only the upper strip of the light layer shows.
            if (layer == 2) c.enableScissor(Math.round(cx - w), Math.round(top - 2),
                    Math.round(cx + w), Math.round(top + 9)); // clip to the top layer's reach
            for (int b = 0; b < 2; b++) {
                McApi.push(c);
                McApi.translate(c, Math.round((cx - w / 2 + ox) * p + b) / (float) p,
                        Math.round((top + oy) * p) / (float) p);
                McApi.scale(c, sx, sy);
                McApi.drawString(c, font, Ui.styled("MM", 2.3f), 0, 0, color, false);
                McApi.pop(c);
            }
            if (layer == 2) c.disableScissor();
        }
    }

    private void drawTopBar(GuiGraphicsExtractor c, long now) {
        MarketService.ServerInfo s = currentServerForTopBar();
        // Manual means a server is shown though none was recognized, which can only come from an
        // override of currentServerForTopBar.
        boolean manual = s != null && recognizedServer() == null;
        // Server pill: orange edge if picked manually, red when nothing is detected.
        float ts = Ui.snap(0.64f);
        // Centres an 8-unit glyph row, scaled by ts, in the 17-high pill; with ts at 0.64 that
        // gives 25 + (17 − 5.12)/2 + 0.5 ≈ 31.44.
        float ty = TOP_Y + (TOP_H - 8 * ts) / 2f + 0.5f;
        int x = 93, w = 60;
        Fx.shadow(c, x, TOP_Y, w, TOP_H, 4, 4, Theme.GLOW, 90, 0);
        Ui.box(c, x, TOP_Y, w, TOP_H, 4, 0xEC15111F,
                manual ? Theme.ORANGE : s == null ? Theme.RED : Theme.ACCENT);
        Ui.icon(c, "cube", x + 6, 28.5f, 10);
        Ui.textFit(c, font, s == null ? "Kein Server" : s.name(), x + 22, ty,
                0xFFFFFFFF, 0.64f, w - 26, true);

        // Rate pill: loading state, server prompt, or the current rate.
        int px = 155, pw = 80;
        float ps = Ui.snap(0.5f);
        float py = TOP_Y + (TOP_H - 8 * ps) / 2f + 0.5f;
        Ui.box(c, px, TOP_Y, pw, TOP_H, 4, 0xEC15111F, 0xFF3B3355);
        // Checked in order: missing config first, then no server, then the rate.
        if (MarketState.config() == null) {
            Ui.check(c, px + 6, TOP_Y + 5, 7, Theme.GREEN);
            Ui.textFit(c, font, "Preise werden geladen …", px + 16, py, Theme.TEXT, 0.5f, pw - 19);
        } else if (s == null) {
            Ui.icon(c, "info", px + 5, TOP_Y + 4.5f, 8);
            Ui.textFit(c, font, "Server wählen", px + 16, py, Theme.ORANGE, 0.5f, pw - 19);
        } else {
            Ui.check(c, px + 6, TOP_Y + 5, 7, Theme.GREEN);
            Ui.textFit(c, font, "Kurs: " + MarketMath.rate(s), px + 16, py, Theme.TEXT, 0.5f, pw - 19);
        }

        // Player pill in gold colors with the in-game name.
        String name = minecraft != null ? minecraft.getUser().getName() : "";
        int nx = 370, nw = 77;
        float ns = Ui.snap(0.57f);
        float nty = TOP_Y + (TOP_H - 8 * ns) / 2f + 0.5f;
        Fx.shadow(c, nx, TOP_Y, nw, TOP_H, 4, 4, 0xF5C542, 45, 0);
        Ui.box(c, nx, TOP_Y, nw, TOP_H, 4, 0xEC15111F, Theme.alpha(Theme.GOLD, 128));
        Ui.icon(c, "crown", nx + 5, TOP_Y + 3, 11);
        Ui.text(c, font, "Ingame:", nx + 22, nty, Theme.TEXT_DIM, 0.57f, false);
        // The label width includes the trailing space, so the name starts after "Ingame: " and is
        // fitted into the remaining nw − 26 − lw.
        float lw = Ui.widthF(font, "Ingame: ") * ns;
        Ui.textFit(c, font, name, nx + 22 + lw, nty, 0xFFFFFFFF, 0.57f,
                nw - 26 - lw, true);
        // The sign-out button wears a red halo while its confirmation window is open.
        if (logoutBtn != null && System.currentTimeMillis() - logoutArmedAt < 3000)
            Fx.shadow(c, logoutBtn.x, logoutBtn.y, logoutBtn.w, logoutBtn.h,
                    3, 6, 0xEF4444, 160, 0);
    }

    /** Override if the tab has a better source for the displayed server. */
    protected MarketService.ServerInfo currentServerForTopBar() { return recognizedServer(); }

    // === Right dashboard column ===

    private void drawRight(GuiGraphicsExtractor c, long now) {
        MarketService.Seller s = MarketState.seller();
        boolean admin = MarketState.isAdmin();
        int x = RIGHT_X, y = MAIN_Y, w = RIGHT_W;
        // The panel is 108 high for admins, leaving room for the tax panel from y 171, and 203
        // high otherwise.
        neonPanel(c, x, y, w, admin ? 108 : 203, 110);
        panelHeader(c, x + 8, y + 5, "briefcase", 15, "Verkäufer Dashboard", 0.72f, 0xFFFFFFFF,
                "Verwalte deine Verkäufe und sieh neue Anfragen!", 0.45f, now);

        // Status row.
        Ui.box(c, x + 6, 76, w - 12, 16, 4, 0xE00D0A14, 0xFF2A2440);
        boolean member = s != null && s.isMember();
        // Online needs membership, so a non-member never gets the pulsing dot.
        boolean online = member && s.online();
        if (online) Fx.pulseDot(c, x + 14, 84, 5, Theme.GREEN, now); // soft green heartbeat
        else Ui.dot(c, x + 14, 84, 5, member ? Theme.RED : Theme.TEXT_MUTED);
        float ss = Ui.snap(0.57f);
        float sty = 84 - 4 * ss + 0.5f;
        Ui.textBold(c, font, "Status:", x + 21, sty, 0xFFFFFFFF, 0.57f);
        float sw = Ui.widthF(font, "Status: ") * ss + 1f / Ui.px;
        boolean blocked = s != null && s.blocked();
        // Priority: no seller "…", blocked "Gesperrt", non-member "—", then "Aktiv" or "Offline";
        // blocked is red even for non-members.
        Ui.textBold(c, font, s == null ? "…" : blocked ? "Gesperrt" : !member ? "—"
                        : online ? "Aktiv" : "Offline",
                x + 21 + sw, sty,
                blocked ? Theme.RED : online ? 0xFF4ADE80 : member ? Theme.RED : Theme.TEXT_MUTED, 0.57f);

        // Stat tiles.
        String sales = s == null ? "…" : Integer.toString(s.historyCount());
        String earned = s == null ? "…" : MarketMath.euro(s.earningsCents());
        // tile takes x, width, y: two 66-wide tiles at x+6 and x+76 leave a 4-pixel gap, in a row
        // at y 96.
        tile(c, x + 6, 66, 96, "cart", sales, "Verkäufe", Theme.TEXT_DIM, false);
        tile(c, x + 76, 66, 96, "chart", earned, "Einnahmen", Theme.TEXT_DIM, false);

        if (admin) {
            drawTaxPanel(c, now);
            return;
        }
        String active = s == null ? "…" : Integer.toString(s.activeOrders().size());
        MarketService.ServerInfo here = recognizedServer();
        // Capacity for the recognized server's id; null when the seller, the server or the map
        // entry is missing.
        BigInteger cap = s != null && here != null ? s.capacities().get(here.id()) : null;
        String money = s == null ? "…" : here == null ? "—"
                : cap == null ? "nicht angegeben" : MarketMath.shortAmount(cap) + " $";
        tile(c, x + 6, 66, 138, "clock", active, "Aktive Aufträge", Theme.TEXT_DIM, false);
        // The small font is used whenever cap is null, so the longer "nicht angegeben" and the
        // placeholders fit.
        tile(c, x + 76, 66, 138, "wallet", money,
                here == null ? "Dein Geld hier" : "Dein Geld auf " + here.name(),
                Theme.TEXT_DIM, cap == null);

        // History.
        Ui.textBold(c, font, "Letzte Verkäufe", x + 8, 181, HEAD, 0.55f);
        // The per-order limit line appears only when the seller payload carries limitCents.
        if (s != null && s.limitCents() != null)
            Ui.textRight(c, font, "Neu: bis " + MarketMath.euro(s.limitCents()) + " pro Auftrag",
                    x + w - 8, 181.5f, Theme.TEXT_MUTED, 0.45f);
        Ui.box(c, x + 6, 189, w - 12, 43, 4, 0xE00D0A14, 0xFF2A2440);
        List<MarketService.Request> hist = s == null ? List.of() : s.history();
        if (s != null && hist.isEmpty()) {
            Ui.textCenter(c, font, "Noch keine Verkäufe", x + w / 2f, 205.5f, Theme.TEXT_MUTED, 0.5f, false);
        }
        // At most three rows, at y 192.5, 205.5 and 218.5, with separators at 203 and 216 between
        // them.
        for (int i = 0; i < Math.min(3, hist.size()); i++) {
            MarketService.Request r = hist.get(i);
            float ry = 192.5f + i * 13;
            if (i > 0) Ui.hline(c, x + 10, x + w - 10, Math.round(ry - 2.5f), 0xFF221C35);
            Ui.textFit(c, font, MarketMath.dollars(r.amount()), x + 11, ry + 1, 0xFFFFFFFF, 0.5f, 54, true);
            Ui.textFit(c, font, "+" + MarketMath.euro(r.payoutCents()), x + 67, ry + 1, 0xFF4ADE80, 0.5f, 34, true);
            Ui.textFit(c, font, MarketMath.statusShort(r), x + 103, ry + 1, Theme.TEXT_DIM, 0.45f, w - 112);
        }
    }

    /**
     * Parameter order is x, width, y; each tile is 38 high.
     */
    private void tile(GuiGraphicsExtractor c, int x, int w, int y, String icon, String value, String label,
                      int subColor, boolean small) {
        int h = 38;
        Ui.box(c, x, y, w, h, 4, 0xE00D0A14, 0xFF2A2440);
        // Icon, value and label stacked and horizontally centered.
        Ui.icon(c, icon, x + w / 2f - 5, y + 5, 10);
        float vs = small ? 0.55f : 0.8f;
        // Because the centring uses the width clamped to w − 4, an overlong value starts at x + 2
        // and textFit trims it.
        float vw = Math.min(w - 4, Ui.widthF(font, value) * Ui.snap(vs));
        Ui.textFit(c, font, value, x + w / 2f - vw / 2f, y + (small ? 18.5f : 17.5f),
                0xFFFFFFFF, vs, w - 4, true);
        // The label limit is in unscaled font units: (w − 3) divided by the snapped 0.5 scale,
        // about 126 for a 66-wide tile.
        Ui.textCenter(c, font, Ui.fit(font, label, Math.round((w - 3) / Ui.snap(0.5f))),
                x + w / 2f, y + 28,
                subColor, 0.5f, false);
    }

    private void drawTaxPanel(GuiGraphicsExtractor c, long now) {
        int x = 325, y = TAX_Y, w = RIGHT_W - 1, h = TAX_H;
        // A pulse of ±25 keeps the gold glow alpha between 95 and 145.
        int pulse = Math.round(25 * (float) Math.sin(now / 700.0));
        Fx.shadow(c, x, y, w, h, 5, 7, 0xF5C542, 120 + pulse, 0);
        neonPanel(c, x, y, w, h, 0, 0xFFFBBF24, 0xF5C542);
        // Tilted, bobbing crown in the top-right corner.
        McApi.push(c);
        McApi.translate(c, x + w - 10, y + 1 + (float) Math.sin(now / 600.0) * 0.6f);
        McApi.rotate(c, 0.4f);
        Ui.icon(c, "crown", -9, -9, 18);
        McApi.pop(c);
        Fx.sparkle(c, x + w - 1, y - 7, 2.2f, Theme.GOLD, (now % 2000) / 2000f);

        // Highlight the problems button while reports are waiting.
        if (problemsBtn != null) {
            problemsBtn.label = problemCount > 0 ? "Probleme (" + problemCount + ")" : "Probleme";
            problemsBtn.style = problemCount > 0 ? Button.Style.PRIMARY : Button.Style.OUTLINE;
        }

        Ui.icon(c, "lock", x + 7, y + 4, 12);
        Ui.textFit(c, font, "Steuer-Details (Nur für dich!)", x + 25, y + 5, 0xFFFACC15, 0.64f, w - 44, true);
        Ui.textFit(c, font, "Deine persönlichen Steuer-Informationen", x + 25, y + 13.5f,
                Theme.TEXT_DIM, 0.5f, w - 30);

        Ui.box(c, x + 6, y + 24, w - 12, 25, 3, 0xE00D0A14, 0xFF2A2440);
        MarketService.Config cfg = MarketState.config();
        // Shows 15 % until the config has loaded.
        int fee = cfg == null ? 15 : cfg.defaultFeePercent();
        float rs = Ui.snap(0.57f);
        Ui.textBold(c, font, "Plattformgebühr:", x + 11, y + 31 - 4 * rs, 0xFFFFFFFF, 0.57f);
        pill(c, x + w - 10, y + 27, fee + " %", Theme.ACCENT);
        Ui.hline(c, x + 9, x + w - 9, y + 36, 0xFF2A2440);
        int year = LocalDate.now(ZoneId.of("Europe/Berlin")).getYear();
        Ui.textBold(c, font, "Einnahmen " + year + ":", x + 11, y + 43 - 4 * rs, 0xFFFFFFFF, 0.57f);
        // Shows "…" until the cached income has loaded.
        pill(c, x + w - 10, y + 39,
                taxIncomeCents < 0 ? "…" : MarketMath.euro(taxIncomeCents), Theme.GREEN);
        Ui.icon(c, "info", x + 36, y + 52.5f, 7);
        Ui.text(c, font, "Diese Informationen werden", x + 46, y + 51.5f, Theme.TEXT_DIM, 0.45f, false);
        Ui.text(c, font, "ausschließlich dir angezeigt!", x + 46, y + 56.5f, Theme.TEXT_DIM, 0.45f, false);
    }

    /** Right-aligned mini pill holding one value. */
    protected void pill(GuiGraphicsExtractor c, int right, int y, String text, int color) {
        float sc = Ui.snap(0.55f);
        // The pill is at least 26 wide, otherwise the scaled text width plus 10; it spans right −
        // w to right, so the value is right-aligned.
        int w = Math.max(26, Math.round(Ui.widthF(font, text) * sc) + 10);
        Ui.box(c, right - w, y, w, 9, 2, Ui.mix(0xFF0D0B14, color, 0.45f), Ui.mix(color, 0xFFFFFFFF, 0.2f));
        Ui.textCenterBold(c, font, text, right - w / 2f, y + 4.5f - 4 * sc + 0.3f, 0xFFFFFFFF, 0.55f);
    }

    /**
     * Puts screen messages 6 units from the top.
     */
    @Override
    protected int messageY() { return 6; }
}
