// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.input;

/** One typed character. */
public record CharacterEvent(int codepoint) {}
