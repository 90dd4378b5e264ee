/*
 * Turns a card's vanilla appearance text into a key-to-value map and rejects anything outside a
 * fixed schema. Each whitespace-separated token must be one key=value pair, and its key decides
 * which check the value faces: namespaced asset ids, bounded integers from INTS, booleans, a
 * health fraction or small enumerations. Any violation throws IllegalArgumentException, and the
 * returned map is unmodifiable.
 */
package net.lorvifen.minigames.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Parses and validates the space-separated key=value vanilla appearance
 * properties of a card's body. Asset keys are namespaced; enum and numeric
 * properties have explicit bounds. */
public final class MobNativeProfiles {
    private static final Set<String> IDS = Set.of("head", "chest", "legs",
            "feet", "mainhand", "offhand", "carry", "variant");
    /**
     * Inclusive upper bounds for the integer properties; the lower bound is always 0.
     */
    private static final Map<String, Integer> INTS = Map.of(
            "rabbit", 99, "axolotl", 4, "parrot", 4, "horse", 1030,
            "size", 8, "color", 15, "collar", 15, "level", 5);

    public static Map<String, String> parse(String text) {
        if (text == null || text.isBlank()) return Map.of();
        if (text.length() > 512) throw new IllegalArgumentException(
                "native appearance length");
        var values = new LinkedHashMap<String, String>();
        // A leading space makes an empty first token, which has no "=" and is rejected.
        for (var token : text.split("\\s+")) {
            var pair = token.split("=", -1);
            // The limit -1 keeps an empty value, so "size=" splits into two parts, while "a=b=c"
            // has three and fails; put returns the previous value, so a repeated key also fails.
            if (pair.length != 2 || values.put(pair[0], pair[1]) != null) {
                throw new IllegalArgumentException("native appearance property");
            }
            String key = pair[0], v = pair[1];
            if (IDS.contains(key)) {
                if (!v.matches("minecraft:[a-z0-9_./-]+")) {
                    throw new IllegalArgumentException("native appearance asset");
                }
            } else if (INTS.containsKey(key)) {
                // A non-numeric value throws NumberFormatException, which is itself an
                // IllegalArgumentException; "color=16" fails the range check, while "color=15"
                // passes.
                int n = Integer.parseInt(v);
                if (n < 0 || n > INTS.get(key)) {
                    throw new IllegalArgumentException("native appearance range");
                }
            } else if (Set.of("pumpkin", "nectar").contains(key)) {
                if (!Set.of("true", "false").contains(v)) {
                    throw new IllegalArgumentException("native appearance boolean");
                }
            } else if (key.equals("health")) {
                // Health is a fraction from 0.05 to 1; Float.parseFloat accepts "NaN", which
                // isFinite then rejects.
                float n = Float.parseFloat(v);
                if (!Float.isFinite(n) || n < .05f || n > 1f) {
                    throw new IllegalArgumentException("native appearance health");
                }
            } else if (key.equals("fox")) {
                if (!Set.of("red", "snow").contains(v)) {
                    throw new IllegalArgumentException("fox variant");
                }
            } else if (key.equals("mushroom")) {
                if (!Set.of("red", "brown").contains(v)) {
                    throw new IllegalArgumentException("mooshroom variant");
                }
            } else if (key.equals("gene")) {
                if (!Set.of("normal", "lazy", "worried", "playful", "brown",
                        "weak", "aggressive").contains(v)) {
                    throw new IllegalArgumentException("panda gene");
                }
            } else if (Set.of("profession", "biome").contains(key)) {
                if (!v.matches("[a-z_]+") || v.length() > 32) {
                    throw new IllegalArgumentException("villager appearance");
                }
            } else {
                throw new IllegalArgumentException(
                        "unknown native appearance property: " + key);
            }
        }
        return Map.copyOf(values);
    }

    private MobNativeProfiles() {
    }
}
