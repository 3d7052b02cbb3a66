// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A full-window menu; sizes and coordinates in GUI units. */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called on opening and when the window size changes. */
    public final void init(Minecraft client, int width, int height) {
        this.minecraft = client;
        this.font = client.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    /** Draws the dimmed background. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x80101010);
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Always false, as no widgets exist; the game's Screen passes clicks to its child widgets.
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        return false;
    }

    /** Esc (256) closes the screen. */
    public boolean keyPressed(KeyEvent input) {
        // Only Esc is handled; the game's Screen also handles Tab focus and the focused widget.
        if (input.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean charTyped(CharacterEvent input) {
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
