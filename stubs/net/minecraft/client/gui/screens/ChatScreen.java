// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** The chat input line: typing edits it, Backspace deletes, Enter sends it (as an input line) and closes. */
public class ChatScreen extends Screen {
    private String text;

    public ChatScreen(String initial, boolean draft) {
        super(Component.literal("Chat"));
        this.text = initial;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        graphics.text(font, Component.literal(text), 4, height - 12, 0xFFFFFFFF, true);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (input.key() == 259 && !text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
            return true;
        }
        if (input.key() == 257 || input.key() == 335) {
            String line = text.trim();
            minecraft.gui.setScreen(null);
            // Plain text turns into a say command line; the game sends it as a chat message.
            if (!line.isEmpty()) minecraft.input(line.startsWith("/") ? line : "say " + line);
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean charTyped(CharacterEvent input) {
        text += Character.toString(input.codepoint());
        return true;
    }
}
