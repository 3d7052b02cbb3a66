// Stand-in for Minecraft's client API, written for this project.
package com.mojang.blaze3d.platform;

/** An ARGB image in memory. */
public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }
}
