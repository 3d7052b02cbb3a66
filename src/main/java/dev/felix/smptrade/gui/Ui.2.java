package dev.felix.smptrade.gui;

import java.util.HashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Plattformschicht: zeichnet HUD-style in rohen Bildschirmpixeln.
 * Alle Komponenten arbeiten in GUI-Einheiten; Ui.px ist der Gerätepixel pro Einheit.
 */
public final class Ui {

    private Ui() {
    }

    /** Bildschirm-Auflösung in Gerätepixeln pro GUI-Einheit. */
    public static int px = 1;

    // =====================================================================
    // Rechtecke: alles mit runden Ecken läuft über RoundTex.
    // =====================================================================

    /** Abgerundetes Rechteck, `r` in GUI-Einheiten. */
    public static void round(class_332 c, int x, int y, int w, int h, int r, int color) {
        // Radius is clamped to 0..half the shorter side; a negative r becomes 0.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int p = px;
        // Draws at 1/p scale with coordinates multiplied by p, so edges land on whole device
        // pixels.
        G.push(c); G.scale(c, 1f / p, 1f / p); roundDevice(c, x * p, y * p, w * p, h * p, r * p, color, color); G.pop(c);
    }

    /** Abgerundetes Rechteck mit vertikalem Verlauf. */
    public static void roundGradient(class_332 c, int x, int y, int w, int h, int r, int top, int bottom) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int p = px;
        G.push(c); G.scale(c, 1f / p, 1f / p); roundDevice(c, x * p, y * p, w * p, h * p, r * p, top, bottom); G.pop(c);
    }

    /** Gerätepixel-Primitive; Aufrufer nutzt bereits Gerätepixelkoordinaten. */
    static void roundDevice(class_332 c, int x, int y, int w, int h, int r, int top, int bottom) {
        RoundTex.draw(c, x, y, w, h, r, 1, top, bottom);
    }

    /** Linearer Farbverlauf a→b bei Parameter t. */
    static int mix(int a, int b, float t) {
        // t is clamped to 0..1. All four bytes, alpha included, are blended and rounded. For
        // example, mix(0xFF000000, 0xFFFFFFFF, 0.5) = 0xFF808080.
        t = Math.max(0f, Math.min(1f, t));
        int r = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return r;
    }

    /** Hairline-Strichdicke in Gerätepixeln. */
    public static int hair() {
        // Half a GUI unit, at least one device pixel: px 1 or 3 gives 1, px 4 gives 2.
        return Math.max(1, px / 2);
    }

    /** Box mit Hairline-Rahmen und einfarbig gefülltem Inneren. */
    public static void box(class_332 c, int x, int y, int w, int h, int r, int fill, int border) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        int p = px;
        // The border is drawn as a full shape first. The fill goes on top, inset by b device
        // pixels with its radius reduced by b, so the ring stays even around the corners.
        int b = hair();
        G.push(c); G.scale(c, 1f / p, 1f / p);
        roundDevice(c, x * p, y * p, w * p, h * p, r * p, border, border);
        roundDevice(c, x * p + b, y * p + b, w * p - 2 * b, h * p - 2 * b,
                Math.max(0, r * p - b), fill, fill);
        G.pop(c);
    }

    /** Rechteckrahmen mit 1 GUI-Einheit Breite, ohne Eckpixel. */
    public static void outline(class_332 c, int x, int y, int w, int h, int color) {
        // Each edge leaves out its end pixels, so the corners stay empty.
        c.method_25294(x + 1, y, x + w - 1, y + 1, color);
        c.method_25294(x + 1, y + h - 1, x + w - 1, y + h, color);
        c.method_25294(x, y + 1, x + 1, y + h - 1, color);
        c.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Dezenter Rand-Glow aus konzentrischen Outlines. */
    public static void glow(class_332 c, int x, int y, int w, int h, int rgb, int strength, int layers) {
        for (int k = 1; k <= layers; k++) {
            // Alpha fades outward. With layers = 3 and strength = 120, layers 1 to 3 get 90, 60
            // and 30.
            int a = Math.max(0, strength * (layers - k + 1) / (layers + 1));
            outline(c, x - k, y - k, w + 2 * k, h + 2 * k, Theme.alpha(rgb, a));
        }
    }

    // =====================================================================
    // Text
    // =====================================================================

    private static final class_2583 STYLE = G.font("clean");

    /**
     * Glyphendichten der Schriftvarianten "clean_&lt;Dichte·10&gt;"; gewählt wird die
     * kleinste Dichte, die das Geräte-px/Einheit-Verhältnis abdeckt.
     */
    static final float[] DENSITIES = {1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 5f, 6f, 8f};
    private static final class_2583[] STYLES = new class_2583[DENSITIES.length];

    static {
        for (int i = 0; i < DENSITIES.length; i++) {
            // For example, 1.5 gives "clean_15" and 8 gives "clean_80".
            String name = "clean_" + Math.round(DENSITIES[i] * 10);
            STYLES[i] = G.font(name);
        }
    }

    /** Dichteindex für ein gewünschtes Geräte-px/Einheit-Verhältnis (immer ≥ benötigt). */
    static int densityIndex(float devicePerUnit) {
        for (int i = 0; i < DENSITIES.length; i++) {
            // The 0.01 tolerance keeps float noise such as 1.5000001 from jumping to the next
            // density. For example, px 2 × scale 0.75 = 1.5 gives index 1.
            if (DENSITIES[i] >= devicePerUnit - 0.01f) return i;
        }
        return DENSITIES.length - 1; // auf Maximum klemmen
    }

    // Caches für gestylte Texte und Breiten, damit nicht jeder Frame neue Textobjekte
    // erzeugt; beim Erreichen von CACHE_MAX Einträgen werden sie geleert.
    private static final HashMap<String, class_2561> TEXT_CACHE = new HashMap<>();
    // Zeichen-Cache führt die Dichte-Stufe im Schlüssel.
    private static final HashMap<String, class_2561> DRAW_CACHE = new HashMap<>();
    private static final HashMap<String, Float> WIDTH_CACHE = new HashMap<>();
    private static final int CACHE_MAX = 2048;

    public static class_2561 styled(String s) {
        class_2561 t = TEXT_CACHE.get(s);
        if (t == null) {
            // At the limit the whole cache is dropped, not single entries.
            if (TEXT_CACHE.size() >= CACHE_MAX) TEXT_CACHE.clear();
            t = class_2561.method_43470(s).method_10862(STYLE);
            TEXT_CACHE.put(s, t);
        }
        return t;
    }

    /** Zeichenfertiger Text, scharf bei der gegebenen Skalierung. */
    static class_2561 styled(String s, float scale) {
        int idx = densityIndex(px * scale);
        // The density index is part of the key because the same string is styled with a different
        // font per density.
        String key = idx + "|" + s;
        class_2561 t = DRAW_CACHE.get(key);
        if (t == null) {
            if (DRAW_CACHE.size() >= CACHE_MAX) DRAW_CACHE.clear();
            t = class_2561.method_43470(s).method_10862(STYLES[idx]);
            DRAW_CACHE.put(key, t);
        }
        return t;
    }

    public static int width(class_327 tr, String s) {
        return (int) Math.ceil(widthF(tr, s));
    }

    /** Ungerundete Breite in GUI-Einheiten. */
    public static float widthF(class_327 tr, String s) {
        Float w = WIDTH_CACHE.get(s);
        if (w == null) {
            if (WIDTH_CACHE.size() >= CACHE_MAX) WIDTH_CACHE.clear();
            // Measured with the base style, independent of density, so a width cache keyed by the
            // string alone is consistent.
            w = tr.method_27527().method_27488(styled(s));
            WIDTH_CACHE.put(s, w);
        }
        return w;
    }

    /** Alle Caches leeren. */
    public static void clearCaches() {
        RoundTex.clear();
        TEXT_CACHE.clear();
        DRAW_CACHE.clear();
        WIDTH_CACHE.clear();
    }

    /** Skalierung auf das Geräteraster (halbe Schritte) schnappen. */
    public static float snap(float scale) {
        // Rounds to half device-pixel steps, with a minimum of 1/px. At px 1, 0.6 becomes 1.0; at
        // px 2 it becomes 0.5; at px 3 it becomes 4/6 ≈ 0.667.
        return Math.max(2, Math.round(scale * px * 2)) / (2f * px);
    }

    /** Eine Koordinate exakt auf ein Geräteraster (Ganzzahl-Felder) legen. */
    private static float grid(float v) {
        // For example, px 2 maps 10.3 to 10.5.
        return (float) Math.round(v * px) / px;
    }

    /** Beschriftung in normaler Schriftsatzhöhe (~8 GUI-Einheiten); scale justiert. */
    public static void text(class_332 c, class_327 tr, String s, float x, float y, int color, float scale, boolean shadow) {
        scale = snap(scale);
        G.push(c);
        // Translating before scaling puts the glyph origin on a device pixel.
        G.translate(c, grid(x), grid(y));
        G.scale(c, scale, scale);
        // styled(s, scale) wählt die Schriftdichte passend zur Skalierung.
        G.drawString(c, tr, styled(s, scale), 0, 0, color, shadow);
        G.pop(c);
    }

    public static void text(class_332 c, class_327 tr, String s, float x, float y, int color) {
        text(c, tr, s, x, y, color, 1f, false);
    }

    /** Rechtsbündige Beschriftung. */
    public static void textRight(class_332 c, class_327 tr, String s, float right, float y, int color, float scale) {
        // Snapped first so the width is multiplied by the scale actually drawn. snap() gives the
        // same value when applied again in text().
        scale = snap(scale);
        text(c, tr, s, right - width(tr, s) * scale, y, color, scale, false);
    }

    /** Mittige Beschriftung. */
    public static void textCenter(class_332 c, class_327 tr, String s, float cx, float y, int color, float scale, boolean shadow) {
        scale = snap(scale);
        text(c, tr, s, cx - width(tr, s) * scale / 2f, y, color, scale, shadow);
    }

    /**
     * Beschriftung bis zur Mindestskalierung passend schrumpfen, erst dann mit
     * Ellipse kürzen. Zentriert vertikal zur Zeile von maxScale. Gibt die gemalte
     * Breite [GUI] zurück (mit {@code bold} inklusive Versatz).
     */
    public static float textFit(class_332 c, class_327 tr, String s, float x, float y, int color, float maxScale, float maxWidth) {
        return textFit(c, tr, s, x, y, color, maxScale, maxWidth, false);
    }

    /**
     * Wie {@link #textFit}, mit optionaler Fettung: dasselbe um einen Gerätepixel versetzte
     * Darüberzeichnen wie {@link #textBold}. Gibt die gemalte Breite inklusive Versatz zurück.
     */
    public static float textFit(class_332 c, class_327 tr, String s, float x, float y, int color, float maxScale, float maxWidth, boolean bold) {
        float max = snap(maxScale);
        float scale = max;
        // Lower bound of 0.4 in half device-pixel steps, at least 2. At px 2 this is 2 steps, i.e.
        // 0.5.
        int minSteps = Math.max(2, (int) Math.ceil(0.4f * px * 2));
        // Tries scales from the largest downward. At px 2 and maxScale 1 these are 1.0, 0.75 and
        // 0.5.
        for (int steps = Math.round(max * px * 2); steps >= minSteps; steps--) {
            scale = steps / (2f * px);
            if (width(tr, s) * scale <= maxWidth) break;
        }
        // Shortened only if the smallest scale is still too wide; maxWidth / scale converts the
        // limit to unscaled units.
        if (width(tr, s) * scale > maxWidth) s = fit(tr, s, (int) (maxWidth / scale));
        // vertikal zur Zeile von maxScale zentrieren (skaliert um die Zelloberseite)
        float dy = (8 * max - 8 * scale) / 2f;
        text(c, tr, s, x, y + dy, color, scale, false);
        if (bold) text(c, tr, s, x + 1f / px, y + dy, color, scale, false);
        return width(tr, s) * scale + (bold ? 1f / px : 0f);
    }

    /** Fette Beschriftung: gleiche Füllung einen Gerätepixel nach rechts versetzt. */
    public static void textBold(class_332 c, class_327 tr, String s, float x, float y, int color, float scale) {
        text(c, tr, s, x, y, color, scale, false);
        // One device pixel is 1/px GUI units.
        text(c, tr, s, x + 1f / px, y, color, scale, false);
    }

    /** Fette, mittige Beschriftung. */
    public static void textCenterBold(class_332 c, class_327 tr, String s, float cx, float y, int color, float scale) {
        scale = snap(scale);
        // The 1/px offset is counted in the width so bold text stays centred.
        textBold(c, tr, s, cx - (width(tr, s) * scale + 1f / px) / 2f, y, color, scale);
    }

    /** Text auf maxWidth kürzen, bei Bedarf mit "…". */
    public static String fit(class_327 tr, String s, int maxWidth) {
        if (width(tr, s) <= maxWidth) return s;
        // At least one character is kept, so one character plus "…" is returned even if it is
        // still wider than maxWidth.
        while (s.length() > 1 && width(tr, s + "…") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    // =====================================================================
    // Icons
    // =====================================================================

    /**
     * Icon {@code textures/gui/icon/<name>.png} (16×16) zentriert in einem
     * quadratischen Feld. Ganzzahlige Skalierung auf dem Geräteraster hält
     * die Pixelkanten scharf.
     */
    public static void icon(class_332 c, String name, float x, float y, float size) {
        // Whole device pixels per texel keep the edges sharp. For example, size 20 at px 1 gives 1
        // per texel, an icon of 16 units, centred 2 units in.
        int perPixel = Math.max(1, Math.round(size * px / 16f));
        float snapped = perPixel * 16f / px;
        float ix = grid(x + (size - snapped) / 2f);
        float iy = grid(y + (size - snapped) / 2f);
        class_2960 id = class_2960.method_60655(
                "smptrade", "textures/gui/icon/" + name + ".png");
        G.push(c);
        G.translate(c, ix, iy);
        G.scale(c, snapped / 16f, snapped / 16f);
        G.blit(c, id, 0, 0, 0f, 0f, 16, 16, 16, 16, 16, 16, 0xFFFFFFFF);
        G.pop(c);
    }

    // =====================================================================
    // Formen
    // =====================================================================

    /** Haken aus zwei Linien. */
    public static void check(class_332 c, float x, float y, float size, int color) {
        float t = Math.max(1.25f, size / 7f);
        line(c, x + size * 0.12f, y + size * 0.52f, x + size * 0.4f, y + size * 0.80f, color, t);
        line(c, x + size * 0.4f, y + size * 0.80f, x + size * 0.9f, y + size * 0.22f, color, t);
    }

    public static void line(class_332 c, float x1, float y1, float x2, float y2, int color) {
        line(c, x1, y1, x2, y2, color, 1.5f);
    }

    public static void line(class_332 c, float x1, float y1, float x2, float y2, int color, float thickness) {
        int p = px;
        // Length is measured in device pixels so the bar can be drawn at 1/p scale.
        float dx = (x2 - x1) * p, dy = (y2 - y1) * p;
        int len = Math.round((float) Math.sqrt(dx * dx + dy * dy));
        int th = Math.max(1, Math.round(thickness * p));
        G.push(c);
        G.translate(c, x1, y1);
        G.scale(c, 1f / p, 1f / p);
        G.rotate(c, (float) Math.atan2(dy, dx));
        // The bar is centred across the line: th = 3 spans -1 to 2.
        c.method_25294(0, -th / 2, len, th - th / 2, color);
        G.pop(c);
        // runde Endkappen
        dotDevice(c, x1, y1, th, color);
        dotDevice(c, x2, y2, th, color);
    }

    /** Gefüllter Punkt (Mittelpunkt) in GUI-Einheiten. */
    public static void dot(class_332 c, float cx, float cy, int size, int color) {
        dotDevice(c, cx, cy, size * px, color);
    }

    static void dotDevice(class_332 c, float cx, float cy, int sizeDevice, int color) {
        int p = px;
        // Centre in GUI units, top-left rounded to a device pixel.
        int x = Math.round(cx * p - sizeDevice / 2f);
        int y = Math.round(cy * p - sizeDevice / 2f);
        G.push(c); G.scale(c, 1f / p, 1f / p);
        // A radius of half the size makes the square a circle.
        roundDevice(c, x, y, sizeDevice, sizeDevice, sizeDevice / 2, color, color);
        G.pop(c);
    }

    /** Hairline-Trenner. */
    public static void hline(class_332 c, int x1, int x2, int y, int color) {
        int p = px;
        // Thickness is hair() device pixels, not GUI units.
        G.push(c); G.scale(c, 1f / p, 1f / p); c.method_25294(x1 * p, y * p, x2 * p, y * p + hair(), color); G.pop(c);
    }

    public static void vline(class_332 c, int x, int y1, int y2, int color) {
        int p = px;
        G.push(c); G.scale(c, 1f / p, 1f / p); c.method_25294(x * p, y1 * p, x * p + hair(), y2 * p, color); G.pop(c);
    }
}
