// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.world.entity.player;

import java.security.PublicKey;
import java.time.Instant;

/** The player's public key with its expiry and the account service's signature. */
public record ProfilePublicKey(Data data) {
    public record Data(Instant expiresAt, PublicKey key, byte[] keySignature) {}
}
