/*
 * Chooses sound cues for card plays, leader actions and effects, and limits how often they play.
 * leader(), card() and effect() map a faction or event to one of the fixed Cue constants, or null
 * for no sound. A Gate then decides whether a cue may play at a given time, using its per-id
 * history and, for voice cues, a list of recent voice intervals.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MobCardAudio {
    /**
     * gapMillis is the minimum spacing between plays of the same id; for voice cues it is also how
     * long the cue blocks other voice cues.
     */
    public record Cue(String id, float volume, int gapMillis, boolean voice) {
    }

    /**
     * Every cue id gets the same mod namespace and "card." prefix.
     */
    private static Cue cue(String name, float volume, int gap, boolean voice) {
        return new Cue("lorvifen_minigames:card." + name, volume, gap, voice);
    }

    public static final Cue VOLKAR = cue("volkar_rally", 0.58f, 2_400, true);
    public static final Cue MISTWAKE = cue("mistwake_roar", 0.5f, 5_600, true);
    public static final Cue NATURE = cue("nature_cast", 0.38f, 1_000, false);
    public static final Cue BLOOM = cue("nature_bloom", 0.42f, 800, false);
    public static final Cue VEIL = cue("nevra_veil", 0.4f, 900, false);
    public static final Cue BROOD = cue("brood_feast", 0.43f, 1_800, true);
    public static final Cue BLAST = cue("siege_blast", 0.5f, 1_800, false);
    public static final Cue RELOAD = cue("siege_reload", 0.4f, 1_800, false);
    public static final Cue COIN = cue("supply_coin", 0.44f, 140, false);
    public static final Cue ARMOR = cue("armor_latch", 0.44f, 110, false);
    public static final Cue STEEL = cue("steel_hit", 0.4f, 110, false);

    // Faction indices as used by MobCards.FACTIONS.
    public static Cue leader(int faction) {
        // Faction 4 and any unlisted index have no leader cue.
        return switch (faction) {
        case 0 -> VOLKAR;
        case 1 -> BLOOM;
        case 2 -> COIN;
        case 3 -> VEIL;
        case 5 -> MISTWAKE;
        case 6 -> BROOD;
        default -> null;
        };
    }

    /**
     * Tokens and missing cards get no cue; otherwise the first matching event, faction and tag
     * rule wins, and everything else returns null.
     */
    public static Cue card(String event, MobCards.Card card, boolean token, boolean spying) {
        if (card == null || token)
            return null;
        if (event.equals("recruit") && card.faction() == 0 && card.mechanics().tags().contains("soldier"))
            return VOLKAR;
        if (event.equals("deploy") && card.faction() == 3 && spying)
            return VEIL;
        if (event.equals("resurrect") && card.faction() == 6)
            return BROOD;
        if (event.equals("special")) {
            if (card.mechanics().tags().contains("nature"))
                return NATURE;
            if (card.faction() == 3 && card.mechanics().tags().contains("ritual"))
                return VEIL;
        }
        return null;
    }

    /**
     * Some effects depend on the source card: rearm uses the reload cue only for siege engines,
     * and consume and heal only sound for factions 6 and 1; a null source falls to the non-faction
     * branch or null.
     */
    public static Cue effect(String kind, MobCards.Card source) {
        return switch (kind) {
        case "supply" -> COIN;
        case "armor", "shield" -> ARMOR;
        case "armor_hit", "shield_hit" -> STEEL;
        case "rearm" -> source != null && source.mechanics().tags().contains("siege_engine") ? RELOAD : ARMOR;
        case "mark", "infiltrate", "seize", "banish" -> VEIL;
        case "consume" -> source != null && source.faction() == 6 ? BROOD : null;
        case "heal", "vitality" -> source != null && source.faction() == 1 ? BLOOM : null;
        default -> null;
        };
    }

    /**
     * Not synchronized; keeps the last 16 play times per cue id and the last 16 voice intervals.
     */
    public static final class Gate {
        private final Map<String, List<Long>> times = new HashMap<>();
        private final List<long[]> voices = new ArrayList<>();

        public boolean accept(Cue cue, long millis) {
            // A voice cue is rejected if its window [millis, millis + gap) overlaps a recorded
            // voice window; after VOLKAR at 1000 (window 1000..3400), MISTWAKE at 2000 is
            // rejected.
            if (cue.voice() && voices.stream().anyMatch(t -> millis < t[1] && millis + cue.gapMillis() > t[0]))
                return false;
            var values = times.computeIfAbsent(cue.id(), id -> new ArrayList<>());
            // The spacing check looks both ways in time; after COIN at 1000, a COIN at 1100 is
            // rejected (100 < 140) and one at 1140 is accepted.
            if (values.stream().anyMatch(t -> Math.abs(t - millis) < cue.gapMillis()))
                return false;
            values.add(millis);
            // Only the oldest entry is dropped, so a play time older than the last 16 no longer
            // blocks anything.
            if (values.size() > 16)
                values.remove(0);
            if (cue.voice()) {
                voices.add(new long[] { millis, millis + cue.gapMillis() });
                if (voices.size() > 16)
                    voices.remove(0);
            }
            return true;
        }

        public void clear() {
            times.clear();
            voices.clear();
        }
    }

    private MobCardAudio() {
    }
}
