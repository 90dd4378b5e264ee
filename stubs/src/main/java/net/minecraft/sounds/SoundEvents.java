// Stand-in for Minecraft (net.minecraft): the vanilla sounds the mod names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * These sounds are built directly and never registered, unlike Minecraft, which registers each
 * entry in the sound registry.
 */
public final class SoundEvents {
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup"), FIREWORK_ROCKET_TWINKLE = of("entity.firework_rocket.twinkle");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(of("block.note_block.chime"));
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");
    private static SoundEvent of(String id) { return new SoundEvent(Identifier.withDefaultNamespace(id)); }
    private SoundEvents() {}
}
