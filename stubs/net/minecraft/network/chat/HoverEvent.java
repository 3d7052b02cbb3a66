// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.network.chat;

/** What hovering a chat part shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
