// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A number of one item with a display name. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, Component.literal("Air"));

    private final Item item;
    private final int count;
    private final Component name;

    public ItemStack(Item item, int count, Component name) {
        this.item = item;
        this.count = count;
        this.name = name;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public Component getHoverName() {
        return name;
    }
}
