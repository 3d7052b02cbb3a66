// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.multiplayer;

/** A server entry; ip is the address as typed. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
