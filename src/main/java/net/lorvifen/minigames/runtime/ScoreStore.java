/*
 * Keeps per-profile best scores in one JSON file in the world's data folder, keyed by profile id
 * and then by player UUID. top reads and ranks the entries. record rewrites the whole file, but
 * only when the new score beats the stored one. Both methods log failures instead of throwing.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Separate persistent leaderboards for every installed profile. */
public final class ScoreStore {

	public record Entry(String name, int score) {
	}

	public static List<Entry> top(MinecraftServer s, String profileId) {
		Path file = s.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames_scores.json");
		try {
			// A missing file or an unknown profile gives an empty board rather than an error.
			if (!Files.exists(file))
				return List.of();
			var all = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			if (!all.has(profileId))
				return List.of();
			var map = all.getAsJsonObject(profileId);
			// Entries are ranked by score descending, then by name ascending, and the list is cut
			// at ten. For example, ("b",50), ("a",50), ("c",40) comes out as a, b, c.
			return map.entrySet().stream()
					.map(e -> e.getValue().getAsJsonObject())
					.map(o -> new Entry(o.get("name").getAsString(), o.get("score").getAsInt()))
					.sorted(Comparator.comparingInt(Entry::score).reversed()
							.thenComparing(Entry::name))
					.limit(10)
					.toList();
		} catch (Exception ex) {
			// Malformed JSON or entries without name or score end up here and yield an empty list.
			Minigames.LOG.warn("Could not read minigame scores", ex);
			return List.of();
		}
	}

	public static void record(MinecraftServer s, ServerPlayer p, String profileId, int score) {
		Path file = s.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames_scores.json");
		try {
			var all = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject()
					: new JsonObject();
			var map = all.has(profileId) ? all.getAsJsonObject(profileId) : new JsonObject();
			// Keying by UUID keeps one entry per player; the stored name is refreshed only when
			// the score improves.
			var id = p.getUUID().toString();
			var old = map.has(id) ? map.getAsJsonObject(id) : new JsonObject();
			// A first score is always stored, and an equal or lower score leaves the file
			// untouched.
			if (!old.has("score") || score > old.get("score").getAsInt()) {
				old.addProperty("name", p.getGameProfile().name());
				old.addProperty("score", score);
				map.add(id, old);
				all.add(profileId, map);
				var text = GameDocument.JSON.toJson(all);
				// Write to a temporary file first so a crash does not leave a partial scoreboard.
				Files.createDirectories(file.getParent());
				Path temp = Files.createTempFile(file.getParent(),
						".minigames-scores-", ".tmp");
				try {
					Files.writeString(temp, text, StandardCharsets.UTF_8);
					Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
				} finally {
					// After a successful move the temp file is gone, so this only cleans up when
					// the write or move failed.
					Files.deleteIfExists(temp);
				}
			}
		} catch (Exception ex) {
			// The caller is not told of the failure, and the new score is lost.
			Minigames.LOG.warn("Could not persist minigame scores", ex);
		}
	}
}
