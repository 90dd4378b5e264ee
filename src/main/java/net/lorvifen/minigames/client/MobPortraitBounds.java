/*
 * Loads per-mob portrait framing values from a bundled JSON resource once, at class
 * initialization, and looks them up by entity id and appearance string. Lookups fall back from the
 * exact appearance to the entity alone, then to all-zero bounds.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class MobPortraitBounds {
    record Bounds(float width, float height, float x, float y) {}
    private static final Bounds DEFAULT = new Bounds(0, 0, 0, 0);
    private static final Map<String, Bounds> VALUES = load();
    static Bounds of(String entity, String properties) {
        // Setting this system property makes every lookup return the zero bounds.
        if (Boolean.getBoolean("lorvifen.minigames.portraitCalibrate")) return DEFAULT;
        // Keys are "entity|properties": a miss on "sheep|color=1" falls back to "sheep|", then to
        // DEFAULT.
        return VALUES.getOrDefault(entity + "|" + (properties == null ? "" : properties), VALUES.getOrDefault(entity + "|", DEFAULT));
    }
    private static Map<String, Bounds> load() {
        // A missing resource gives an empty map; a malformed one throws IllegalStateException,
        // which fails the class's initialization.
        try (InputStream in = MobPortraitBounds.class.getResourceAsStream("/lorvifen_minigames/cards/portrait_bounds.json")) {
            if (in == null) return Map.of();
            var out = new HashMap<String, Bounds>();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            json.entrySet().forEach(entry -> {
                JsonArray v = entry.getValue().getAsJsonArray();
                // Each value is an array read in order as width, height, x, y; fewer than four
                // elements throws.
                out.put(entry.getKey(), new Bounds(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat(), v.get(3).getAsFloat()));
            });
            return Map.copyOf(out);
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Native card portrait bounds", ex);
        }
    }
    private MobPortraitBounds() {}
}
