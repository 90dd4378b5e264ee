/*
 * Plays one streamed music track for the mob battle screen that is currently visible and keeps
 * vanilla music silent meanwhile. suppressVanilla finds the visible battle and calls its tick,
 * which claims the static current slot, closes the previous owner, and restarts the track only
 * when the chosen track, volume, pitch, loop flag or audibility changes. close releases the track
 * and ownership; tick calls it when the battle stops being visible, leaves its playing phases or
 * the player changes, and disconnected calls it through closeAll.
 */
package net.lorvifen.minigames.client;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.MobBattlePresentationSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Client-side music for the visible mob battle screen. */
public final class MobBattleMusic implements AutoCloseable {
    private record Playback(String id, float volume, float pitch, boolean loop, boolean audible) {}
    /**
     * Never reports itself stopped, so it lasts until stopped explicitly; it plays in the music
     * category without attenuation, relative to the listener.
     */
    private static final class StreamingTrack extends SimpleSoundInstance implements TickableSoundInstance {
        StreamingTrack(Identifier id, float volume, float pitch, boolean loop) {
            super(id, SoundSource.MUSIC, volume, pitch, SoundInstance.createUnseededRandom(), loop, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        }
        /**
         * Multiplies by the local battle music volume on each read, so setVolume takes effect
         * without restarting the track.
         */
        @Override public float getVolume() {
            return super.getVolume() * MinigamesClientConfig.battleMusicVolume();
        }
        @Override public boolean canStartSilent() { return true; }
        @Override public boolean isStopped() { return false; }
        @Override public void tick() {}
        /**
         * Rebuilds the resolved sound with streaming on and preloading off when its definition
         * does not already stream.
         */
        @Override public WeighedSoundEvents getOrResolve(SoundManager soundManager) {
            WeighedSoundEvents events = super.getOrResolve(soundManager);
            // Force the resolved sound to be streamed.
            if (sound != null && sound != SoundManager.EMPTY_SOUND && !sound.shouldStream()) {
                sound = new Sound(sound.getLocation(), sound.getVolume(), sound.getPitch(),
                    sound.getWeight(), sound.getType(), true, false, sound.getAttenuationDistance());
            }
            return events;
        }
    }

    private final MobBattleScreen owner;
    private SoundInstance track;
    private boolean started;
    /**
     * Last applied playback settings; tick compares against this to decide whether to restart.
     */
    private Playback playing;
    /**
     * The player entity present when this battle took ownership; a different entity ends playback.
     */
    private Object player;

    /** The battle music instance that currently owns playback, if any. */
    private static MobBattleMusic current;
    /**
     * Held weakly so the disconnected player entity can still be collected.
     */
    private static WeakReference<Object> disconnectedPlayer =
        new WeakReference<>(null);

    MobBattleMusic(MobBattleScreen owner) { this.owner = owner; }

    /**
     * Factions without a track, including 4 and negative numbers, give an empty id.
     */
    static String factionTrack(int faction) {
        return switch (faction) {
            case 0 -> "lorvifen_minigames:music.volkar_empire";
            case 1 -> "lorvifen_minigames:music.avalin";
            case 2 -> "lorvifen_minigames:music.roden_league";
            case 3 -> "lorvifen_minigames:music.nevra";
            case 5 -> "lorvifen_minigames:music.mistwake_clans";
            case 6 -> "lorvifen_minigames:music.morga_brood";
            default -> "";
        };
    }

    static String selectedTrack(GameView game, MobBattlePresentationSettings.Sound settings) {
        // An explicit id in the settings wins; otherwise the player's own faction picks the track,
        // and with no battle the id is empty.
        return settings.id.isBlank() ? factionTrack(game.battle == null ? -1 : game.battle.faction)
            : settings.id;
    }

    private static boolean playing(GameView game) {
        // Music plays only in the mulligan, battle and round end phases of an unfinished game.
        return !game.done && Set.of("mulligan", "battle", "round_end").contains(game.phase);
    }

