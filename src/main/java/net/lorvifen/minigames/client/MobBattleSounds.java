/*
 * Plays and stops client sounds by their string id, with no distance attenuation. play returns
 * null when the id does not parse or has no registered sound event, and stop ignores null, so a
 * caller can always hand play's result to stop.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

final class MobBattleSounds {
    static SoundInstance play(String sound, float volume, float pitch, boolean loop, SoundSource source) {
        var id = Identifier.tryParse(sound);
        var mc = Minecraft.getInstance();
        if (id == null || mc.getSoundManager().getSoundEvent(id) == null) return null;
        var instance = new SimpleSoundInstance(id, source, volume, pitch, SoundInstance.createUnseededRandom(),
                loop, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(instance);
        return instance;
    }

    static void stop(SoundInstance sound) {
        if (sound != null) Minecraft.getInstance().getSoundManager().stop(sound);
    }

    private MobBattleSounds() {
    }
}
