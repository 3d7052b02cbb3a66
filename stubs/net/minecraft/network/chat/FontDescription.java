// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a text style uses. */
public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {}
}
