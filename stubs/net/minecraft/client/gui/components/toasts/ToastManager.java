// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shown toasts. Adding one prints "[toast] " and the texts it draws, joined by " | ". */
public class ToastManager {
    private final Minecraft client;
    private final List<Toast> toasts = new ArrayList<>();

    public ToastManager(Minecraft client) {
        this.client = client;
    }

    public void addToast(Toast toast) {
        toasts.add(toast);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(client.getWindow().getGuiScale());
        toast.extractRenderState(g, client.font, System.currentTimeMillis());
        Set<String> texts = new LinkedHashSet<>();
        for (GuiGraphicsExtractor.Text t : g.texts()) texts.add(t.text());
        client.log("[toast] " + String.join(" | ", texts));
    }

    public double getNotificationDisplayTimeMultiplier() {
        return 1.0;
    }

    /** One tick: updates every toast, drops hidden ones and draws the rest top right. */
    public void tick(GuiGraphicsExtractor g, int screenWidth) {
        long now = System.currentTimeMillis();
        toasts.removeIf(t -> {
            t.update(this, now);
            return t.getWantedVisibility() == Toast.Visibility.HIDE;
        });
        int y = 0;
        for (Toast t : toasts) {
            g.pose().pushMatrix();
            g.pose().translate(screenWidth - t.width(), y);
            t.extractRenderState(g, client.font, now);
            g.pose().popMatrix();
            y += t.height();
        }
    }

    public List<Toast> toasts() {
        return toasts;
    }
}
