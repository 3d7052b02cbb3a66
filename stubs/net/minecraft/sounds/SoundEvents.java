// Stand-in for Minecraft's client API, written for this project.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** The sounds the mod plays. */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder(of("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }

    private static Holder<SoundEvent> holder(SoundEvent event) {
        // A bare lambda with no registry behind it, unlike Minecraft's registered holder.
        return () -> event;
    }
}
