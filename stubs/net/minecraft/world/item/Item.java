// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/** An item type, by id. */
public record Item(Identifier id) {}
