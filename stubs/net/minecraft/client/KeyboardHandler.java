// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client;

/** The system clipboard: setting it prints "[clipboard] text". */
public class KeyboardHandler {
    private final Minecraft client;
    private String clipboard = "";

    KeyboardHandler(Minecraft client) {
        this.client = client;
    }

    public void setClipboard(String text) {
        clipboard = text;
        client.log("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
