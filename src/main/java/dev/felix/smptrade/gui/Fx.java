package dev.felix.smptrade.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Effekte der Menüs: weiche Schatten, Glanz, Wellen, Funken und Kurven für Animationen.
 * Coordinates are GUI units, colours ARGB unless a parameter says rgb.
 */
public final class Fx {
    /** Lichtpunkte und Maus-Licht (Einstellung "Effekte"). */
    public static boolean enabled = true;

    private Fx() {}

    public static float clamp01(float t) {
        return Math.max(0, Math.min(1, t));
    }

    public static float easeOut(float t) {
        t = clamp01(t);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    public static float easeInOut(float t) {
        t = clamp01(t);
        return t < 0.5F ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    /** Ease-out mit kurzem Überschwingen über 1. */
    public static float easeOutBack(float t) {
        t = clamp01(t) - 1;
        return 1 + 2.7F * t * t * t + 1.7F * t * t;
    }

    /** Bewegt {@code current} bildratenunabhängig auf {@code target} zu. */
    public static float approach(float current, float target, float dt, float speed) {
        return current + (target - current) * (1 - (float) Math.exp(-speed * dt));
    }

    /** Fester Pseudo-Zufall 0..1 je Zahl (gleiche Zahl, gleicher Wert in jedem Frame). */
    public static float hash(int n) {
        int h = n * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** Weicher Schatten/Schein um ein Rechteck über RoundTex' weiche Ecken. */
    public static void shadow(GuiGraphicsExtractor c, int x, int y, int w, int h, int r, int spread,
                              int rgb, int alpha, float dy) {
        if (alpha <= 0 || spread <= 0) return;
        int color = Theme.alpha(rgb & 0xFFFFFF, Math.min(255, alpha));
        int p = Ui.px;
        McApi.push(c);
        McApi.translate(c, 0, dy);
        McApi.scale(c, 1f / p, 1f / p);
        RoundTex.draw(c, (x - spread) * p, (y - spread) * p, (w + 2 * spread) * p, (h + 2 * spread) * p,
                (r + spread) * p, spread * p, color, color);
        McApi.pop(c);
    }

    /** Aufsteigende Lichtpunkte in einem Bereich; aus, wenn Effekte aus sind. */
    public static void particles(GuiGraphicsExtractor c, int x, int y, int w, int h, int count,
                                 int color, int alpha, long now, int seed) {
        if (!enabled || w <= 0 || h <= 0) return;
        for (int i = 0; i < count; i++) {
            int k = seed * 131 + i * 7;
            float speed = 4 + hash(k) * 10;
            float life = ((now / 1000f) * speed + hash(k + 1) * h) % h;
            float px = x + hash(k + 2) * w + (float) Math.sin(now / 1400.0 + i) * 3;
            float py = y + h - life;
            int a = Math.round(alpha * (float) Math.sin(Math.PI * life / h));
            if (a > 4) Ui.dot(c, px, py, hash(k + 3) < 0.3F ? 2 : 1, Theme.alpha(color, a));
        }
    }

    /** Maus-Licht: weicher Lichtkegel um den Zeiger; aus, wenn Effekte aus sind. */
    public static void spotlight(GuiGraphicsExtractor c, float x, float y, int radius, int rgb, int alpha) {
        if (!enabled) return;
        for (int k = 4; k >= 1; k--) {
            circle(c, x, y, radius * k / 4f, Theme.alpha(rgb & 0xFFFFFF, alpha / 4));
        }
    }

    /** Funkelnder Stern, Phase 0..1: wächst und vergeht. */
    public static void sparkle(GuiGraphicsExtractor c, float x, float y, float size, int color, float phase) {
        float s = size * (float) Math.sin(Math.PI * clamp01(phase));
        if (s < 0.3F) return;
        Ui.line(c, x - s, y, x + s, y, color, 0.6F);
        Ui.line(c, x, y - s, x, y + s, color, 0.6F);
    }

    /** Schräger Glanzstreifen, der mit {@code progress} 0..1 über das Rechteck läuft. */
    public static void shine(GuiGraphicsExtractor c, int x, int y, int w, int h, float progress, int alpha) {
        if (alpha <= 0) return;
        int band = Math.max(4, w / 6);
        int bx = x - band - h + Math.round(progress * (w + band + h));
        c.enableScissor(x, y, x + w, y + h);
        for (int row = 0; row < h; row++) {
            // Each row moves one unit right per row up, which slants the band.
            int sx = bx + (h - row);
            c.fill(sx, y + row, sx + band, y + row + 1, Theme.alpha(0xFFFFFF, alpha));
        }
        c.disableScissor();
    }

    /** Ring, der mit der Phase 0..1 wächst und verblasst. */
    public static void ripple(GuiGraphicsExtractor c, float cx, float cy, float radius, int rgb,
                              float phase, int alpha) {
        float r = radius * (0.5F + phase);
        int a = Math.round(alpha * (1 - clamp01(phase)));
        if (a <= 2) return;
        int color = Theme.alpha(rgb & 0xFFFFFF, a);
        int steps = 24;
        for (int i = 0; i < steps; i++) {
            double a1 = 2 * Math.PI * i / steps, a2 = 2 * Math.PI * (i + 1) / steps;
            Ui.line(c, cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r,
                    cx + (float) Math.cos(a2) * r, cy + (float) Math.sin(a2) * r, color, 0.75F);
        }
    }

    /** Gefüllter Kreis. */
    public static void circle(GuiGraphicsExtractor c, float cx, float cy, float r, int color) {
        Ui.dotDevice(c, cx, cy, Math.max(1, Math.round(2 * r * Ui.px)), color);
    }

    /** Punkt mit pulsierendem Ring ("Herzschlag"). */
    public static void pulseDot(GuiGraphicsExtractor c, float x, float y, int size, int color, long now) {
        ripple(c, x, y, size, color, (now % 1600) / 1600f, 140);
        Ui.dot(c, x, y, size, color);
    }

    /** Heller Punkt, der einmal je Periode eine waagrechte Linie entlangläuft. */
    public static void glint(GuiGraphicsExtractor c, int x1, int x2, int y, int color, long now, long period) {
        float p = (now % period) / (float) period;
        if (p > 0.5F) return;
        float cx = x1 + easeInOut(p * 2) * (x2 - x1);
        for (int k = 0; k < 6; k++) {
            int half = 4 + k * 5;
            Ui.hline(c, Math.max(x1, Math.round(cx) - half), Math.min(x2, Math.round(cx) + half), y,
                    Theme.alpha(color, 60 - k * 9));
        }
    }

    /** Lichtstreifen, der einmal je Periode um den Rahmen läuft. */
    public static void borderRunner(GuiGraphicsExtractor c, int x, int y, int w, int h, long now,
                                    long period, int color) {
        int perimeter = 2 * (w + h);
        int len = Math.min(40, perimeter / 8);
        int start = Math.round((now % period) / (float) period * perimeter);
        for (int i = 0; i < len; i += 2) {
            int d = (start + i) % perimeter;
            int a = Math.round(200 * (i / (float) len));
            int px, py;
            if (d < w) { px = x + d; py = y; }
            else if (d < w + h) { px = x + w - 1; py = y + d - w; }
            else if (d < 2 * w + h) { px = x + w - 1 - (d - w - h); py = y + h - 1; }
            else { px = x; py = y + h - 1 - (d - 2 * w - h); }
            c.fill(px, py, px + 2, py + 2, Theme.alpha(color, a));
        }
    }

    /**
     * Text mit einer Lichtwelle: der ganze Text in {@code base}, die Buchstaben unter der Welle
     * zusätzlich in Richtung {@code highlight} aufgehellt.
     */
    public static void waveText(GuiGraphicsExtractor c, Font font, String text, float x, float y,
                                float scale, int base, int highlight, long now, long period) {
        Ui.text(c, font, text, x, y, base, scale, false);
        float s = Ui.snap(scale);
        // The wave crosses the text in the first 40 % of each period and rests after that.
        float head = (now % period) / (period * 0.4F) * (text.length() + 6) - 3;
        for (int i = 0; i < text.length(); i++) {
            float k = 1 - Math.abs(i - head) / 3F;
            if (k <= 0 || text.charAt(i) == ' ') continue;
            float cx = x + Ui.widthF(font, text.substring(0, i)) * s;
            Ui.text(c, font, text.substring(i, i + 1), cx, y, Ui.mix(base, highlight, k), scale, false);
        }
    }
}
