// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui.screens;

/** Something drawn over every screen, such as the loading overlay. */
public abstract class Overlay {
}
