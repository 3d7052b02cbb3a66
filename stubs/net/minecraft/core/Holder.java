// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    T value();
}
