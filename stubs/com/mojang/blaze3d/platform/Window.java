// Stand-in for Minecraft's client API, written for this project.
package com.mojang.blaze3d.platform;

/** The game window in pixels; the GUI is drawn in units of guiScale pixels. */
public class Window {
    private final int width, height, guiScale;

    /** guiScale 0 = auto: the largest scale that leaves at least 320×240 GUI units. */
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        int auto = 1;
        while (width / (auto + 1) >= 320 && height / (auto + 1) >= 240) auto++;
        this.guiScale = guiScale > 0 ? guiScale : auto;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
