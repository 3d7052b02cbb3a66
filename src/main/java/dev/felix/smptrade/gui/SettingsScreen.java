/*
 * Shows the settings page of the hub: three toggle buttons flip boolean fields on the shared
 * SmpTrade config, save it at once and relabel themselves, and further buttons copy the seller ID,
 * restart the welcome tour or log out. buildMain creates the widgets and then calls syncToggles,
 * so the toggles show the stored state from the first frame. drawMain paints the panel and four
 * description rows whose y positions line up with the buttons. It also draws a red glow on the
 * logout button while a first logout click is waiting for its confirming second click.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.SmpTrade;
import dev.felix.smptrade.SmpTradeConfig;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Einstellungen: Meldungen, Töne, Effekte, ID, Tour, Abmelden. */
public class SettingsScreen extends HubScreen {

    private static final int X = 93;
    private static final int PW = 373;
    /**
     * Row i starts at 78 + i * 27, so rows sit at 78, 105, 132 and 159, and the buttons at 83,
     * 110, 137 and 164 sit 5 px below each row's top.
     */
    private static final int Y_ROWS = 78;
    private static final int ROW_H = 27;

    private Button toastsBtn;
    private Button soundsBtn;
    private Button effectsBtn;
    private Button copyBtn;
    private Button logoutBtn;
    private long logoutArmedAt;

    public SettingsScreen() { super("Einstellungen", Tab.SETTINGS); }

    @Override protected boolean showRightColumn() { return false; }

    @Override
    protected void buildMain() {
        // With X = 93 and PW = 373, bx = 416, so each 44-wide toggle ends at 460, 6 px inside the
        // panel's right edge at 466.
        int bx = X + PW - 6 - 44;
        toastsBtn = toggle(bx, 83, () -> SmpTrade.config().toasts = !SmpTrade.config().toasts);
        soundsBtn = toggle(bx, 110, () -> SmpTrade.config().sounds = !SmpTrade.config().sounds);
        effectsBtn = toggle(bx, 137, () -> SmpTrade.config().effects = !SmpTrade.config().effects);

        // The copy button starts 26 px left of the toggles and is 70 wide, so it ends at the same
        // x of 460 as the toggles above it.
        copyBtn = new Button(bx - 26, 164, 70, 13, "ID kopieren", Button.Style.OUTLINE, this::copyId)
                .tip("In die Zwischenablage");
        copyBtn.scale(0.6f);

        Button tour = new Button(X, 230, 130, 18, "Willkommens-Tour zeigen",
                Button.Style.OUTLINE, () -> { requestTour(); open(Tab.BUYER); })
                .icon("info");
        tour.scale(0.65f);

        logoutBtn = new Button(X + PW - 100, 230, 100, 18, "Abmelden",
                Button.Style.GRAY, this::logout).icon("logout");
        logoutBtn.scale(0.7f);
        logoutBtn.tip("Meldet Money Market auf diesem PC ab");

        for (Widget w : List.of(toastsBtn, soundsBtn, effectsBtn, copyBtn, tour, logoutBtn)) widgets.add(w);
        syncToggles();
    }

    /**
     * Every click runs flip, writes the config to disk and then relabels all three toggles, so the
     * label always matches the saved value.
     */
    private Button toggle(int x, int y, Runnable flip) {
        Button b = new Button(x, y, 44, 13, "", Button.Style.QUICK, null);
        b.action = () -> { flip.run(); SmpTrade.saveConfig(); syncToggles(); };
        b.scale(0.6f);
        return b;
    }

    /**
     * Reads the current config each time, and relies on buildMain having created the three buttons
     * first, since they are null before that.
     */
    private void syncToggles() {
        SmpTradeConfig cfg = SmpTrade.config();
        set(toastsBtn, cfg.toasts);
        set(soundsBtn, cfg.sounds);
        set(effectsBtn, cfg.effects);
    }

    /**
     * "AN" with the SELECTED style means enabled; "AUS" with the QUICK style means disabled.
     */
    private static void set(Button b, boolean on) {
        b.label = on ? "AN" : "AUS";
        b.style = on ? Button.Style.SELECTED : Button.Style.QUICK;
    }

    /**
     * Does nothing while the seller profile has not loaded yet or there is no client instance.
     */
    private void copyId() {
        MarketService.Seller s = MarketState.seller();
        if (s == null || minecraft == null) return;
        minecraft.keyboardHandler.setClipboard(s.smpId());
        success("Deine Money-Market-ID ist kopiert: " + s.smpId());
    }

    private void logout() {
        // Zwei-Klick-Bestätigung innerhalb von drei Sekunden.
        long now = System.currentTimeMillis();
        // logoutArmedAt starts at 0, so the first click always arms the logout. A second click
        // within 3000 ms logs out and closes the screen, while a later click only re-arms it.
        if (now - logoutArmedAt > 3000) {
            logoutArmedAt = now;
            info("Zum Abmelden nochmal klicken.");
            return;
        }
        SmpTrade.logoutFromMenu();
        onClose();
    }

    @Override
    protected void drawMain(GuiGraphicsExtractor c, double mx, double my, long now) {
        // The glow strength oscillates between 110 and 150 with a period of about 5 s (2π × 800
        // ms).
        neonPanel(c, X - 6, 50, PW + 12, 206, 130 + Math.round(20 * (float) Math.sin(now / 800.0)));
        panelHeader(c, X + 2, 54, "gear", 18, "Einstellungen", 0.84f, HEAD,
                "So verhält sich Money Market bei dir", 0.60f, now);

        row(c, 0, "megaphone", "Benachrichtigungen im Spiel",
                "Neon-Meldung oben rechts, z. B. „Verkäufer gefunden!“");
        row(c, 1, "send", "Töne", "Klänge beim Klicken, bei Meldungen und beim Erfolg");
        row(c, 2, "star", "Effekte", "Lichtpunkte und Maus-Licht im Menü (aus = schneller)");
        MarketService.Seller s = MarketState.seller();
        row(c, 3, "person", "Deine Money-Market-ID",
                s == null ? "wird geladen …" : s.smpId() + " – das sehen andere statt deinem Namen");

        Ui.textFit(c, font, "Taste zum Öffnen ändern: Optionen → Steuerung → Tastenbelegung → Money Market",
                X + 2, 192, Theme.TEXT_MUTED, 0.55f, PW);

        // Uses the same 3000 ms window as logout, so the glow is visible exactly while the next
        // click would log out.
        if (System.currentTimeMillis() - logoutArmedAt < 3000)
            Fx.shadow(c, logoutBtn.x, logoutBtn.y, logoutBtn.w, logoutBtn.h, 3, 6, 0xEF4444, 130, 0);
    }

    private void row(GuiGraphicsExtractor c, int i, String icon, String title, String sub) {
        int y = Y_ROWS + i * ROW_H;
        innerBox(c, X, y, PW, 23);
        Ui.icon(c, icon, X + 6, y + 5.5f, 12);
        Ui.textBold(c, font, title, X + 24, y + 4.5f, 0xFFFFFFFF, 0.70f);
        // The subtitle is clipped 110 px short of the panel width, leaving the right side free for
        // the buttons.
        Ui.textFit(c, font, sub, X + 24, y + 13.5f, Theme.TEXT_DIM, 0.55f, PW - 110);
    }
}
