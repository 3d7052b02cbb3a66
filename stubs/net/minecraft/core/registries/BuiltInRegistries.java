// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;

/** The game's registries; only items. */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = Item::id;

    private BuiltInRegistries() {
    }
}
