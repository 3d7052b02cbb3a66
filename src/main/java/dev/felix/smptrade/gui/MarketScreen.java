package dev.felix.smptrade.gui;

import dev.felix.smptrade.SmpTrade;
import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.market.ServerMatcher;
import dev.felix.smptrade.net.BackendClient;
import dev.felix.smptrade.net.MarketService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Common base for all screens with the standard panel frame and the shared
 * interaction (hover / click / focus / animations). Child classes only provide
 * {@link #build} and {@link #drawContent} and start loading with {@link #load}.
 */
public abstract class MarketScreen extends Screen {
    public enum Tab {BUYER, SELLER, PREMIUM, DASHBOARD, STATS, SETTINGS}

    protected static final int HEADER_H = 42;

    protected final int W, H;
    protected float scale = 1f, ox, oy;
    /**
     * Physical pixels per GUI unit that the current layout was built for.
     */
    protected int devicePx = 1;
    protected final List<Widget> widgets = new ArrayList<>();
    protected AmountField focusField;

    private String message;
    private int messageColor;
    private long messageUntil, messageStart;

    /**
     * Animation time base of the current visit.
     */
    protected long openedAt;
    /**
     * Mouse position in GUI coordinates (-999 = outside), updated every frame.
     */
    protected double mouseDX = -999, mouseDY = -999;

    /**
     * Active tab position – remembered across screens of a visit.
     */
    private static float lastNavX = -1;
    private float navX = -1, navTargetX = -1, navW;
    private long lastFrameMs;
    private long lastRefresh;
    /**
     * >0 → {@link #refresh} periodically (live screens).
     */
    protected long refreshEveryMs = 0;

    protected MarketScreen(String title, int w, int h) {
        super(Component.literal(title));
        this.W = w;
        this.H = h;
    }

    /**
     * Scales the fixed W×H panel into the window so that one GUI unit is a whole number of
     * physical pixels (devicePx), at most 2 per window GUI-scale step. Example: gs=2, width 640,
     * height 360, W 300, H 200 gives fit=min(4.18, 3.48), so devicePx=3, scale=1.5 and ox=95.
     */
    @Override
    protected void init() {
        // Fit the panel so that it lands on whole PHYSICAL pixels; the unit
        // (Ui.px) is derived from it – grids are therefore always hit exactly.
        double gs = minecraft == null ? 1 : minecraft.getWindow().getGuiScale();
        double fit = Math.min((width - 12) * gs / W, (height - 12) * gs / H);
        // The cap round(2*gs) limits scale to about 2, so a large window does not blow the panel
        // up further. The floor keeps it from overflowing the 6-unit margin.
        devicePx = Math.max(1, Math.min((int) Math.floor(fit), (int) Math.round(2 * gs)));
        Ui.px = devicePx;
        scale = (float) (devicePx / gs);
        // Offsets are rounded to multiples of 1/gs so that the panel origin also lands on a
        // physical pixel.
        ox = (float) (Math.round((width - W * scale) / 2 * gs) / gs);
        oy = (float) (Math.round((height - H * scale) / 2 * gs) / gs);
        Ui.clearCaches();
        widgets.clear();
        // The widgets were just cleared, so any focused field is released and text input is
        // switched off before the widgets are rebuilt.
        focus(null);
        build();
        refresh();
        // The timer starts after the first refresh, so the periodic refresh in extractRenderState
        // waits a full interval.
        lastRefresh = System.currentTimeMillis();
        if (openedAt == 0) openedAt = lastRefresh; // kept across re-inits (e.g. GUI scale change)
    }

    /**
     * Build widgets for the (scaled) size {@link #W}/{@link #H}.
     */
    protected abstract void build();

    /**
     * Draw the content – coordinates in GUI units, widgets are drawn afterwards.
     */
    protected abstract void drawContent(GuiGraphicsExtractor c, double mx, double my, long now);

    /**
     * Data reload – asynchronous (see {@link #load}). Override if extra work needs to happen.
     */
    protected void refresh() {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor c, int mouseX, int mouseY, float delta) {
        // Vanilla background first
        super.extractRenderState(c, mouseX, mouseY, delta);
        long now = System.currentTimeMillis();
        // The refresh runs before drawing, so its results can only arrive asynchronously through
        // load, never in this frame.
        if (refreshEveryMs > 0 && now - lastRefresh > refreshEveryMs) {
            lastRefresh = now;
            refresh();
        }
        // This is the inverse of the translate/scale below. It ignores the pop-in transform, which
        // is why hovering is disabled while open < 1.
        double mx = (mouseX - ox) / scale, my = (mouseY - oy) / scale;
        // Ui.px is static and shared. MarketToast sets it during the vanilla toast pass, so it is
        // restored here before any of our drawing.
        Ui.px = devicePx; // the grid is set again every frame
        McApi.push(c);
        McApi.translate(c, ox, oy);
        McApi.scale(c, scale, scale);
        // Entry animation: panel pop-in around its centre
        float open = Fx.easeOut((now - openedAt) / 260f);
        if (open < 1f) {
            float s = 0.96f + 0.04f * open;
            McApi.translate(c, W / 2f, H / 2f + (1f - open) * 10);
            McApi.scale(c, s, s);
            McApi.translate(c, -W / 2f, -H / 2f);
        }

        // Coordinates for overlays and animations
        mouseDX = mx;
        mouseDY = my;
        // dt is 0 on the first frame, so the nav marker does not jump by a huge step.
        float dt = lastFrameMs == 0 ? 0 : (now - lastFrameMs) / 1000f;
        lastFrameMs = now;

        int ambient = ambientParticles();
        if (ambient > 0)
            Fx.particles(c, -70, -50, W + 140, H + 100, ambient, Theme.BORDER_LIGHT, 150, now, 11);
        drawContent(c, mx, my, now);

        // drawn AFTER the content
        drawNavMarker(c, dt);

        // There is no hover target during the pop-in, because mx/my do not match the animated
        // panel yet.
        Widget hovered = open < 1f ? null : topAt(mx, my);
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = widgets.get(i);
            if (!w.visible) continue;
            // staggered entry: each widget visibly slides in after the panel
            float in = Fx.easeOut((now - openedAt - 40 - i * 20L) / 320f);
            float lift = -0.75f * w.hoverAnim + (1f - in) * 9f; // hover raises, entry slides in
            // When the widget has no offset, the push/pop of the matrix stack is skipped.
            if (lift == 0) {
                w.render(c, font, w == hovered, now);
            } else {
                McApi.push(c);
                McApi.translate(c, 0, lift);
                w.render(c, font, w == hovered, now);
                McApi.pop(c);
            }
        }
        drawToast(c, now);

        // Tooltips only appear for buttons, and never while an overlay is active.
        if (hovered instanceof Button b && b.tooltip != null && !overlayActive())
            drawTooltip(c, b.tooltip, mx, my, b.hoverAnim);
        drawOverlay(c, mx, my, now);
        // The cover fades from opaque to clear while the panel pops in. For example, open=0.5
        // gives alpha 128.
        if (open < 1f && fadeInOverlay())
            Ui.round(c, 1, 1, W - 2, H - 2, 3, Theme.alpha(Theme.PANEL_TOP, Math.round(255 * (1f - open))));
        McApi.pop(c);
    }

    /**
     * Optional overlay on top of widgets and toast.
     */
    protected void drawOverlay(GuiGraphicsExtractor c, double mx, double my, long now) {
    }

    /**
     * While an overlay is active, no tooltips are drawn.
     */
    protected boolean overlayActive() {
        return false;
    }

    /**
     * Clicks go to the overlay first; return true to consume them.
     */
    protected boolean overlayClick(double mx, double my) {
        return false;
    }

    /**
     * The overlay may swallow keys while open – including ESC, so that a
     * stray keystroke cannot close the screen.
     */
    protected boolean overlayKey(int key) {
        return false;
    }

    /**
     * Whether the panel fades in from its background colour while opening.
     */
    protected boolean fadeInOverlay() {
        return true;
    }

    /**
     * Ambient particle density of the screen.
     */
    protected int ambientParticles() {
        return 24;
    }

    private void drawTooltip(GuiGraphicsExtractor c, String text, double mx, double my, float a) {
        // The tooltip stays hidden until hoverAnim reaches 0.3. The range 0.3..1 then maps to fade
        // 0..1.
        if (a < 0.3f) return;
        float f = Fx.clamp01((a - 0.3f) / 0.7f);
        int tw = Ui.width(font, text) + 12, th = 14;
        // The tooltip is clamped to stay 2 units inside the left and right panel edges.
        int x = (int) Math.min(W - tw - 2, Math.max(2, mx + 8));
        int y = (int) Math.max(2, my - th - 6 + (1f - f) * 4); // rises slightly while fading in
        Fx.shadow(c, x, y, tw, th, 3, 6, Theme.GLOW, Math.round(90 * f), 1);
        Ui.box(c, x, y, tw, th, 3, Theme.alpha(0x120F1C, Math.round(245 * f)), Theme.alpha(Theme.BORDER_LIGHT, Math.round(220 * f)));
        Ui.text(c, font, text, x + 6, y + 3, Theme.alpha(Theme.TEXT, Math.max(5, Math.round(255 * f))), 1f, false);
    }

    private void drawNavMarker(GuiGraphicsExtractor c, float dt) {
        // Without a target tab there is no marker.
        if (navTargetX < 0) return;
        // lastNavX is static, so on a new screen the marker slides from where the previous screen
        // left it.
        if (navX < 0) navX = lastNavX >= 0 ? lastNavX : navTargetX; // instant on first visit
        navX = Fx.approach(navX, navTargetX, dt, 13f);
        // Snaps to the target once it is within 0.05, so the approach ends exactly on the target.
        if (Math.abs(navX - navTargetX) < 0.05f) navX = navTargetX;
        lastNavX = navX;
        int y = H - 26;
        int x = Math.round(navX), w = Math.round(navW);
        long now = System.currentTimeMillis();
        Fx.shadow(c, x, y, w, 18, 3, 7, Theme.GLOW, 110 + Math.round(25 * (float) Math.sin(now / 450.0)), 0);
        Ui.round(c, x, y, w, 18, 3, Theme.BORDER_LIGHT);
        Ui.roundGradient(c, x + 1, y + 1, w - 2, 16, 2, 0xFF6D28D9, Theme.ACCENT_DARK); // brighter top, deeper bottom
        Ui.hline(c, x + 3, x + w - 3, y + 1, Theme.alpha(0xFFFFFF, 64));
    }

    protected void sound(SoundEvent event, float pitch, float volume) {
        // All UI sounds respect the sounds setting and require a client.
        if (minecraft != null && SmpTrade.config().sounds)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    /**
     * Toast overlay “bottom center”.
     */
    private void drawToast(GuiGraphicsExtractor c, long now) {
        // A toast is shown only from messageStart until messageUntil. It fades in over 220 ms and
        // out over the last 350 ms.
        if (message == null || now >= messageUntil) return;
        float in = Fx.easeOut((now - messageStart) / 220f);
        float out = Fx.clamp01((messageUntil - now) / 350f);
        float a = Math.min(in, out);
        if (a <= 0.02f) return;
        // The toast width is capped at W - 24. Longer text is shortened by Ui.fit to the inner
        // width.
        int tw = Math.min(W - 24, Ui.width(font, message) + 22);
        int x = (W - tw) / 2, y = messageY() - 3 + Math.round((1f - in) * 6);
        Fx.shadow(c, x, y, tw, 14, 4, 6, 0x000000, Math.round(120 * a), 1);
        Ui.box(c, x, y, tw, 14, 4, Theme.alpha(0x17151F, Math.round(245 * a)), Theme.alpha(messageColor, Math.round(170 * a)));
        Ui.dot(c, x + 8, y + 7, 4, Theme.alpha(messageColor, Math.round(255 * a)));
        String shown = Ui.fit(font, message, tw - 22);
        Ui.text(c, font, shown, x + 14, y + 3, Theme.alpha(Theme.lighter(messageColor, 30), Math.max(5, Math.round(255 * a))), 1f, false);
    }

    /**
     * Vertical position of the toast, above the footer.
     */
    protected int messageY() {
        return H - 36;
    }

    /**
     * The standard frame: panel background, header with accent bar + title.
     */
    protected void frame(GuiGraphicsExtractor c, String icon, String title, float titleScale, String subtitle) {
        panel(c, W, H);
        long now = System.currentTimeMillis();
        // Header atmosphere: spotlight + rising motes + a sweeping sheen
        c.enableScissor(3, 3, W - 3, H - 3);
        if (mouseDX > 0 && mouseDX < W && mouseDY > 0 && mouseDY < H)
            Fx.spotlight(c, (float) mouseDX, (float) mouseDY, 50, Theme.GLOW, 40);
        Fx.particles(c, 4, 4, W - 8, H - 8, 12, Theme.BORDER_LIGHT, 80, now, 77);
        c.disableScissor();
        c.fillGradient(3, 3, W - 3, HEADER_H, Theme.HEADER, 0xFF141120);
        Ui.hline(c, 3, W - 3, HEADER_H, Theme.alpha(Theme.ACCENT, 112));
        Fx.glint(c, 3, W - 3, HEADER_H, Theme.BORDER_LIGHT, now, 4600);

        // Icon breathes softly
        float bob = (float) Math.sin(now / 700.0) * 1.2f;
        Fx.shadow(c, 13, Math.round(12f), 22, 22, 6, 6, Theme.GLOW, 60 + Math.round(25 * (float) Math.sin(now / 700.0)), 0);
        Ui.icon(c, icon, 11, 10 + bob, 26);
        Ui.vline(c, 44, 9, 36, Theme.alpha(Theme.ACCENT, 96));
        Ui.text(c, font, title, 52, 8, Theme.alpha(0x2E1065, 255), titleScale, false);
        // Title living: a light wave crosses the letters regularly
        Fx.waveText(c, font, title, 51, 7, titleScale, Theme.TITLE, 0xFFFFFFFF, now, 3800);
        // Sparkles at the end of the title
        float tx = 51 + Ui.widthF(font, title) * Ui.snap(titleScale) + 6;
        for (int i = 0; i < 3; i++) {
            float ph = ((now + i * 700L) % 2100) / 2100f;
            Fx.sparkle(c, tx + i * 7 + (i == 1 ? 2 : 0), 9 + (i % 2) * 7, 2.8f - i * 0.4f, i == 1 ? Theme.GOLD : Theme.BORDER_LIGHT, ph);
        }
        Ui.text(c, font, subtitle, 52, 8 + 8 * titleScale + 4, Theme.TEXT, 1f, false);
        Fx.borderRunner(c, 0, 0, W, H, now, 6500, 0xFFE9D5FF);
    }

    /**
     * The panel background – the core that every screen uses.
     */
    static void panel(GuiGraphicsExtractor c, int w, int h) {
        long now = System.currentTimeMillis();
        int pulse = Math.round(30 * (float) Math.sin(now / 900.0));
        Fx.shadow(c, 0, 0, w, h, 5, 16, 0x000000, 160, 4);             // drop shadow
        Fx.shadow(c, 0, 0, w, h, 5, 12, Theme.GLOW, 125 + pulse, 0); // breathing accent halo
        Ui.round(c, 0, 0, w, h, 5, Theme.BORDER_LIGHT);
        Ui.round(c, 1, 1, w - 2, h - 2, 4, Theme.BORDER);
        // Dark panel fill
        Ui.roundGradient(c, 3, 3, w - 6, h - 6, 3, Theme.PANEL_TOP, Theme.PANEL_BOTTOM);
    }

    /**
     * Close button top right.
     */
    protected void addClose() {
        widgets.add(new Button(W - 28, 11, 18, 18, "", Button.Style.CLOSE, this::onClose));
    }

    /**
     * “Back” button at the bottom (seller ↔ buyer).
     */
    protected void addNav(Tab current) {
        Tab back = current == Tab.SELLER ? Tab.SELLER : Tab.BUYER;
        // Back → marketplace with cart icon, centred – it is the only action of the screen.
        Button b = new Button(W / 2 - 70, H - 26, 140, 18, "Zurück zum Markt", Button.Style.NAV, () -> open(back)).icon("cart");
        b.tip("Zurück zur Übersicht");
        widgets.add(b);
    }

    /**
     * Section heading with icon.
     */
    protected void section(GuiGraphicsExtractor c, String icon, String label, int x, int y) {
        Ui.icon(c, icon, x, y - 2, 12);
        Ui.text(c, font, label, x + 17, y, Theme.TEXT, 1f, false);
    }

    /**
     * Open another screen.
     */
    protected void open(Tab tab) {
        if (minecraft == null) return;
        MarketScreen screen = switch (tab) {
            case BUYER -> new BuyerScreen();
            case SELLER -> new SellerScreen();
            case PREMIUM -> new MembershipScreen();
            case DASHBOARD -> new DashboardScreen();
            case STATS -> new StatsScreen();
            case SETTINGS -> new SettingsScreen();
        };
        McApi.setScreen(minecraft, screen);
    }

    // ---------- toasts (bottom center) ----------

    protected void info(String text) { show(text, Theme.TEXT_DIM, 4000); }

    /**
     * green – e.g. “purchased!”
     */
    protected void success(String text) { show(text, Theme.GREEN, 5000); }

    /**
     * red
     */
    protected void error(String text) { show(text, Theme.RED, 6000); }

    private void show(String text, int color, long ms) {
        // Re-showing the same text while it is visible only extends its time. The entry animation
        // and the chime restart only for new text or an expired toast.
        if (!text.equals(message) || System.currentTimeMillis() >= messageUntil) {
            messageStart = System.currentTimeMillis();
            // Errors chime at a lower pitch than info and success.
            sound(SoundEvents.AMETHYST_BLOCK_CHIME, color == Theme.RED ? 0.7f : 1.5f, 0.55f);
        }
        message = text;
        messageColor = color;
        messageUntil = System.currentTimeMillis() + ms;
    }

    /**
     * Readable error; backend errors are machine-readable codes.
     */
    protected void error(Exception e) {
        if (e instanceof BackendClient.BackendException be) error(MarketMath.error(be.error));
        else error(SmpTrade.explain(e));
    }

    // ---------- async data loading ----------

    /**
     * Load data in the background – results are only applied while the screen is shown.
     */
    protected <T> void load(MarketState.Task<T> task, Consumer<T> onDone) {
        load(task, onDone, this::error);
    }

    /**
     * Results and errors are dropped when this screen is no longer the current one. Both callbacks
     * run on the client thread through minecraft.execute.
     */
    protected <T> void load(MarketState.Task<T> task, Consumer<T> onDone, Consumer<Exception> onError) {
        MarketState.async(task,
                result -> {
                    if (minecraft != null && McApi.screen(minecraft) == this) onDone.accept(result);
                },
                e -> {
                    if (minecraft != null && McApi.screen(minecraft) == this) onError.accept(e);
                },
                r -> minecraft.execute(r));
    }

    /**
     * Copies the checkout link to the clipboard and opens it in the system browser.
     */
    protected void openCheckout(String url) {
        // SECURITY: only known checkout and onboarding URLs are accepted –
        // everything else is not opened.
        if (minecraft == null || (!MarketService.isCheckoutUrl(url) && !MarketService.isConnectUrl(url))) {
            error("Unerwartete Bezahl-Adresse – nicht geöffnet.");
            return;
        }
        // The clipboard is set before the browser is opened, so the link stays available if
        // opening fails.
        minecraft.keyboardHandler.setClipboard(url);
        try {
            McApi.openUri(URI.create(url));
        } catch (Exception ignored) {
            // the clipboard remains the fallback
            info("Browser ging nicht auf – der Link ist in deiner Zwischenablage.");
        }
    }

    /**
     * Current server, or null without a client.
     */
    protected String server() {
        // Returns null when there is no client.
        return minecraft == null ? null : SmpTrade.currentServer(minecraft);
    }

    /**
     * The backend's entry for the current server, or null if unknown.
     */
    protected MarketService.ServerInfo recognizedServer() {
        var cfg = MarketState.config();
        // Returns null until the market config has loaded.
        return cfg == null ? null : ServerMatcher.resolve(cfg.servers(), server());
    }

    // ---------- interaction ----------

    private Widget topAt(double mx, double my) {
        // Searches from the end, so the most recently added widget wins, matching draw order
        // (drawn last = on top).
        for (int i = widgets.size() - 1; i >= 0; i--) {
            Widget w = widgets.get(i);
            if (w.contains(mx, my)) return w;
        }
        return null;
    }

    protected void focus(AmountField f) {
        // Only the previously focused field is cleared, so re-focusing the same field keeps its
        // flag set.
        if (focusField != null && focusField != f) focusField.focused = false;
        focusField = f;
        if (f != null) f.focused = true;
        // Platform text input follows focus: it is on exactly while a field is focused.
        McApi.textInput(f != null);
    }

    @Override
    public void removed() {
        // Text input must not stay enabled after leaving the screen.
        McApi.textInput(false);
        super.removed();
    }

    private boolean handleClick(double x, double y) {
        double mx = (x - ox) / scale, my = (y - oy) / scale;
        // Overlay clicks are checked before anything else, so widgets below an open overlay never
        // receive the click.
        if (overlayClick(mx, my)) return true; // the overlay decides: consume, trigger it or close it – all within it
        // Any click outside the overlay first blurs the focused field. Clicking a field focuses it
        // again.
        focus(null);
        Widget w = topAt(mx, my);
        // An AmountField takes focus and the click regardless of its enabled flag.
        if (w instanceof AmountField f) {
            focus(f);
            f.click(mx, my);
            return true;
        }
        // Clicks only sound and consume the event when an enabled widget reports that it handled
        // them.
        if (w != null && w.enabled && w.click(mx, my)) {
            if (minecraft != null && SmpTrade.config().sounds)
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            return true;
        }
        return false;
    }

    private boolean handleKey(int key) {
        // An open overlay may swallow all keys – including ESC.
        if (overlayKey(key)) return true;
        // A focused field gets keys before Enter handling, so it can consume Enter itself.
        if (focusField != null && focusField.keyPressed(key)) return true;
        // Enter keys
        if (key == 257 || key == 335) {
            if (onEnter()) return true;
            // guarded so that a key press right after opening does not close the screen again
            if (System.currentTimeMillis() - openedAt > 400) onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (click.button() == 0 && handleClick(click.x(), click.y())) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        return handleKey(input.key()) || super.keyPressed(input);
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        // Typed characters go only to the focused field. Otherwise vanilla handling applies.
        if (focusField != null && focusField.charTyped(input.codepoint())) return true;
        return super.charTyped(input);
    }

    /**
     * Enter: return true when handled; otherwise the screen closes.
     */
    protected boolean onEnter() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the market is open.
        return false;
    }
}
