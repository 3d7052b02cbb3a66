// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/** A key binding; key codes are GLFW key codes (257 = Enter). */
public class KeyMapping {
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** True once per press since the last call. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** A key press with no screen open: counts a click on every binding of that key. */
    public static boolean press(int key) {
        boolean any = false;
        for (KeyMapping k : ALL) {
            if (k.key == key) {
                k.clicks++;
                any = true;
            }
        }
        return any;
    }
}
