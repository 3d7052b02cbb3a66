// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/** A text part with a style and appended siblings; changed in place like a mutable component. */
public class Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = f == ChatFormatting.BOLD ? style.withBold(true) : style.withColor(f);
        return this;
    }

    public Component withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Component setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** This part's own text, without siblings. */
    public String text() {
        return text;
    }

    public Style getStyle() {
        return style;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /** This part and all siblings, depth first, in reading order. */
    public List<Component> parts() {
        List<Component> all = new ArrayList<>();
        all.add(this);
        for (Component s : siblings) all.addAll(s.parts());
        return all;
    }

    /** The full plain text. */
    public String getString() {
        StringBuilder b = new StringBuilder();
        for (Component p : parts()) b.append(p.text);
        return b.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