    /** The battle screen shown directly or behind the current exit or deck screen, or null. */
    private static MobBattleScreen visibleBattle() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof MobBattleScreen battle) return battle;
        if (screen instanceof GameExitScreen exit && exit.owner instanceof MobBattleScreen battle) {
            return battle;
        }
        // A deck screen opened from a battle keeps that battle's music.
        if (screen instanceof MobPlayerDeckScreen library && library.parent instanceof MobBattleScreen battle) {
            return battle;
        }
        return null;
    }

    /** Starts, updates or stops this battle's music; only one battle owns playback at a time. */
    void tick(GameView game, MobBattlePresentationSettings.Sound settings) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!playing(game) || minecraft.level == null || minecraft.player == null
            || minecraft.player == disconnectedPlayer.get()
            || visibleBattle() != owner) {
            close();
            return;
        }
        // Taking ownership closes any other battle's music first, so at most one instance plays,
        // and records the player.
        if (current != this) {
            if (current != null) current.close();
            current = this;
            player = minecraft.player;
        }
        // close clears current, so after a player change the next tick takes ownership again with
        // the new player.
        if (player != minecraft.player) { close(); return; }
        if (!started) {
            started = true;
            // Stop vanilla music once when this battle takes over.
            minecraft.getMusicManager().stopPlaying();
        }
        // Audible only when battle music is enabled and the settings volume, the music slider and
        // the master slider are all above zero.
        boolean audible = MinigamesClientConfig.battleMusicEnabled() && settings.volume > 0.0F
            && minecraft.options.getSoundSourceVolume(SoundSource.MUSIC) > 0.0F
            && minecraft.options.getSoundSourceVolume(SoundSource.MASTER) > 0.0F;
        Playback next = new Playback(selectedTrack(game, settings), settings.volume,
            settings.pitch, settings.loop, audible);
        // Any change in the record stops the old track; when the id fails to parse, has no sound
        // event or is not audible, playing still records it, so nothing retries until a value
        // changes, such as the music slider rising from 0 and flipping audible.
        if (!next.equals(playing)) {
            MobBattleSounds.stop(track);
            track = null;
            playing = next;
            Identifier id = Identifier.tryParse(next.id);
            if (next.audible && id != null && minecraft.getSoundManager().getSoundEvent(id) != null) {
                track = new StreamingTrack(id, next.volume, next.pitch, next.loop);
                minecraft.getSoundManager().play(track);
            }
        }
    }

    /** Ticks the visible battle's music and tells whether vanilla music should stay silent. */
    public static boolean suppressVanilla() {
        MobBattleScreen battle = visibleBattle();
        if (battle == null) { closeAll(); return false; }
        battle.music.tick(battle.view(), battle.document().mobBattle.presentation.music);
        // True only while some battle holds ownership and has started.
        return current != null && current.started;
    }

    /** Stops whatever battle music currently plays. */
    public static void closeAll() {
        if (current != null) current.close();
    }

    /** Stops battle music and keeps it off for the disconnected player. */
    public static void disconnected() {
        // tick compares the live player with this one and stays silent until a different player
        // entity exists.
        disconnectedPlayer = new WeakReference<>(Minecraft.getInstance().player);
        closeAll();
    }

    boolean isEnabled() { return MinigamesClientConfig.battleMusicEnabled(); }
    float volume() { return MinigamesClientConfig.battleMusicVolume(); }

    /** Stores the setting and applies it right away. */
    void setEnabled(boolean enabled) {
        MinigamesClientConfig.setBattleMusicEnabled(enabled);
        // Ticking at once applies the new flag through audible, stopping or starting the track
        // without waiting for the next tick.
        tick(owner.view(), owner.document().mobBattle.presentation.music);
    }

    /**
     * Only stores the value; StreamingTrack.getVolume reads it live.
     */
    void setVolume(float volume) { MinigamesClientConfig.setBattleMusicVolume(volume); }

    /** Writes the battle music preferences. */
    void savePreferences() {
        try {
            // A failed write is logged and not passed on to the caller.
            MinigamesClientConfig.saveBattleMusic();
        } catch (IOException error) {
            Minigames.LOG.warn("Cannot save local battle music preferences", error);
        }
    }

    boolean active() { return track != null; }
    boolean suppressing() { return started; }

    @Override
    public void close() {
        // Resets all state so a later tick starts fresh, and gives up ownership only if this
        // instance holds it.
        MobBattleSounds.stop(track);
        track = null;
        started = false;
        playing = null;
        player = null;
        if (current == this) current = null;
    }
}
