/*
 * Whole-number amount input that stores what was typed as a digit string and parses it through
 * MarketMath only when a value is needed, so long inputs never overflow a primitive. Rendering
 * shows the grouped number, shrunk until it fits, plus a blinking caret and a fixed "$" on the
 * right. Every accepted digit stamps a time used for a short lift of the text and starts a spark
 * burst in a six-slot ring. The caret position computed during render is what typed() uses as the
 * burst origin, so bursts appear where the caret was last drawn.
 */
package dev.felix.smptrade.gui;

import dev.felix.smptrade.market.MarketMath;

import java.math.BigInteger;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Mengen-Eingabe: nur Ganzzahlen, keine Dezimalstellen. Hält {@link #digits}
 * als String (keine 64-Bit-Überläufe), die Anzeige ist die gruppierte Form,
 * ein blinkender Cursor sitzt immer hinter der letzten Ziffer, und Tippen
 * lässt Ziffern kurz hochfedern und Funken sprühen.
 */
public class AmountField extends Widget {
    /**
     * Never starts with a zero when filled by typing and is capped at MarketMath.MAX_DIGITS there;
     * set() writes the value's own decimal text.
     */
    public String digits = "";
    public boolean focused;
    public Runnable onChange = () -> {};
    public float maxScale = 1.5F;
    public String placeholder = "Menge eingeben";

    /**
     * Start times of up to six spark bursts; a zero entry means the slot has never been used.
     */
    private final long[] burstAt = new long[6];
    private final float[] burstX = new float[6];
    private int burstNext;
    private long typedAt;
    private float caretX, caretY;

    public AmountField(int x, int y, int w, int h) { super(x, y, w, h); }

    public BigInteger value() { return MarketMath.parseAmount(digits); }

    public void set(BigInteger value) {
        // Null, zero and negative values all empty the field; onChange runs in every case, even
        // when nothing changed.
        digits = (value == null || value.signum() <= 0) ? "" : value.toString();
        onChange.run();
    }

    @Override
    public void render(GuiGraphicsExtractor c, Font tr, boolean hovered, long time) {
        // Glow and border blend follow focus, not the mouse hover.
        float k = animateHover(focused, time);
        if (k > 0.01F) {
            Fx.shadow(c, x, y, w, h, 3, 6, Theme.GLOW, Math.round(80 * k), 0);
        }
        Ui.box(c, x, y, w, h, 3, Theme.INPUT_BG,
                Ui.mix(hovered ? Theme.ACCENT : Theme.INPUT_BORDER, Theme.BORDER_LIGHT, k));

        BigInteger value = value();
        String shown = value == null ? "" : MarketMath.grouped(value);
        // Skalierung: so groß wie möglich, aber nie breiter als der Kasten
        int room = w - 24;
        float s = Ui.snap(maxScale);
        while (s > 0.6F && Ui.width(tr, shown) * s > room) s = Ui.snap(s - 0.5F / Ui.px);
        float ty = y + (h - 8 * s) / 2.0F + 1;
        if (shown.isEmpty() && !focused) {
            Ui.text(c, tr, placeholder, x + 7, y + (h - 8) / 2.0F + 1, Theme.TEXT_MUTED, 1, false);
        } else {
            // pop falls from 1 to 0 over 300 ms after the last digit; at 150 ms it is 0.5, so the
            // text sits 0.375 higher and its colour is halfway to the border colour.
            float pop = 1.0F - Fx.clamp01((time - typedAt) / 300.0F);
            Ui.text(c, tr, shown, x + 7, ty - pop * 0.75F,
                    Ui.mix(Theme.TEXT, Theme.BORDER_LIGHT, pop), s, false);
        }
        if (focused) {
            // blinkender Cursor hinter der letzten Ziffer
            int on = Math.round(255 * (0.5F + 0.5F * (float) Math.cos(time / 530.0 * Math.PI)));
            float cx = x + 7 + Ui.width(tr, shown) * s + 1;
            if (on > 8) Ui.line(c, cx, ty - 0.5F, cx, ty + 8 * s - 0.5F, Theme.alpha(Theme.BORDER_LIGHT, on), 0.75F);
        }
        // Stored on every frame, even unfocused, so the next typed digit bursts from the current
        // end of the text.
        caretX = x + 7 + Ui.width(tr, shown) * s + 1;
        caretY = ty + 4 * s;
        drawSparks(c, time);
        // $-Zeichen fest am rechten Rand, immer in voller Größe
        Ui.textRight(c, tr, "$", x + w - 7, y + (h - 8 * Ui.snap(maxScale)) / 2.0F + 1, Theme.TEXT_DIM, maxScale);
    }

    private void drawSparks(GuiGraphicsExtractor c, long time) {
        for (int b = 0; b < burstAt.length; b++) {
            // Each burst lives 480 ms; its eight dots ease out to a radius of 11, are squashed
            // vertically to 0.8, fade with p, and each slot is rotated by 0.7 rad so overlapping
            // bursts do not line up.
            float p = (time - burstAt[b]) / 480.0F;
            if (burstAt[b] == 0 || p >= 1) continue;
            float r = Fx.easeOut(p) * 11;
            for (int d = 0; d < 8; d++) {
                double ang = d / 8.0 * Math.PI * 2 + b * 0.7;
                float dx = burstX[b] + (float) Math.cos(ang) * r;
                float dy = caretY + (float) Math.sin(ang) * r * 0.8F;
                Ui.dot(c, dx, dy, 2, Theme.alpha(d % 2 == 0 ? Theme.BORDER_LIGHT : 0xFFFFFF, Math.round(230 * (1 - p))));
            }
        }
    }

    private void typed() {
        typedAt = System.currentTimeMillis();
        burstAt[burstNext] = typedAt;
        burstX[burstNext] = caretX;
        // With six slots, the seventh digit typed within a burst's lifetime overwrites the oldest
        // burst early.
        burstNext = (burstNext + 1) % burstAt.length;
    }

    @Override
    public boolean click(double mx, double my) { focused = true; return true; }

    public boolean charTyped(int codepoint) {
        // Non-digits return false so other handlers may use them; a digit returns true even when
        // it is refused for the length limit or as a leading zero.
        if (!focused || codepoint < '0' || codepoint > '9') return false;
        if (digits.length() < MarketMath.MAX_DIGITS && (!digits.isEmpty() || codepoint != '0')) {
            digits += (char) codepoint;
            typed();
            onChange.run();
        }
        return true;
    }

    public boolean keyPressed(int key) {
        if (!focused) return false;
        // Key code 259 removes the last digit and reports a change only if there was one.
        if (key == 259) {
            if (!digits.isEmpty()) {
                digits = digits.substring(0, digits.length() - 1);
                onChange.run();
            }
            return true;
        }
        // Key code 261 empties the field and runs onChange even when it was already empty.
        if (key == 261) {
            digits = "";
            onChange.run();
            return true;
        }
        return false;
    }
}
