/*
 * Clickable widget drawn in one of several styles, each with its own background, glow and text
 * colour, all driven by a hover blend and a press blend. After the background, render draws a
 * circular ripple from the last click point and then the optional icon and label, centred or, for
 * SIDE, left-aligned. The click time set in click() feeds both the press animation and the ripple,
 * and clickX/clickY hold its origin. The icon, tip and scale setters return the button so they can
 * be chained after construction.
 */
package dev.felix.smptrade.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Button mit mehreren visuellen Varianten, Hover-Animation, Klick-Welle und
 * einem wandernden Glanz auf PRIMARY-Buttons.
 */
public class Button extends Widget {
    public enum Style { PRIMARY, OUTLINE, QUICK, SELECTED, GRAY, CLOSE, PILL, SIDE, NAV }

    public String label;
    public Style style;
    public String icon;
    public float textScale = 1.0F;
    public boolean bold = true;
    public Runnable action;
    public int pillColor = Theme.ACCENT;
    public boolean active;
    public String tooltip;

    private float clickX, clickY;

    public Button(int x, int y, int w, int h, String label, Style style, Runnable action) {
        super(x, y, w, h); this.label = label; this.style = style; this.action = action;
    }

    public Button icon(String icon) { this.icon = icon; return this; }
    public Button tip(String text)  { this.tooltip = text; return this; }
    public Button scale(float s)    { this.textScale = s; return this; }

