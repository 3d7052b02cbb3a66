// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

/** The in-game HUD; here only its chat. */
public class Hud {
    private final ChatComponent chat;

    Hud(Minecraft client) {
        chat = new ChatComponent(client);
    }

    public ChatComponent getChat() {
        return chat;
    }
}
