// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.input;

/** A mouse button event in GUI units; button 0 is the left button. */
public record MouseButtonEvent(double x, double y, int button) {}
