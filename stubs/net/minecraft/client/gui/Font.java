// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;

/** The text renderer; here only its width measure. */
public class Font {
    private final StringSplitter splitter = new StringSplitter();

    public StringSplitter getSplitter() {
        return splitter;
    }
}
