/*
 * Draws a market notification as a card in the vanilla toast stack. `show` queues a new toast on
 * the client thread with a fixed 6000 ms duration. `update` records the first tick time and stores
 * the latest time and the display-time multiplier. It hides the toast once the elapsed time
 * exceeds duration × multiplier. `draw` derives the toast's age from those stored times to drive
 * the entrance sweep and the shrinking lifetime bar, swapping the `Ui.px` grid for the duration of
 * the draw.
 */
package dev.felix.smptrade.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

public class MarketToast implements Toast {
    private static final int WIDTH = 170, HEIGHT = 34;

    /**
     * Global switch for market toasts in the vanilla stack.
     */
    public static boolean enabled = true;

    private final String icon;
    private final String title;
    private final String line;
    private final int accent;
    private final long durationMs;

    /**
     * `start` stays -1 until the first `update` call, and `now` holds that call's time. `draw`
     * measures age from these rather than from its own argument.
     */
    private long start = -1, now;
    private double multiplier = 1;
    private Toast.Visibility visibility = Toast.Visibility.SHOW;

    public MarketToast(String icon, String title, String line, int accent, long durationMs) {
        this.icon = icon;
        this.title = title;
        this.line = line;
        this.accent = accent;
        this.durationMs = durationMs;
    }

    /**
     * “Push” a toast onto the queue of the vanilla toast manager. Thread-safe.
     */
    public static void show(String icon, String title, String line, int accent) {
        if (!enabled) return;
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> client.gui.toastManager()
                .addToast(new MarketToast(icon, title, line, accent, 6000)));
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long time) {
        if (start < 0) start = time;
        now = time;
        multiplier = manager.getNotificationDisplayTimeMultiplier();
        // The multiplier stretches the lifetime, e.g. 6000 ms with a multiplier of 1.5 hides the
        // toast after more than 9000 ms.
        if (time - start > durationMs * multiplier)
            visibility = Toast.Visibility.HIDE;
    }

    public void extractRenderState(GuiGraphicsExtractor c, Font tr, long time) {
        draw(c, tr, time);
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    private void draw(GuiGraphicsExtractor c, Font tr, long time) {
        // Toasts render in the vanilla pass: use the window's GUI scale as grid
        // and restore the previous one afterwards.
        int oldPx = Ui.px;
        double scale = Minecraft.getInstance().getWindow().getGuiScale();
        // The grid follows the rounded window GUI scale, e.g. 2.5 gives 3. The `finally` block
        // restores the screen's value even if drawing throws.
        Ui.px = Math.max(1, (int) Math.round(scale));
        try {
        // Before the first `update` the age is 0. If `now` is still 0, the render time is used
        // instead, and negative ages clamp to 0.
        long age = start < 0 ? 0 : Math.max(0, (now > 0 ? now : time) - start);
        long wall = System.currentTimeMillis();
        // Living gradient frame: the accent glow pulses, the fill has depth
        Fx.shadow(c, 0, 0, WIDTH, HEIGHT, 4, 5, accent & 0xFFFFFF, 110 + Math.round(30 * (float) Math.sin(wall / 450.0)), 0);
        Ui.round(c, 0, 0, WIDTH, HEIGHT, 4, Theme.BORDER_LIGHT);
        Ui.round(c, 1, 1, WIDTH - 2, HEIGHT - 2, 3, Theme.BORDER);
        Ui.roundGradient(c, 2, 2, WIDTH - 4, HEIGHT - 4, 3, Theme.PANEL_TOP, Theme.PANEL_BOTTOM);
        // Entrance sweep, then a pulsing ripple behind the icon
        float shine = age / 900f;
        // The sweep plays only during the first 900 ms of age.
        if (shine < 1f) Fx.shine(c, 0, 0, WIDTH, HEIGHT, Fx.easeInOut(shine), 50);
        Fx.ripple(c, 16, 17, 14, accent & 0xFFFFFF, (wall % 1600L) / 1600f, 90);
        Ui.icon(c, icon, 7, 8, 18);
        Ui.text(c, tr, Ui.fit(tr, title, 130), 31, 7, Theme.lighter(accent, 30), 1f, true);
        Ui.text(c, tr, Ui.fit(tr, line, 130), 31, 19, Theme.TEXT, 1f, false);
        // remaining lifetime
        float left = 1f - Fx.clamp01(age / (float) (durationMs * multiplier));
        // The bar spans 162 units at full life, e.g. half the lifetime left gives a width of 81.
        // It is skipped once the width rounds to 0.
        int barW = Math.round(162 * left);
        if (barW > 0) Ui.round(c, 4, HEIGHT - 4, barW, 2, 1, Theme.alpha(accent, 192));
        } finally { Ui.px = oldPx; }
    }
}
