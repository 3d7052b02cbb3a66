package dev.felix.smptrade.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Basis aller Bedienelemente: Lage und Größe in GUI-Einheiten, Sichtbarkeit,
 * Hover- und Klick-Animation.
 */
public abstract class Widget {
    public int x, y, w, h;
    public boolean visible = true;
    public boolean enabled = true;
    /** Hover-Fortschritt 0..1, läuft weich hin und zurück. */
    public float hoverAnim;
    /** Zeitpunkt des letzten Klicks (ms), 0 = nie. */
    public long pressedAt;
    private long lastFrame;

    protected Widget(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public abstract void render(GuiGraphicsExtractor c, Font tr, boolean hovered, long time);

    /** Klick in GUI-Einheiten; true = verarbeitet. */
    public boolean click(double mx, double my) { return false; }

    public boolean contains(double mx, double my) {
        return visible && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Führt {@link #hoverAnim} an 1 (Hover) oder 0 heran und liefert den neuen Wert. */
    protected float animateHover(boolean hovered, long time) {
        // dt is 0 on the first frame, so a widget never starts half-hovered.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1F, (time - lastFrame) / 1000.0F);
        lastFrame = time;
        hoverAnim = Fx.approach(hoverAnim, hovered ? 1 : 0, dt, 14);
        if (Math.abs(hoverAnim - (hovered ? 1 : 0)) < 0.01F) hoverAnim = hovered ? 1 : 0;
        return hoverAnim;
    }

    /** 1 direkt nach dem Klick, fällt in 180 ms auf 0. */
    protected float pressAnim(long time) {
        return pressedAt == 0 ? 0 : 1 - Fx.clamp01((time - pressedAt) / 180.0F);
    }
}
