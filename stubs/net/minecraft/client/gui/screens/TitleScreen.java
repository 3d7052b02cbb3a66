// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The title screen, open at start and whenever no world is loaded. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
