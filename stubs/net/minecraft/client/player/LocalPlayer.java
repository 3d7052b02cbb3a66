// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.player;

import net.minecraft.world.item.ItemStack;

/** The player in a world; only the item in the main hand. */
public class LocalPlayer {
    public ItemStack mainHand = ItemStack.EMPTY;

    public ItemStack getMainHandItem() {
        return mainHand;
    }
}
