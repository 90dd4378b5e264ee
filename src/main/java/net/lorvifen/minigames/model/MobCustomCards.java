/*
 * Holds the library of player-authored cards, with ids from 2048 up to 2559, together with a set
 * of retired ids. install validates a whole batch and only then replaces both volatile fields, so
 * find, cards and available read the latest installed state without locking. merge overlays
 * authored cards on that library, and the identity helpers resolve authored copies back to the
 * card they were copied from.
 */
package net.lorvifen.minigames.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class MobCustomCards {
    public static final int FIRST = 2048;
    public static final int LIMIT = 512;
    private static volatile Map<Integer, MobCards.Card> active = Map.of();
    private static volatile Set<Integer> archived = Set.of();

    public static boolean custom(int id) { return id >= FIRST && id < FIRST + LIMIT; }
    public static MobCards.Card find(int id) { return active.get(id); }
    public static List<MobCards.Card> cards() { return List.copyOf(active.values()); }
    public static MobCards.Card placeholder(int id) {
        return new MobCards.Card(id, MobCards.NEUTRAL, "minecraft:pig", 1, "none", 0,
                "minecraft:paper", 1, false, "none", 0, false, 0, false);
    }
    /**
     * Authored cards replace installed ones with the same id; the result is ordered by id.
     */
    public static List<MobCards.Card> merge(List<MobCards.Card> authored) {
        TreeMap<Integer, MobCards.Card> map = new TreeMap<>();
        active.forEach(map::put);
        for (MobCards.Card card : authored) map.put(card.id(), card);
        return List.copyOf(map.values());
    }
    /**
     * Ids outside the custom range always count as available; custom ones must be installed and
     * not retired.
     */
    public static boolean available(int id) { return !custom(id) || active.containsKey(id) && !archived.contains(id); }

    public static synchronized void install(Collection<MobCards.Card> cards) { install(cards, Set.of()); }

    /**
     * Any invalid card throws before the fields are assigned, so a failed install leaves the
     * previous library in place.
     */
    public static synchronized void install(Collection<MobCards.Card> cards, Set<Integer> retired) {
        TreeMap<Integer, MobCards.Card> map = new TreeMap<>();
        if (cards.size() > LIMIT) throw new IllegalArgumentException("card_library_full");
        for (MobCards.Card card : cards) {
            if (!custom(card.id()) || map.put(card.id(), card) != null)
                throw new IllegalArgumentException("card_authoring_invalid");
            MobCardCatalog.validateDefinition(card);
        }
        active = Collections.unmodifiableMap(map);
        archived = Set.copyOf(retired);
    }

    public static int identity(MobCards.Card card) {
        return card.authored().original == null ? card.id() : card.authored().original;
    }
    /**
     * Strips one trailing "_animated". Authored copies map to their original: original 2050 gives
     * "lorvifen_minigames:custom_card_2", original 7 gives "lorvifen_minigames:card_7".
     */
    public static String itemIdentity(String item, MobCards.Card card) {
        // The anchored pattern removes the suffix only at the end of the name.
        String base = item.replaceFirst("_animated$", "");
        if (card == null || card.authored().original == null) return base;
        int id = identity(card);
        return "lorvifen_minigames:" + (custom(id) ? key(id) : "card_" + id);
    }
    /**
     * Numbers custom keys from zero by subtracting FIRST.
     */
    public static String key(int id) { return "custom_card_" + (id - FIRST); }
    public static void clear() { active = Map.of(); archived = Set.of(); }
    private MobCustomCards() {}
}
