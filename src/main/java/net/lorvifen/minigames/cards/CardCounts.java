/*
 * Keeps card item quantities in sorted order and caps them at LIMIT per item, MAX_KINDS distinct
 * items and a MAX_JSON estimate of the serialized form. change is the only write path and checks
 * id format, range, kind count and size before mutating; changeAll and read both feed every entry
 * through it. encodedSize is updated on each change so the size limit can be tested without
 * serializing.
 */
package net.lorvifen.minigames.cards;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Card id → quantity ledger with kind, count and encoded size limits. */
public final class CardCounts {
    public static final int LIMIT = 1_000_000_000, MAX_KINDS = 768, MAX_JSON = 64_000;

    private final Map<String, Integer> counts = new TreeMap<>();
    /**
     * Starts at 3 for the "{}" and the trailing newline that json() writes.
     */
    private int encodedSize = 3;

    public int count(String item) { return counts.getOrDefault(item, 0); }

    public Map<String, Integer> snapshot() { return Collections.unmodifiableMap(new TreeMap<>(counts)); }

    /** Applies all changes or none; a throw leaves this ledger unchanged. */
    public void changeAll(Map<String, Integer> changes) {
        // Changes go to a scratch copy, which is copied back only after all of them pass, so a
        // failure partway leaves this ledger untouched.
        CardCounts next = new CardCounts();
        next.counts.putAll(counts); next.encodedSize = encodedSize;
        changes.forEach(next::change);
        counts.clear(); counts.putAll(next.counts); encodedSize = next.encodedSize;
    }

    public void change(String item, int amount) {
        if (item == null || item.length() > 160 || !item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("card item");
        // Summing in long keeps count plus amount from overflowing int before the range check.
        long next = (long) count(item) + amount;
        if (next < 0 || next > LIMIT) throw new IllegalArgumentException("card count");
        if (next > 0 && !counts.containsKey(item) && counts.size() >= MAX_KINDS)
            throw new IllegalArgumentException("card kinds");
        int previous = count(item);
        // Each entry is charged its id length, its digits and 4 for two quotes, a colon and a
        // comma; setting "a:b" from 0 to 12 adds 3 + 2 + 4 = 9.
        int size = encodedSize - (previous > 0 ? item.length() + Integer.toString(previous).length() + 4 : 0)
                + (next > 0 ? item.length() + Long.toString(next).length() + 4 : 0);
        if (size > MAX_JSON) throw new IllegalArgumentException("card counter size");
        encodedSize = size;
        if (next == 0) counts.remove(item); else counts.put(item, (int) next);
    }

    public String json() {
        JsonObject data = new JsonObject();
        counts.forEach(data::addProperty);
        return data.toString() + "\n";
    }

    /** Rejects non-numeric or non-positive values and every input outside the limits. */
    public static CardCounts read(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        if (data.size() > MAX_KINDS) throw new IllegalArgumentException("card kinds");
        CardCounts result = new CardCounts();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            JsonElement n = entry.getValue();
            if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isNumber())
                throw new IllegalArgumentException("card count");
            // intValueExact throws for fractions and for values outside int range.
            int value = n.getAsBigDecimal().intValueExact();
            if (value <= 0) throw new IllegalArgumentException("card count");
            result.change(entry.getKey(), value);
        }
        return result;
    }
}
