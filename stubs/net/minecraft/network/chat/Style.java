// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Text style: RGB color, bold, click/hover event and font; null means unset. */
public record Style(Integer color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public Style withColor(ChatFormatting format) {
        return new Style(format.color, bold, clickEvent, hoverEvent, font);
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, e, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, bold, clickEvent, e, font);
    }

    public Style withFont(FontDescription f) {
        return new Style(color, bold, clickEvent, hoverEvent, f);
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }
}
