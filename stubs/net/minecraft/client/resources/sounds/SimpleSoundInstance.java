// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A sound to play once. */
public record SimpleSoundInstance(SoundEvent event, float pitch, float volume) {
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, pitch, volume);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch) {
        return new SimpleSoundInstance(event.value(), pitch, 0.25f);
    }
}
