// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.network.chat;

/** What clicking a chat part does. */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}
}
