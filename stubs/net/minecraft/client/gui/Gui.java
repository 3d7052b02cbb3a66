// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/** The open screen, the overlay, the toasts and the HUD. */
public class Gui {
    private final Minecraft client;
    public final Hud hud;
    private final ToastManager toasts;
    private Screen screen;

    public Gui(Minecraft client) {
        this.client = client;
        this.hud = new Hud(client);
        this.toasts = new ToastManager(client);
    }

    /** Closes the old screen and opens the new one; with no player, null means the title screen. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        if (next == null && client.player == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(client, client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
    }

    public Screen screen() {
        return screen;
    }

    /** No loading overlay is ever shown. */
    public Overlay overlay() {
        return null;
    }

    public ToastManager toastManager() {
        return toasts;
    }
}
