// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Draws nothing: records each text (with its box in window coordinates: through the pose, times
 * the GUI scale), each blit of a texture file, and counts fills.
 */
public class GuiGraphicsExtractor {
    /** A drawn text; x, y, w, h are its box in window coordinates. */
    public record Text(String text, float x, float y, float w, float h, int color) {}

    /** A blitted texture file (e.g. an icon) with its box in window coordinates. */
    public record Blit(Identifier texture, float x, float y, float w, float h) {}

    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<Text> texts = new ArrayList<>();
    private final List<Blit> blits = new ArrayList<>();
    private final float guiScale;
    private int fills;

    public GuiGraphicsExtractor(double guiScale) {
        this.guiScale = (float) guiScale;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        fills++;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int uw, int vh, int texW, int texH, int tint) {
        fills++;
        if (texture.path().startsWith("textures/")) {
            Vector2f a = window(x, y), b = window(x + w, y + h);
            blits.add(new Blit(texture, a.x, a.y, b.x - a.x, b.y - a.y));
        }
    }

    /** Text with alpha 0 is not drawn, as in the game. */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0) return;
        Vector2f a = window(x, y), b = window(x + font.getSplitter().stringWidth(text), y + 8);
        texts.add(new Text(text.getString(), a.x, a.y, b.x - a.x, b.y - a.y, color));
    }

    private Vector2f window(float x, float y) {
        return pose.transformPosition(new Vector2f(x, y)).mul(guiScale);
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Blit> blits() {
        return blits;
    }

    /** Fills and blits drawn, all together. */
    public int shapes() {
        return fills;
    }
}
