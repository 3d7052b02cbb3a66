// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.input;

/** A key press; key is an scancode (40 Return, 41 Esc, 42 Backspace, ...). */
public record KeyEvent(int key) {}
