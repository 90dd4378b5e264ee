/*
 * Plays pack-opening sounds in two layers. play maps a named cue to a vanilla sound and a pitch
 * factor. reveal adds a card flip plus a rarity stinger, which replaces the current stinger only
 * when the new rarity rank is equal or higher, until resetRarity lowers the bar. Every sound
 * started here goes through own, which keeps at most 96 tracked instances and counts them, and
 * close stops all tracked sounds.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.model.MobCardRarity;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/** Two-layer pack foley: state sounds for the animation and limited stinger by best rarity. */
final class CardPackAudio implements AutoCloseable {
    /**
     * Unknown cues fall back to the page-turn sound, which burst, card_flip and fan also use.
     */
    private static String foley(String cue) {
        return switch (cue) {
            case "select" -> "minecraft:ui.button.click";
            case "handle" -> "minecraft:item.armor.equip_leather";
            case "burst" -> "minecraft:item.book.page_turn";
            case "unlock" -> "minecraft:block.amethyst_block.chime";
            case "card_flip" -> "minecraft:item.book.page_turn";
            case "claim" -> "minecraft:entity.experience_orb.pickup";
            case "fan" -> "minecraft:item.book.page_turn";
            default -> "minecraft:item.book.page_turn";
        };
    }

    private static float pitch(String cue) {
        return switch (cue) {
            case "select" -> 1.30F;
            case "handle" -> 1.18F;
            case "burst" -> 0.82F;
            case "unlock" -> 1.22F;
            case "card_flip" -> 1.42F;
            case "claim" -> 1.12F;
            case "fan" -> 1.08F;
            default -> 1.0F;
        };
    }

    private final List<SoundInstance> voices = new ArrayList<>();
    private SoundInstance stinger;
    private int priority = -1;
    private int played;

    void play(String cue, float volume, float pitch) {
        // Volume is cut to 72 percent, and pitch is the caller's pitch times the cue factor, so
        // select at 1.0 plays at 1.30.
        SoundInstance sound = MobBattleSounds.play(foley(cue), volume * 0.72F,
            pitch * pitch(cue), false, SoundSource.PLAYERS);
        if (sound != null) own(sound);
    }

    void reveal(MobCardRarity tier) {
        play("card_flip", 0.50F, 1.0F);
        int rank = tier.ordinal();
        // A lower rarity than the current stinger is ignored, while an equal or higher one
        // restarts it.
        if (rank < priority) return;
        if (stinger != null) MobBattleSounds.stop(stinger);
        priority = rank;
        String id = rank == 0 ? "minecraft:block.amethyst_block.hit"
            : "minecraft:block.amethyst_block.chime";
        // The rarity ordinal drives both values: rank 0 plays the hit at volume 0.24 and pitch
        // 0.92, and rank 2 plays the chime at 0.44 and 1.24.
        stinger = MobBattleSounds.play(id, 0.24F + rank * 0.10F,
            0.92F + rank * 0.16F, false, SoundSource.PLAYERS);
        if (stinger != null) own(stinger);
    }

    private void own(SoundInstance sound) {
        // Once 96 voices are held, the oldest is stopped and dropped, so the list stays bounded.
        if (voices.size() >= 96) MobBattleSounds.stop(voices.remove(0));
        voices.add(sound);
        played++;
    }

    void resetRarity() {
        // Because every ordinal is at least 0, the next reveal after this always plays a stinger.
        priority = -1;
    }

    int played() {
        return played;
    }

    @Override
    public void close() {
        // priority is left as it is here, so a reused instance keeps its rarity bar until
        // resetRarity.
        voices.forEach(MobBattleSounds::stop);
        voices.clear();
        stinger = null;
    }
}
