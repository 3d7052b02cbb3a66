// Stand-in for the Fabric loader, written for this project.
package net.fabricmc.api;

/** A mod's client entrypoint ("client" in fabric.mod.json). */
public interface ClientModInitializer {
    void onInitializeClient();
}
