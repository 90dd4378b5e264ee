/*
 * Turns a player deck into a JSON envelope tagged with SCHEMA and parses such envelopes back,
 * clearing the deck id both ways. Every import failure is reported as IllegalArgumentException
 * with "deck_import_invalid".
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class MobDeckTransfer {
    public static final String SCHEMA = "lorvifen_minigames.mwent_deck.v1";
    /**
     * Limit on input length in chars, 65536.
     */
    public static final int LIMIT = 64 * 1024;

    public static String write(MobPlayerDeck source) {
        if (source == null) throw new IllegalArgumentException("deck_invalid");
        // Works on a JSON round-trip copy so clearing id leaves the caller's deck as it was.
        var deck = copy(source);
        deck.id = "";
        var root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.add("deck", GameDocument.JSON.toJsonTree(deck));
        return GameDocument.JSON.toJson(root);
    }

    public static MobPlayerDeck read(String json) {
        // Checked before parsing, so oversized input is never parsed.
        if (json == null || json.isBlank() || json.length() > LIMIT)
            throw new IllegalArgumentException("deck_import_invalid");
        try {
            var root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("schema") || !root.get("schema").getAsString().equals(SCHEMA)
                    || !root.has("deck") || !root.get("deck").isJsonObject())
                throw new IllegalArgumentException("deck_import_invalid");
            var deck = GameDocument.JSON.fromJson(root.get("deck"), MobPlayerDeck.class);
            if (deck == null) throw new IllegalArgumentException("deck_import_invalid");
            deck.id = "";
            return deck;
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("deck_import_invalid", ex);
        }
    }

    private static MobPlayerDeck copy(MobPlayerDeck source) {
        return GameDocument.JSON.fromJson(GameDocument.JSON.toJson(source), MobPlayerDeck.class);
    }

    private MobDeckTransfer() {}
}
