/*
 * Turns acquisition rule JSON into an AcquisitionConfig through Gson, validates it, and serializes
 * it back, so a stored document carries every field. read and config run the same check, which
 * rejects the whole document at its first broken rule with an IllegalArgumentException. encode
 * adds a trailing newline to the pretty-printed text. revision hashes raw bytes, and
 * AcquisitionEditorFile compares that hash before it overwrites the file.
 */
package net.lorvifen.minigames.acquisition;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads, checks and writes acquisition rule documents; the revision is the SHA-256 of the stored bytes. */
public final class AcquisitionDocument {
    /**
     * Pool, trade and loot ids are 1 to 64 characters: a lowercase letter or digit, then lowercase
     * letters, digits, '_' or '-'. "chest_common" passes and "_x" fails.
     */
    private static final String ID = "[a-z0-9][a-z0-9_-]{0,63}";

    /** Parses and checks a document; the result has every field, defaults filled in. Throws on anything invalid. */
    public static JsonObject read(String text) {
        // Gson fills fields missing from the text with the class's initial values. Fields given as
        // explicit nulls stay null, and check rejects them.
        AcquisitionConfig c = AcquisitionConfig.JSON.fromJson(JsonParser.parseString(text).getAsJsonObject(), AcquisitionConfig.class);
        check(c);
        // Serializing the checked config writes out every defaulted field, so callers get the full
        // document.
        return AcquisitionConfig.JSON.toJsonTree(c).getAsJsonObject();
    }

    /** Gives the rules a checked document holds. */
    public static AcquisitionConfig config(JsonObject document) {
        AcquisitionConfig c = AcquisitionConfig.JSON.fromJson(document, AcquisitionConfig.class);
        check(c);
        return c;
    }

    public static String encode(JsonObject document) {
        return AcquisitionConfig.JSON.toJson(document) + "\n";
    }

    public static String revision(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder(64);
            // Each of the 32 digest bytes becomes two lowercase hex digits, which gives 64
            // characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(ex);
        }
    }

    private static void check(AcquisitionConfig c) {
        // The null checks come first because the loops below iterate these collections.
        require(c != null && c.pools != null && c.trades != null && c.loot != null, "document");
        require(c.max_loot_stacks >= 0 && c.max_loot_stacks <= 64, "max_loot_stacks");
        require(c.pools.size() <= 64 && c.trades.size() <= 128 && c.loot.size() <= 128, "size");
        for (Map.Entry<String, AcquisitionConfig.Pool> e : c.pools.entrySet()) {
            AcquisitionConfig.Pool p = e.getValue();
            require(e.getKey().matches(ID) && p != null && name(p.name) && p.factions != null && p.rarities != null
                    && p.cards != null && p.packs != null && p.exclude != null, "pool");
            require(List.of("normal", "animated", "both").contains(p.edition), "edition");
            require(!p.factions.contains(null) && List.of("common", "rare", "epic", "legendary").containsAll(p.rarities), "filters");
            require(p.cards.size() <= 2048 && p.packs.size() <= 2048 && p.exclude.size() <= 2048 && !p.exclude.contains(null), "pool size");
            for (Map<String, Integer> weights : List.of(p.cards, p.packs))
                weights.values().forEach(w -> require(w != null && w >= 1 && w <= 10000, "weight"));
        }
        Set<String> ids = new HashSet<>();
        for (AcquisitionConfig.Trade t : c.trades) {
            // The id set is shared with loot, and the prefixes keep the two kinds apart: a trade
            // and a loot rule may both be "x", but two trades may not.
            require(t != null && t.id != null && t.id.matches(ID) && ids.add("trade:" + t.id) && name(t.name), "trade");
            require(t.profession != null && !t.profession.isBlank() && t.currency != null && !t.currency.isBlank() && t.currency.length() <= 192, "trade item");
            // A wandering trader allows levels 1 to 2 and other professions allow 1 to 5. For
            // example, the default cleric trade at level 5 passes.
            require(t.level >= 1 && t.level <= (t.profession.equals("minecraft:wandering_trader") ? 2 : 5), "level");
            require(c.pools.containsKey(t.pool), "pool reference");
            require(t.price_min >= 1 && t.price_min <= t.price_max && t.count >= 1 && t.count <= 64 && t.max_uses >= 1
                    && t.xp >= 0 && t.price_multiplier >= 0, "trade values");
        }
        for (AcquisitionConfig.Loot l : c.loot) {
            require(l != null && l.id != null && l.id.matches(ID) && ids.add("loot:" + l.id) && name(l.name), "loot");
            require(c.pools.containsKey(l.pool), "pool reference");
            // chance is a probability from 0 to 1, and counts satisfy 1 ≤ count_min ≤ count_max ≤
            // 64.
            require(l.chance >= 0 && l.chance <= 1 && l.rolls >= 0 && l.rolls <= 64 && l.count_min >= 1
                    && l.count_min <= l.count_max && l.count_max <= 64, "loot values");
            require(l.tables != null && l.exclude_tables != null && l.tables.size() <= 256 && l.exclude_tables.size() <= 256
                    && !l.tables.contains(null) && !l.exclude_tables.contains(null), "tables");
        }
    }

    private static boolean name(String name) {
        return name != null && name.length() <= 160;
    }

    private static void require(boolean ok, String what) {
        if (!ok) throw new IllegalArgumentException("Invalid acquisition " + what);
    }

    private AcquisitionDocument() {
    }
}
