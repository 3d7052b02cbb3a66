// Stand-in for the Fabric API, written for this project.
package net.fabricmc.fabric.api.client.command.v2;

/** Who runs a client command: the local player. */
public interface FabricClientCommandSource {
}
