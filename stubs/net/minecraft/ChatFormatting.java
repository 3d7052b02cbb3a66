// Stand-in for Minecraft's client API, written for this project.
package net.minecraft;

/** Chat colors and the bold format; color is RGB, null for formats. */
public enum ChatFormatting {
    GRAY(0xAAAAAA), GREEN(0x55FF55), AQUA(0x55FFFF), YELLOW(0xFFFF55), RED(0xFF5555), GOLD(0xFFAA00),
    WHITE(0xFFFFFF), BOLD(null);

    public final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }
}
