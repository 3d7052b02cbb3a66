/*
 * Celebrates a newly created request. The constructor gives each of 70 confetti pieces a random
 * launch velocity, spin, size and color. build plays two sounds once and adds an OK button that
 * returns to the buyer tab, which Enter does as well. drawContent times every effect from the
 * seconds since openedAt: rotating rays, a popping ring with a check mark that draws itself, a
 * staggered fade-in of the amount, price, server, id, seller count and an optional payment note,
 * fixed sparkles, and confetti that flies for 2.6 s after a 0.25 s delay.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;
import dev.felix.smptrade.market.MarketState;
import dev.felix.smptrade.net.MarketService;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.SoundEvents;

public class SuccessScreen extends MarketScreen {

    /**
     * drawConfetti scales each color's top byte by the fade, so the alpha stored here is the
     * piece's highest opacity.
     */
    private static final int[] CONFETTI_COLORS = {
        Theme.ACCENT, Theme.BORDER_LIGHT, Theme.GREEN, Theme.GOLD, 0xFFF472B6, 0xFFFFFFFF
    };
    private static final int PIECES = 70;

    private final MarketService.Created created;
    /**
     * The per-piece values are indexed by piece number and fixed in the constructor, so each piece
     * follows the same path on every frame.
     */
    private final float[] vx = new float[PIECES];
    private final float[] vy = new float[PIECES];
    private final float[] spin = new float[PIECES];
    private final float[] size = new float[PIECES];
    private final int[] color = new int[PIECES];
    /**
     * Limits the two sounds to the first build call of this instance.
     */
    private boolean played;

    public SuccessScreen(MarketService.Created created) {
        super("Anfrage erfolgreich", 250, 150);
        this.created = created;
        Random rnd = new Random();
        for (int i = 0; i < PIECES; i++) {
            // Regen-Konfetti: breit nach oben, dann fallend
            double angle = -Math.PI / 2 + (rnd.nextDouble() - 0.5) * Math.PI * 1.1;
            // Launch speed ranges from 90 to 240, with spin from -7 to 7 radians per second and
            // size from 1.5 to 3.1.
            float speed = 90 + rnd.nextFloat() * 150;
            vx[i] = (float) Math.cos(angle) * speed;
            vy[i] = (float) Math.sin(angle) * speed;
            spin[i] = (rnd.nextFloat() - 0.5f) * 14;
            size[i] = 1.5f + rnd.nextFloat() * 1.6f;
            color[i] = CONFETTI_COLORS[rnd.nextInt(CONFETTI_COLORS.length)];
        }
    }

    @Override
    protected void build() {
        if (!played) {
            played = true;
            sound(SoundEvents.PLAYER_LEVELUP, 1.35f, 0.55f);
            sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.8f, 0.8f);
        }
        Button ok = new Button(W / 2 - 60, H - 38, 120, 24, "OK", Button.Style.PRIMARY,
                () -> open(Tab.BUYER));
        ok.scale(1.5f);
        widgets.add(ok);
    }

    /** Enter führt zurück zum Marktplatz. */
    @Override
    protected boolean onEnter() {
        open(Tab.BUYER);
        return true;
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        // Elapsed seconds since opening; every timed effect below is a function of this value.
        float age = (now - openedAt) / 1000.0f;
        float cx = W / 2.0f;
        float cy = 31;

        // Langsam rotierender Strahlen-Kranz hinter dem Haken.
        float spinAll = (now % 60000L) / 60000.0f * (float) Math.PI * 2.0f;
        int rayAlpha = Math.round(38 * Fx.easeOut(age / 0.8f));
        // 18 rays spaced π/9 (20°) apart form a full circle, each 4 px wide and 190 long, fading
        // out toward its tip.
        for (int i = 0; i < 18; i++) {
            McApi.push(c);
            McApi.translate(c, cx, cy);
            McApi.rotate(c, spinAll + i * (float) Math.PI / 9.0f);
            c.fillGradient(-2, 0, 2, 190, Theme.alpha(Theme.GLOW, rayAlpha), Theme.alpha(Theme.GLOW, 0));
            McApi.pop(c);
        }

        // The rays are drawn before the panel, so only the parts outside it stay visible.
        panel(c, W, H);
        Ui.box(c, 12, 12, W - 24, H - 24, 3, 0xFF100E17, Theme.CARD_BORDER);
        Fx.borderRunner(c, 0, 0, W, H, now, 4000, Theme.GREEN);

        // Titelzeile mit Haken und Wellentext
        String title = "Anfrage erfolgreich!";
        float ts = 1.5f;
        float tw = Ui.width(font, title) * Ui.snap(ts);
        float iconSize = 22;
        // Centers the combined width of the icon, the 8 px gap and the title.
        float sx = (W - (iconSize + 8 + tw)) / 2.0f;
        float icx = sx + iconSize / 2.0f;
        float icy = 20 + iconSize / 2.0f;

        // Federnder Ring mit Welle + sich zeichnender Haken.
        float pop = Fx.easeOutBack(age / 0.35f);
        // After 0.6 s, a ripple repeats every 2 s from the icon center.
        if (age > 0.6f) Fx.ripple(c, icx, icy, iconSize, Theme.GREEN, (age - 0.6f) % 2.0f / 2.0f, 70);
        if (pop > 0.02f) {
            Ui.dot(c, icx, icy, Math.max(1, Math.round(iconSize * pop)), Theme.alpha(Theme.GREEN, 56));
            Ui.dot(c, icx, icy, Math.max(1, Math.round((iconSize - 6) * pop)), Theme.alpha(Theme.GREEN, 48));
        }
        // The check mark starts drawing 0.18 s after opening, and its input ramp reaches 1 at 0.58
        // s.
        drawCheck(c, sx + 5, 25, iconSize - 10, Fx.easeInOut((age - 0.18f) / 0.4f));
        Fx.waveText(c, font, title, sx + iconSize + 8, 27, ts, Theme.TEXT, 0xFFBBF7D0, now, 2600);

        MarketService.Request r = created.request();
        String dollars = MarketMath.dollars(r.amount());

        // Betrag
        float t1 = Fx.easeOut((age - 0.15f) / 0.35f);
        // The three text groups start 0.15, 0.25 and 0.35 s after opening and each slides up 5 px
        // as it fades in.
        float t2 = Fx.easeOut((age - 0.25f) / 0.35f);
        float t3 = Fx.easeOut((age - 0.35f) / 0.35f);
        // Centering uses the width capped at 200, the same limit textFit applies, so long amounts
        // stay centered.
        Ui.textFit(c, font, dollars, W / 2.0f - Math.min(Ui.width(font, dollars), 200) / 2.0f,
                44 + (1 - t1) * 5, fade(Theme.TEXT_DIM, t1), 1, 200);

        Ui.textCenter(c, font, "Deine Anfrage wurde an alle verfügbaren", W / 2.0f, 56 + (1 - t2) * 5,
                fade(Theme.TEXT, t2), 1, false);
        Ui.textCenter(c, font, "Verkäufer gesendet.", W / 2.0f, 67 + (1 - t2) * 5, fade(Theme.TEXT, t2), 1, false);

        Ui.textCenter(c, font, MarketMath.euro(r.priceCents()) + "  ·  " + r.serverName() + "  ·  " + r.id(),
                W / 2.0f, 83 + (1 - t3) * 5, fade(Theme.BORDER_LIGHT, t3), 0.9f, false);

        // Switches between singular and plural wording for exactly one seller.
        String online = created.sellersOnline() == 1 ? "1 Verkäufer ist gerade online."
                : created.sellersOnline() + " Verkäufer sind gerade online.";
        Ui.textCenter(c, font, online, W / 2.0f, 96 + (1 - t3) * 5, fade(Theme.TEXT_MUTED, t3), 0.9f, false);

        MarketService.Config cfg = MarketState.config();
        // The payment note appears only once the market config has loaded and payments are
        // enabled.
        if (cfg != null && cfg.paymentsEnabled()) {
            Ui.textCenter(c, font, "Bezahlt wird erst, wenn ein Verkäufer annimmt (" + cfg.payMinutes() + " Min. Zeit).",
                    W / 2.0f, 106 + (1 - t3) * 5, fade(Theme.ORANGE, t3), 0.75f, false);
        }

        // Passives Schimmern im Panel.
        for (int i = 0; i < 10; i++) {
            // Each sparkle is offset by 330 ms on a 2.4 s cycle, so they twinkle one after
            // another.
            float ph = ((now + i * 330L) % 2400L) / 2400.0f;
            Fx.sparkle(c, 12 + Fx.hash(i * 5 + 9) * (W - 24), 8 + Fx.hash(i * 5 + 10) * 100,
                    2.0f + Fx.hash(i * 5 + 11) * 2.0f,
                    i % 3 == 0 ? Theme.GOLD : i % 3 == 1 ? Theme.BORDER_LIGHT : 0xFFFFFFFF, ph);
        }

        // The confetti is drawn last so it lands on top of the panel and text.
        drawConfetti(c, icx, icy, age);
    }

    /**
     * Draws two strokes: the short leg a→b fills during the first 35% of t, then the long leg b→c
     * during the rest. For example, t = 0.5 gives t1 = 1 and t2 ≈ 0.23.
     */
    private void drawCheck(GuiGraphicsExtractor c, float x, float y, float s, float t) {
        if (t <= 0) return;
        float ax = x + s * 0.12f, ay = y + s * 0.52f;
        float bx = x + s * 0.40f, by = y + s * 0.80f;
        float cxp = x + s * 0.90f, cyp = y + s * 0.22f;
        float w = Math.max(1.25f, s / 7.0f);
        float t1 = Fx.clamp01(t / 0.35f);
        float t2 = Fx.clamp01((t - 0.35f) / 0.65f);
        Ui.line(c, ax, ay, ax + (bx - ax) * t1, ay + (by - ay) * t1, Theme.GREEN, w);
        if (t2 > 0) Ui.line(c, bx, by, bx + (cxp - bx) * t2, by + (cyp - by) * t2, Theme.GREEN, w);
    }

    private void drawConfetti(GuiGraphicsExtractor c, float ox, float oy, float age) {
        // The confetti starts 0.25 s after opening and is no longer drawn once 2.6 s of flight
        // have passed.
        float t = age - 0.25f;
        if (t <= 0 || t > 2.6f) return;
        // Pieces stay fully opaque until t = 1.8 and fade linearly to 0 at t = 2.6.
        float fade = Fx.clamp01((2.6f - t) / 0.8f);
        int p = Ui.px;
        for (int i = 0; i < PIECES; i++) {
            // The position is the integral of a velocity that decays as e^(-1.6t), plus a fall
            // term of 70t². For example, at t = 1 the drag is about 0.202, so a piece with vy =
            // -200 rises about 99.8 and falls 70, ending about 29.8 above the icon.
            float drag = (float) Math.exp(-1.6f * t);
            float x = ox + vx[i] * (1 - drag) / 1.6f;
            float y = oy + vy[i] * (1 - drag) / 1.6f + 70 * t * t;
            int col = Theme.alpha(color[i], Math.round((color[i] >>> 24) * fade));
            // w and h are half-extents in device pixels, since the drawing below is scaled by 1/p;
            // each piece is therefore a 2w by 2h rectangle whose height is 0.55 of its width.
            int w = Math.max(1, Math.round(size[i] * p));
            int h = Math.max(1, Math.round(size[i] * 0.55f * p));
            McApi.push(c);
            McApi.translate(c, x, y);
            McApi.rotate(c, spin[i] * t);
            McApi.scale(c, 1.0f / p, 1.0f / p); // zeichnen in Pixeln
            c.fill(-w, -h, w, h, col);
            McApi.pop(c);
        }
    }

    /**
     * Keeps a minimum alpha of 5, like the table rows in the statistics screen, so faded text
     * never fully vanishes.
     */
    private static int fade(int color, float t) {
        return Theme.alpha(color, Math.max(5, Math.round(255 * Fx.clamp01(t))));
    }
}
