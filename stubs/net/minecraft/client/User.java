// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in player. */
public class User {
    private final String name;
    private final UUID id;

    public User(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return id;
    }
}
