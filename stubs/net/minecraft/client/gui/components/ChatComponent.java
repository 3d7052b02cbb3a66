// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/** The chat HUD: each added line prints as "[chat] text" plus " {run: cmd}" / " {suggest: cmd}" per click. */
public class ChatComponent {
    private final Minecraft client;

    public ChatComponent(Minecraft client) {
        this.client = client;
    }

    public void addClientSystemMessage(Component text) {
        StringBuilder line = new StringBuilder("[chat] ").append(text.getString());
        for (Component part : text.parts()) {
            ClickEvent click = part.getStyle().clickEvent();
            if (click instanceof ClickEvent.RunCommand r) line.append(" {run: ").append(r.command()).append('}');
            if (click instanceof ClickEvent.SuggestCommand s) line.append(" {suggest: ").append(s.command()).append('}');
        }
        client.log(line.toString());
    }
}
