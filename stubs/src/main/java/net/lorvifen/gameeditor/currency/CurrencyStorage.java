// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the currency definitions.
package net.lorvifen.gameeditor.currency;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

/**
 * Definitions live in currencies.json under the editor root, one member per currency:
 * {"gold": {"name": "Gold", "enabled": true}}. The file is read on every lookup, so edits apply at once.
 */
public final class CurrencyStorage {
    public static Path file() { return LorvifenEditorPaths.editorRoot().resolve("currencies.json"); }

    /** The definition, or null when the id is not defined. */
    public static CurrencyDefinition get(String id) {
        try {
            if (id == null || !Files.isRegularFile(file())) return null;
            JsonObject all = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            if (!all.has(id)) return null;
            JsonObject c = all.getAsJsonObject(id);
            return new CurrencyDefinition(id, c.has("name") ? c.get("name").getAsString() : id, !c.has("enabled") || c.get("enabled").getAsBoolean());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private CurrencyStorage() {}
}
