// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.multiplayer;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.ProfileKeyPair;

/** Hands out the player's chat-signing key pair. */
public class ProfileKeyPairManager {
    private final Optional<ProfileKeyPair> pair;

    public ProfileKeyPairManager(Optional<ProfileKeyPair> pair) {
        this.pair = pair;
    }

    public CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        return CompletableFuture.completedFuture(pair);
    }
}
