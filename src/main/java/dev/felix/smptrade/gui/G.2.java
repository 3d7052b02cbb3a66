package dev.felix.smptrade.gui;

import java.io.File;
import java.net.URI;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11719;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4071;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Thin facade over the handful of Minecraft APIs the GUI uses (matrix
 * transforms, blits, text, textures, screens and chat).
 */
public final class G {

    /**
     * Static helpers only; never instantiated.
     */
    private G() {}

    // ---------- matrix helpers ----------

    public static void push(class_332 c) {
        // Every push must be matched by a pop in the same draw, or later transforms accumulate.
        c.method_51448().pushMatrix();
    }

    public static void pop(class_332 c) {
        c.method_51448().popMatrix();
    }
    public static void translate(class_332 c, float x, float y) { c.method_51448().translate(x, y); }
    public static void scale(class_332 c, float x, float y) { c.method_51448().scale(x, y); }
    public static void rotate(class_332 c, float radians) { c.method_51448().rotate(radians); }

    // ---------- sprites / blit ----------

    /** Draws a texture region scaled to {@code w x h}, tinted by the ARGB {@code color}. */
    public static void blit(class_332 c, class_2960 id, int x, int y, float u, float v,
                            int w, int h, int uw, int vh, int texW, int texH, int color) {
        // Draws the uw×vh region at (u, v) of a texW×texH texture into w×h on screen.
        c.method_25293(class_10799.field_56883, id, x, y, u, v, w, h, uw, vh, texW, texH, color);
    }

    /** Writes a pixel into a native image. */
    static void setPixel(class_1011 img, int x, int y, int argb) {
        img.method_61941(x, y, argb);
    }

    /** Draws text with optional shadow. */
    public static void drawString(class_332 c, class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        c.method_51439(font, text, x, y, color, shadow);
    }

    /** Registers a native image as a dynamic texture under {@code id}. */
    static void registerTexture(class_2960 id, class_1011 img) {
        // the id string serves as the texture's label
        final String name = id.toString();
        class_310.method_1551().method_1531()
            .method_4616(id, new class_1043(() -> name, img));
    }

    // ---------- game-loop plumbing ----------

    public static void setScreen(class_310 mc, class_437 screen) {
        mc.method_1507(screen);
    }

    /** A chat screen prefilled with {@code text}. */
    public static class_408 chatScreen(String text) {
        class_408 chat = new class_408(text, false);
        return chat;
    }

    public static void schedule(class_310 mc, Runnable task) { mc.method_63588(task); }

    /** Opens a file or folder in the OS shell. */
    public static void openFile(File file) {
        class_156.method_668().method_672(file);
    }

    /** Opens a URI in the default browser. */
    public static void openUri(URI uri) {
        class_156.method_668().method_673(uri);
    }

    /** Shows a chat line locally. */
    public static void addChatMessage(class_310 mc, class_2561 text) {
        mc.field_1705.method_1743().method_1812(text);
    }

    public static class_4071 overlay(class_310 mc) {
        return mc.method_18506();
    }

    public static class_437 screen(class_310 mc) {
        return mc.field_1755;
    }

    /**
     * Does nothing; the focused flag is ignored.
     */
    static void textInput(boolean focused) {
        // no-op
    }

    // ---------- chat styling ----------

    private static final Object TEXT_OWNER = new Object();

    /** Base style using one of the mod's fonts. */
    static class_2583 font(String name) {
        // Font ids live in the "smptrade" namespace; the style is the empty base style with only
        // the font set.
        class_2960 id = class_2960.method_60655("smptrade", name);
        return class_2583.field_24360
                .method_27704(new class_11719.class_11721(id));
    }
}
