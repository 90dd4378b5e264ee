package net.lorvifen.minigames.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.minigames.Minigames;
import net.minecraft.client.Minecraft;

/**
 * Client-only settings, kept in config/lorvifen_minigames-client.json of the game directory. Read
 * on first use; a missing or unreadable file gives the defaults.
 */
final class MinigamesClientConfig {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /** Keys absent from the file keep these defaults. */
    private static final class Values {
        boolean entityModels = true, uiSprites = true, whackDiglett = true, roulettePrizes = true, battleMusic = true;
        String uiAtlas = MinigamesUiAtlasVariant.DEFAULT.id();
        float battleMusicVolume = 1.0F;
    }

    private static Values values;

    static boolean entityModels() { return values().entityModels; }
    static boolean uiSprites() { return values().uiSprites; }
    static String uiAtlas() { return values().uiAtlas; }
    static boolean whackDiglett() { return values().whackDiglett; }
    static boolean roulettePrizes() { return values().roulettePrizes; }
    static boolean battleMusicEnabled() { return values().battleMusic; }
    static float battleMusicVolume() { return values().battleMusicVolume; }

    /** Applied and written together; an unknown atlas id is stored as the default atlas. */
    static void save(boolean entityModels, boolean uiSprites, String uiAtlas, boolean whackDiglett) throws IOException {
        Values v = values();
        v.entityModels = entityModels;
        v.uiSprites = uiSprites;
        v.uiAtlas = MinigamesUiAtlasVariant.from(uiAtlas).id();
        v.whackDiglett = whackDiglett;
        write();
    }

    /** Flips the roulette prize list and keeps the choice; a failed write only logs. */
    static void toggleRoulettePrizes() {
        values().roulettePrizes = !values().roulettePrizes;
        try {
            write();
        } catch (IOException error) {
            Minigames.LOG.warn("Cannot save local roulette prize preference", error);
        }
    }

    /** In memory only; saveBattleMusic writes it. */
    static void setBattleMusicEnabled(boolean enabled) { values().battleMusic = enabled; }

    /** Clamped to 0..1, in memory only. */
    static void setBattleMusicVolume(float volume) { values().battleMusicVolume = Math.max(0.0F, Math.min(1.0F, volume)); }

    static void saveBattleMusic() throws IOException { write(); }

    /** Reads the file again, as at start. */
    static void load() {
        Path file = file();
        Values read = null;
        if (Files.isRegularFile(file)) try {
            read = JSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Values.class);
        } catch (IOException | JsonParseException error) {
            Minigames.LOG.warn("Cannot read {}, using defaults", file, error);
        }
        Values v = read == null ? new Values() : read;
        v.uiAtlas = MinigamesUiAtlasVariant.from(v.uiAtlas).id();
        v.battleMusicVolume = Float.isNaN(v.battleMusicVolume) ? 1.0F : Math.max(0.0F, Math.min(1.0F, v.battleMusicVolume));
        values = v;
    }

    private static Values values() {
        if (values == null) load();
        return values;
    }

    private static void write() throws IOException {
        Path file = file();
        Files.createDirectories(file.getParent());
        Files.writeString(file, JSON.toJson(values()), StandardCharsets.UTF_8);
    }

    static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("lorvifen_minigames-client.json");
    }

    private MinigamesClientConfig() {}
}
