/*
 * Builds a map from card pack id to display name, and a sorted list of loot table ids. packs()
 * first asks the store for the numbered defaults 1 to 8 and then reads JSON files from the store's
 * root folder. A pack that fails to load is skipped silently. A folder pack whose id matches an
 * earlier one replaces that entry. tables() walks a rules document's loot entries.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.runtime.CardPackStore;

/** Read-only list of local card packs and the loot table ids named by a rules document. */
final class AcquisitionLocalCatalog {
    static JsonObject packs() {
        JsonObject out = new JsonObject();
        for (int index = 1; index <= 8; index++) try {
            CardPack pack = CardPackStore.defaults(index);
            out.addProperty(pack.id, pack.name);
        } catch (Exception ignored) { }
        Path folder = CardPackStore.root();
        if (Files.isDirectory(folder)) try (Stream<Path> files = Files.list(folder)) {
            // Only regular files that are not symbolic links are read, in sorted path order and at
            // most 128 of them, so the result is the same from call to call.
            for (Path file : files.filter(Files::isRegularFile).filter(candidate -> !Files.isSymbolicLink(candidate)).sorted().limit(128).toList()) try {
                String filename = file.getFileName().toString();
                // Names must be lowercase, start with a letter or digit and have at most 64
                // characters before ".json". Files over 48 KiB are skipped before parsing.
                if (!filename.matches("[a-z0-9][a-z0-9_-]{0,63}\\.json") || Files.size(file) > 49152L) continue;
                CardPack pack = CardPack.read(Files.readString(file, StandardCharsets.UTF_8));
                // A pack is kept only when its id matches its file name, so a file "a.json" that
                // declares id "b" is dropped.
                if (filename.equals(pack.id + ".json")) out.addProperty(pack.id, pack.name);
            } catch (Exception ignored) { }
        } catch (Exception ignored) { }
        return out;
    }

    static List<String> tables(JsonObject document) {
        TreeSet<String> out = new TreeSet<>();
        for (JsonElement rayElement : document.getAsJsonArray("loot")) {
            JsonObject ray = rayElement.getAsJsonObject();
            // Each loot entry is expected to hold both arrays. The TreeSet merges included and
            // excluded table ids, removes duplicates and sorts them.
            for (String key : List.of("tables", "exclude_tables")) for (JsonElement table : ray.getAsJsonArray(key)) out.add(table.getAsString());
        }
        return List.copyOf(out);
    }

    private AcquisitionLocalCatalog() { }
}
