// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.world.entity.player;

import java.security.PrivateKey;

/** The player's signing key pair. */
public record ProfileKeyPair(PrivateKey privateKey, ProfilePublicKey publicKey) {}
