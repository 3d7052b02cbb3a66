/*
 * Collects the Minecraft client calls that the mod's GUI code uses: pose transforms, textured
 * blits, text drawing, dynamic texture registration, screen, chat and overlay access, opening
 * files and links, text-input focus and custom font styles. Each method forwards straight to the
 * game API. The only state is TEXT_OWNER, which is shared by all focus reports. The private
 * constructor keeps the class from being instantiated.
 */
package dev.felix.smptrade.gui;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Bündelt die vom Mod genutzten Minecraft-API-Aufrufe an einer Stelle.
 */
public final class McApi {

    private McApi() {
    }

    /**
     * Each push must be matched by a pop on the same graphics object, or later draws inherit this
     * frame's transforms.
     */
    public static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    public static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    public static void scale(GuiGraphicsExtractor g, float sx, float sy) {
        g.pose().scale(sx, sy);
    }

    public static void rotate(GuiGraphicsExtractor g, float radians) {
        g.pose().rotate(radians);
    }

    public static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y,
                            float u, float v, int w, int h, int uw, int vh, int texW, int texH, int tint) {
        // Draws through the GUI_TEXTURED pipeline; tint is an ARGB colour applied to the texture.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, uw, vh, texW, texH, tint);
    }

    static void setPixel(NativeImage img, int x, int y, int argb) {
        img.setPixel(x, y, argb);
    }

    public static void drawString(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, boolean shadow) {
        g.text(font, text, x, y, color, shadow);
    }

    /** Meldet ein Bild als dynamische Textur am {@code TextureManager} an. */
    static void registerTexture(Identifier id, NativeImage image) {
        // The id text is captured once, so the label supplier given to DynamicTexture always
        // returns it.
        String label = id.toString();
        net.minecraft.client.Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(() -> label, image));
    }

    public static void setScreen(net.minecraft.client.Minecraft client, Screen screen) {
        client.gui.setScreen(screen);
    }

    public static net.minecraft.client.gui.screens.ChatScreen chatScreen(String initial) {
        return new net.minecraft.client.gui.screens.ChatScreen(initial, false);
    }

    /** Führt die Aufgabe auf dem Hauptthread aus. */
    public static void schedule(net.minecraft.client.Minecraft client, Runnable task) {
        client.schedule(task);
    }

    public static void openFile(java.io.File file) {
        // Asks the platform to open the file's path with its default handler.
        com.mojang.blaze3d.Blaze3D.openPath(file.toPath());
    }

    public static void openUri(java.net.URI uri) {
        com.mojang.blaze3d.Blaze3D.openUri(uri);
    }

    public static void addChatMessage(net.minecraft.client.Minecraft client, Component text) {
        client.gui.hud.getChat().addClientSystemMessage(text);
    }

    public static net.minecraft.client.gui.screens.Overlay overlay(net.minecraft.client.Minecraft client) {
        return client.gui.overlay();
    }

    public static Screen screen(net.minecraft.client.Minecraft client) {
        return client.gui.screen();
    }

    /** Besitzer-Token für den Texteingabe-Fokus. */
    private static final Object TEXT_OWNER = new Object();

    /** Meldet den Texteingabe-Fokus an den Eingabemanager. */
    static void textInput(boolean focused) {
        // All focus changes use the same owner token, so a focus-lost call matches an earlier
        // focus-gained call from this mod.
        net.minecraft.client.Minecraft.getInstance()
                .textInputManager().onTextInputFocusChange(TEXT_OWNER, focused);
    }

    /** Textstil mit einer eigenen Schrift aus dem {@code smptrade}-Namespace. */
    static net.minecraft.network.chat.Style font(String path) {
        // The given path is resolved inside the "smptrade" namespace, and the returned style
        // changes only the font of EMPTY.
        Identifier fontId = Identifier.fromNamespaceAndPath("smptrade", path);
        return net.minecraft.network.chat.Style.EMPTY
                .withFont(new net.minecraft.network.chat.FontDescription.Resource(fontId));
    }
}