    @Override
    public void render(GuiGraphicsExtractor c, Font tr, boolean hovered, long time) {
        if (!visible) return;
        // Disabled buttons and pills never count as hovered, so they get no hover animation.
        boolean truHover = hovered && enabled && style != Style.PILL;
        float hv = animateHover(truHover, time);
        float press = pressAnim(time);
        int textColor = Theme.TEXT;
        boolean soft = false;
        switch (style) {
            case PRIMARY -> {
                if (enabled) {
                    // Hover lightens both gradient ends by 28, and a press pulls the top 70 %
                    // toward the bottom colour so the button looks pushed in.
                    int top = Ui.mix(Ui.mix(Theme.BTN_TOP, Theme.lighter(Theme.BTN_TOP, 28), hv), Theme.BTN_BOTTOM, press * 0.7F);
                    int bottom = Ui.mix(Ui.mix(Theme.BTN_BOTTOM, Theme.lighter(Theme.BTN_BOTTOM, 28), hv), 0xFF3B1478, press * 0.7F);
                    // Base glow strength of 80 swings by up to 14 on a sine of about 3.3 s per
                    // cycle, plus up to 90 more on hover.
                    Fx.shadow(c, x, y, w, h, 3, 7, Theme.GLOW, 80 + Math.round(14 * (float) Math.sin(time / 520.0)) + Math.round(90 * hv), 0);
                    Ui.round(c, x, y, w, h, 3, Ui.mix(Theme.BORDER_LIGHT, 0xFFFFFFFF, hv * 0.35F));
                    Ui.roundGradient(c, x + 1, y + 1, w - 2, h - 2, 2, top, bottom);
                    Ui.hline(c, x + 3, x + w - 3, y + 1, Theme.alpha(0xFFFFFF, 64));
                    // The shine runs during the first second of every 3.4 s cycle, shifted by 37
                    // ms per pixel of x so buttons in a row do not shine together; e.g. x = 100
                    // shifts the phase by 3700 ms, which is 300 ms into the cycle.
                    float p = ((time + x * 37L) % 3400L) / 1000.0F;
                    if (p < 1) Fx.shine(c, x, y, w, h, Fx.easeInOut(p), 55);
                    soft = true;
                } else {
                    Ui.round(c, x, y, w, h, 3, Theme.INPUT_BORDER);
                    Ui.roundGradient(c, x + 1, y + 1, w - 2, h - 2, 2, 0xFF3B3550, 0xFF2A2638);
                    textColor = Theme.TEXT_MUTED;
                }
            }
            case OUTLINE -> {
                if (hv > 0.01F) Fx.shadow(c, x, y, w, h, 3, 6, Theme.GLOW, Math.round(90 * hv), 0);
                Ui.box(c, x, y, w, h, 3, Ui.mix(0xFF231B3B, 0xFF33275A, hv), Ui.mix(0xFF6D4FC2, Theme.BORDER_LIGHT, hv));
                textColor = Ui.mix(0xFFE9E3FF, 0xFFFFFFFF, hv);
            }
            case QUICK -> drawQuick(c, hv, press, 255);
            case SELECTED -> {
                Fx.shadow(c, x, y, w, h, 3, 6, Theme.GLOW,
                        95 + Math.round(25 * (float) Math.sin(time / 450.0)), 0);
                Ui.round(c, x, y, w, h, 3, Theme.BORDER_LIGHT);
                Ui.roundGradient(c, x + 1, y + 1, w - 2, h - 2, 2,
                        Ui.mix(0xFF6D28D9, Theme.BTN_TOP, hv), Theme.ACCENT_DARK);
                soft = true;
            }
            case GRAY -> {
                Ui.box(c, x, y, w, h, 3, Ui.mix(Theme.GRAY_BTN, 0xFF3A3648, hv), Ui.mix(0xFF3F3B52, 0xFF5A5570, hv));
                if (!enabled) textColor = Theme.TEXT_MUTED;
            }
            case CLOSE -> {
                if (hv > 0.01F) Fx.shadow(c, x, y, w, h, 2, 5, Theme.GLOW, Math.round(110 * hv), 0);
                Ui.box(c, x, y, w, h, 2, Ui.mix(0xFF1C1830, 0xFF3B2A60, hv), Ui.mix(Theme.ACCENT, Theme.BORDER_LIGHT, hv));
                float s = Math.min(12, Math.min(w, h) - 4);
                Ui.icon(c, "close", x + (w - s) / 2.0F, y + (h - s) / 2.0F, s);
                // Returns early, so CLOSE buttons show only the centred icon (at most 12 wide)
                // with no ripple and no label.
                return;
            }
            case PILL -> {
                // Corner radius is capped at half the height, and the fill is the pill colour at
                // alpha 64.
                Ui.box(c, x, y, w, h, Math.min(5, h / 2), Theme.alpha(pillColor, 64), pillColor);
                textColor = Theme.lighter(pillColor, 40);
            }
            case SIDE -> {
                // Inactive SIDE buttons only get a background while hovered; an active one draws
                // none here and is marked by its brighter text alone.
                if (!active && hv > 0.01F) Ui.round(c, x, y, w, h, 4, Theme.alpha(0x2A2245, Math.round(220 * hv)));
                textColor = active ? Theme.TEXT : Ui.mix(Theme.TEXT_DIM, Theme.TEXT, hv);
                soft = active;
            }
            case NAV -> {
                // Active NAV buttons drop the box entirely, inactive ones use the QUICK box at
                // alpha 216.
                if (!active) drawQuick(c, hv, press, 216);
                textColor = active ? Theme.TEXT : Ui.mix(Theme.TEXT_DIM, Theme.TEXT, hv);
                soft = active;
            }
        }
        // With no click yet, prog is set to 9 so the ripple is skipped; otherwise it lasts 520 ms.
        float prog = pressedAt == 0 ? 9 : (time - pressedAt) / 520.0F;
        if (prog < 1) {
            c.enableScissor(x, y, x + w, y + h);
            // The ripple grows to 1.1 times the larger side, at most 120, and the scissor keeps it
            // inside the button.
            float r = Math.min(Math.max(w, h) * 1.1F, 120) * Fx.easeOut(prog);
            Fx.circle(c, clickX, clickY, Math.max(1, r), Theme.alpha(0xFFFFFF, Math.round(80 * (1 - prog))));
            c.disableScissor();
        }
        // Inhalt
        float ts = Ui.snap(textScale);
        float tw = Ui.width(tr, label) * ts;
        boolean side = style == Style.SIDE;
        // Icon size, e.g. for h = 20 at scale 1: min(15, max(7, 14)) = 14; SIDE uses min(h - 8,
        // 11).
        float iconSize = icon != null ? (side ? Math.min(h - 8, 11) : Math.min(h - 5, Math.max(7.0F, 14.0F * textScale))) : 0;
        float gap = (icon != null && !label.isEmpty()) ? (side ? 7 : 3) : 0;
        // If icon, gap and label together exceed the width minus 6, the icon is dropped and only
        // the label is centred.
        if (icon != null && iconSize + gap + tw > w - 6) {
            iconSize = 0; gap = 0;
        }
        float total = iconSize + gap + tw;
        float sx = side ? x + 7 : x + (w - total) / 2.0F;
        if (icon != null && iconSize > 0) Ui.icon(c, icon, sx, y + (h - iconSize) / 2.0F, iconSize);
        float tx = sx + iconSize + gap;
        float ty = y + (h - 8 * ts) / 2.0F + 0.5F;
        // The bold path takes no soft flag, so soft only matters when bold is off.
        if (bold) Ui.textBold(c, tr, label, tx, ty, textColor, textScale);
        else Ui.text(c, tr, label, tx, ty, textColor, textScale, soft);
    }

    /** Halbtransparenter Kasten für QUICK- und NAV-Buttons. */
    private void drawQuick(GuiGraphicsExtractor c, float hv, float press, int alpha) {
        if (hv > 0.01F) Fx.shadow(c, x, y, w, h, 3, 5, Theme.GLOW, Math.round(70 * hv), 0);
        int fill = Ui.mix(0xFF1B1926, 0xFF262236, hv);
        int fillPressed = Ui.mix(fill, 0xFF120F1A, press);
        Ui.box(c, x, y, w, h, 3,
                Theme.alpha(fillPressed, alpha),
                Ui.mix(0xFF3A3650, Theme.BORDER, hv));
    }

    @Override
    public boolean click(double mx, double my) {
        // Disabled buttons, pills and buttons without an action refuse the click and return false.
        if (!enabled || style == Style.PILL || action == null) return false;
        // The press time is stored before the action runs, so the ripple starts even if the action
        // changes the screen.
        pressedAt = System.currentTimeMillis();
        clickX = (float) mx; clickY = (float) my;
        action.run();
        return true;
    }
}
