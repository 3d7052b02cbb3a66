/*
 * Draws a welcome panel with four numbered, fixed step cards and a button that runs the given
 * callback and then opens the buyer tab. Closing the panel also runs the callback, and Enter does
 * the same as the button. Each step card slides in from the right after its own delay, measured
 * from openedAt. It then keeps a looping ripple and a small vertical bob, both driven only by the
 * frame time passed into drawContent.
 */
package dev.felix.smptrade.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Welcome screen with a staggered, bouncy step reveal. */
public class WelcomeScreen extends MarketScreen {

    private record Step(String icon, String title, String l1, String l2) {}

    /**
     * Array order sets both the badge number (index + 1) and the reveal order; each row shows an
     * icon key, a title and two text lines.
     */
    private static final Step[] STEPS = {
            new Step("cart", "Kaufen", "Menge wählen, Festpreis sehen, Anfrage senden.", "Bezahlt wird erst, wenn ein Verkäufer annimmt."),
            new Step("person", "Verkaufen", "Stell dich auf Online und gib dein Geld an,", "dann nimmst du Anfragen mit einem Klick an."),
            new Step("check", "Anonym", "Andere sehen nur deine Money-Market-ID. Deinen Namen", "sieht nur dein Handelspartner – für /pay."),
            new Step("lock", "Sicher", "Die Mod erkennt /pay automatisch. Kommt nichts an,", "gibt es dein Geld automatisch zurück.")};

    private final Runnable onDone;

    public WelcomeScreen(Runnable onDone) {
        super("Willkommen bei Money Market", 340, 300);
        this.onDone = onDone;
    }

    @Override
    protected void build() {
        addClose();
        // A 200-wide button at x 70 leaves 70 on each side of the 340-wide panel, so it sits
        // centred.
        Button go = new Button(70, 256, 200, 26, "LOS GEHT'S", Button.Style.PRIMARY, this::finish).icon("send");
        go.scale(1.3f);
        widgets.add(go);
    }

    private void finish() {
        onDone.run();
        open(Tab.BUYER);
    }

    @Override
    public void onClose() {
        // Runs the callback before the normal close, so dismissing the welcome without the button
        // still reports it as done.
        onDone.run();
        super.onClose();
    }

    @Override
    protected boolean onEnter() {
        finish();
        return true;
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor c, double mx, double my, long now) {
        frame(c, "cart", "WILLKOMMEN", 2f, "Dein anonymer Money Market für SMP-Server");

        for (int i = 0; i < STEPS.length; i++) {
            Step s = STEPS[i];
            // Rows are 49 apart but 43 high, leaving a 6 gap; the fourth row spans 199 to 242,
            // just above the button at 256.
            int y = 52 + i * 49;
            // Row i starts 150 + 140·i ms after opening, e.g. row 2 at 430 ms, and eases over 450
            // ms; until then the progress stays at or below 0 and the row is skipped.
            long delay = 150 + i * 140L;
            float in = Fx.easeOutBack((now - openedAt - delay) / 450f);
            if (in <= 0f) continue;

            McApi.push(c);
            // At progress 0 the row is shifted 40 to the right; at progress 1 the shift is 0.
            McApi.translate(c, (1f - in) * 40f, 0f);
            // The hover test uses untranslated mouse coordinates, so during the slide it matches
            // the row's final position.
            boolean hover = mx >= 14 && mx < 326 && my >= y && my < y + 43;
            if (hover) Fx.shadow(c, 14, y, 312, 43, 4, 7, Theme.GLOW, 110, 0);
            Ui.box(c, 14, y, 312, 43, 4, Theme.CARD, hover ? Theme.BORDER_LIGHT : Theme.CARD_BORDER);

            // Ripple behind the numbered badge.
            Fx.ripple(c, 30, y + 21.5f, 18, Theme.ACCENT, ((now + i * 400L) % 2400L) / 2400f, 70);
            // The 20-wide border dot under an 18-wide fill leaves a 1-wide ring around the badge.
            Ui.dot(c, 30, y + 21.5f, 20, Theme.BORDER);
            Ui.dot(c, 30, y + 21.5f, 18, 0xFF2A1F45);
            Ui.textCenter(c, font, Integer.toString(i + 1), 30, y + 17, Theme.TEXT, 1.25f, true);

            // This is a ±1 sine bob with a period of about 4.1 s (2π·650 ms); the 300 ms offset
            // per row keeps the icons out of step.
            float bob = (float) Math.sin((now + i * 300L) / 650.0) * 1f;
            Ui.icon(c, s.icon(), 48, y + 11 + bob, 20);
            Ui.text(c, font, s.title(), 76, y + 7, Theme.TITLE, 1.25f, true);
            Ui.text(c, font, s.l1(), 76, y + 20, Theme.TEXT, 0.9f, false);
            Ui.text(c, font, s.l2(), 76, y + 30, Theme.TEXT_DIM, 0.9f, false);
            // Matches the push above so each row's slide offset does not carry into the next row;
            // skipped rows return before pushing.
            McApi.pop(c);
        }
    }

    @Override
    protected int messageY() {
        return H - 12;
    }
}
