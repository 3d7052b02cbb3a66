// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A notification in the top right corner. */
public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long time);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long time);

    int width();

    int height();
}
