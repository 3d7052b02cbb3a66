// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/** Plays nothing: prints "[sound] id". */
public class SoundManager {
    private final Minecraft client;

    public SoundManager(Minecraft client) {
        this.client = client;
    }

    public void play(SimpleSoundInstance sound) {
        client.log("[sound] " + sound.event().location());
    }
}
