// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Measures text: 6 units per character, narrower for thin glyphs, +1 per bold character. */
public class StringSplitter {
    public float stringWidth(Component text) {
        float w = 0;
        for (Component part : text.parts()) {
            String s = part.text();
            for (int i = 0; i < s.length(); i++) w += charWidth(s.charAt(i));
            if (part.getStyle().isBold()) w += s.length();
        }
        return w;
    }

    static int charWidth(char c) {
        if ("i.,:;!|'".indexOf(c) >= 0) return 2;
        if ("l`".indexOf(c) >= 0) return 3;
        if ("tI[] ".indexOf(c) >= 0) return 4;
        if ("fk<>\"()*{}".indexOf(c) >= 0) return 5;
        return 6;
    }
}
