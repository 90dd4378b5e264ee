/*
 * Maps chat emote names to a fixed sound id, volume and pitch, and plays that cue in the players
 * sound category through MobBattleSounds.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

final class MobBattleEmoteSounds {
    record Cue(String sound, float volume, float pitch) {}

    static Cue cue(String emote) {
        return switch (emote) {
            case "greeting" -> new Cue("minecraft:entity.villager.yes", .42F , 1.18F);
            case "well_played" -> new Cue("minecraft:entity.experience_orb.pickup", .42F , 1.28F);
            case "taunt" -> new Cue("minecraft:entity.pillager.celebrate", .4F , .92F);
            case "hurry" -> new Cue("minecraft:block.note_block.hat", .36F , 1.42F);
            case "surprised" -> new Cue("minecraft:entity.allay.item_given", .42F , 1.34F);
            case "farewell" -> new Cue("minecraft:block.amethyst_block.chime", .4F , .9F);
            // Unknown emotes yield no cue, and play then returns null without starting any sound.
            default -> null;
        };
    }

    static SoundInstance play(String emote) {
        var cue = cue(emote);
        return cue == null ? null : MobBattleSounds.play(cue.sound(), cue.volume(),
                cue.pitch(), false, SoundSource.PLAYERS);
    }

    private MobBattleEmoteSounds() {}
}
