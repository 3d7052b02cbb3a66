// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry: gives the id of a registered value. */
public interface Registry<T> {
    Identifier getKey(T value);
}
