/*
 * Reads the bundled expanded.json resource and turns its "cards" array into an immutable list of
 * cards using Gson. A missing resource or a read failure becomes an IllegalStateException, so
 * callers handle no checked exception.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class MobCardExpansion {
    static List<MobCards.Card> load() {
        try (InputStream stream = MobCardExpansion.class
                .getResourceAsStream("/lorvifen_minigames/cards/expanded.json")) {
            if (stream == null) throw new IllegalStateException("Missing card expansion");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // List.of rejects null elements, so a null entry in the JSON array makes loading fail
            // with NullPointerException.
            return List.of(new Gson()
                    .fromJson(root.get("cards"), MobCards.Card[].class));
        } catch (IOException ex) {
            throw new IllegalStateException("Card expansion could not load", ex);
        }
    }

    private MobCardExpansion() {}
}
