/*
 * Describes a card's tags, keyword amounts and optional companion card id as an immutable record.
 * The compact constructor turns null lists into empty copies, validate enforces the limits for
 * unit or special cards, and remap rewrites the companion id through an id translation map.
 */
package net.lorvifen.minigames.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public record MobCardMechanics(List<String> tags, List<MobCardMechanics.Keyword> keywords,
                               Integer companion) {
    public record Keyword(String id, int amount) {}

    public static final Set<String> KEYWORDS = Set.of(
            "symbiosis", "nurture", "grace", "defender", "crew", "resupply",
            "salvage", "cooldown", "patience", "riftwatch", "remnant", "echo",
            "formation", "profit", "fee", "hoard", "caravan", "disloyal",
            "conspiracy", "bloodthirst", "berserk", "intelligence", "scavenge",
            "incubate", "spellcraft", "attunement", "confluence", "weatherwise",
            "rime", "bloodcraft");
    public static final Set<String> TAGS = Set.of(
            "beast", "spirit", "companion", "construct", "guard", "scout", "raider",
            "merchant", "dragon", "swarm", "nature", "warfare", "ritual",
            "tactic", "agent", "aquatic", "bird", "fungus",
            "fire", "ice", "holy", "lightning", "ender", "evocation", "blood", "siege_engine", "soldier");
    public static final MobCardMechanics NONE = new MobCardMechanics(List.of(), List.of(), null);

    /**
     * List.copyOf rejects null elements, so a null tag or keyword fails here at construction.
     */
    public MobCardMechanics {
        tags = tags == null ? List.of() : List.copyOf(tags);
        keywords = keywords == null ? List.of() : List.copyOf(keywords);
    }
    /**
     * Returns the first matching keyword's amount, or 0 when absent; validate forbids duplicate
     * keyword ids, so a valid record has at most one match.
     */
    public int amount(String id) {
        return keywords.stream().filter(k -> k.id.equals(id)).mapToInt(Keyword::amount)
                .findFirst().orElse(0);
    }
    public boolean has(String id) { return amount(id) > 0; }
    /**
     * The first tag counts as primary, and an empty tag list yields the fallback.
     */
    public String primary(String fallback) {
        return tags.isEmpty() ? fallback : tags.get(0);
    }

    public void validate(boolean unit) {
        // Allows at most 3 distinct known tags and at most 3 keywords with distinct ids.
        if (tags.size() > 3 || new HashSet<>(tags).size() != tags.size()
                || tags.stream().anyMatch(t -> !TAGS.contains(t))
                || keywords.size() > 3
                || keywords.stream().anyMatch(Objects::isNull)
                || keywords.stream().map(Keyword::id).distinct().count() != keywords.size()) {
            throw new IllegalArgumentException("card.mechanics");
        }
        for (var k : keywords) {
            // Keyword amounts run 1..8, and special cards may carry only the echo keyword.
            if (!KEYWORDS.contains(k.id) || k.amount < 1 || k.amount > 8
                    || (!unit && !k.id.equals("echo"))) {
                throw new IllegalArgumentException("card.mechanics.keyword");
            }
        }
        if (companion != null && (companion < 0 || companion > 4095)) {
            throw new IllegalArgumentException("card.mechanics.companion");
        }
    }

    /**
     * Ids missing from the map keep their value: with {70=80}, companion 70 becomes 80 while 65
     * stays 65; tags and keywords pass through unchanged.
     */
    public MobCardMechanics remap(Map<Integer, Integer> ids) {
        return new MobCardMechanics(tags, keywords,
                companion == null ? null : ids.getOrDefault(companion, companion));
    }
}
