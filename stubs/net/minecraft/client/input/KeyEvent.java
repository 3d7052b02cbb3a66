// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.input;

/** A key press; key is a GLFW key code (257 Enter, 256 Esc, 259 Backspace, ...). */
public record KeyEvent(int key) {}
