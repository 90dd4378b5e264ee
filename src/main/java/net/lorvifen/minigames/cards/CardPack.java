/*
 * Describes a card pack: its id, display name, skin number, opening mode and the card quantities
 * that weight the draws. read parses JSON and keeps the defaults when opening, automatic or
 * choices is absent. It runs the cards through CardCounts.read and ends with validate, so every
 * pack it returns has passed validation. copy round-trips through JSON and read, so copying an
 * invalid pack throws.
 */
package net.lorvifen.minigames.cards;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Card pack definition, read from and written as JSON. */
public final class CardPack {
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String id = "pack_1", name = "@item.lorvifen_minigames.pack_1", opening = "choice";
    public int skin = 1, automatic = 4, choices = 3;
    public Map<String, Integer> cards = new TreeMap<>();

    private CardPack() {}

    public static CardPack empty(String id) {
        CardPack p = new CardPack();
        p.id = id;
        p.name = "@ui.lorvifen_minigames.pack_new_name";
        return p;
    }

    public static CardPack fixed(String id) {
        CardPack p = empty(id);
        p.opening = "fixed";
        return p;
    }

    public void validate() {
        requireId(id);
        if (name == null || name.isBlank() || name.length() > 160 || name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("pack name");
        if (skin < 1 || skin > 8) throw new IllegalArgumentException("pack skin");
        if (!Set.of("choice", "fixed").contains(opening) || automatic < 1 || automatic > 10
                || choices < 2 || choices > 3)
            throw new IllegalArgumentException("pack opening");
        if (cards == null || cards.isEmpty() || cards.size() > 768) throw new IllegalArgumentException("pack cards");
        long total = 0;
        CardCounts check = new CardCounts();
        for (Map.Entry<String, Integer> e : cards.entrySet()) {
            // Each quantity must be 1 to 64. Passing it through a CardCounts also checks the id
            // format, the kind cap and the encoded size, and the total of all quantities is capped
            // at 4096.
            if (e.getValue() == null || e.getValue() < 1 || e.getValue() > 64)
                throw new IllegalArgumentException("pack quantity");
            check.change(e.getKey(), e.getValue());
            total += e.getValue();
        }
        if (total > 4096) throw new IllegalArgumentException("pack total");
    }

    public static void requireId(String id) {
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("pack id");
    }

    public int total() { return cards.values().stream().mapToInt(Integer::intValue).sum(); }

    public CardPack copy() { return read(JSON.toJson(this)); }

    public static CardPack read(String text) {
        // Length is capped at 49,152 characters before parsing. id, name, skin and cards are
        // required, and a missing one makes its getter call fail.
        if (text == null || text.length() > 49_152) throw new IllegalArgumentException("pack size");
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        CardPack p = new CardPack();
        p.id = root.get("id").getAsString();
        p.name = root.get("name").getAsString();
        p.skin = root.get("skin").getAsBigDecimal().intValueExact();
        if (root.has("opening")) p.opening = root.get("opening").getAsString();
        if (root.has("automatic")) p.automatic = root.get("automatic").getAsBigDecimal().intValueExact();
        if (root.has("choices")) p.choices = root.get("choices").getAsBigDecimal().intValueExact();
        // Serializing the cards object back to text lets CardCounts.read reject non-numeric or
        // non-positive quantities before validate applies the per-pack limits.
        CardCounts counts = CardCounts.read(root.get("cards").toString());
        p.cards = new TreeMap<>(counts.snapshot());
        p.validate();
        return p;
    }
}
