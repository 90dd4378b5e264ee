package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.engine.MobBattleTutorial;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Completed MWENT lessons per player as a bit mask (bit i = lesson i), kept with the world in
 * data/lorvifen_minigames/mwent_tutorial.json. A lesson opens once every earlier lesson is done.
 */
public final class MwentTutorialProgress {
    private static Path file(ServerPlayer player) {
        return player.level().getServer().getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames/mwent_tutorial.json");
    }

    /** A missing or unreadable file counts as no lesson done. */
    public static int read(ServerPlayer player) {
        try {
            Path file = file(player);
            if (!Files.exists(file)) return 0;
            JsonObject all = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            String id = player.getUUID().toString();
            return all.has(id) ? all.get(id).getAsInt() & (1 << MobBattleTutorial.LESSONS) - 1 : 0;
        } catch (Exception ex) {
            Minigames.LOG.warn("Could not read MWENT tutorial progress", ex);
            return 0;
        }
    }

    public static void complete(ServerPlayer player, int lesson) {
        if (lesson < 0 || lesson >= MobBattleTutorial.LESSONS) return;
        int before = read(player);
        if ((before & 1 << lesson) != 0) return;
        try {
            Path file = file(player);
            JsonObject all = Files.exists(file) ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            all.addProperty(player.getUUID().toString(), before | 1 << lesson);
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), ".mwent-tutorial-", ".tmp");
            try {
                Files.writeString(temp, GameDocument.JSON.toJson(all), StandardCharsets.UTF_8);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        } catch (Exception ex) {
            Minigames.LOG.warn("Could not save MWENT tutorial progress", ex);
        }
    }

    /** A lesson may be started when it exists and every lesson before it is completed. */
    public static boolean available(int completed, int lesson) {
        if (lesson < 0 || lesson >= MobBattleTutorial.LESSONS) return false;
        int earlier = (1 << lesson) - 1;
        return (completed & earlier) == earlier;
    }

    /** The first lesson not yet completed, or 0 when all are. */
    public static int next(int completed) {
        for (int lesson = 0; lesson < MobBattleTutorial.LESSONS; lesson++) if ((completed & 1 << lesson) == 0) return lesson;
        return 0;
    }

    private MwentTutorialProgress() {}
}
