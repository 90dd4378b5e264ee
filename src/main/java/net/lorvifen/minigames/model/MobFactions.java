package net.lorvifen.minigames.model;

import java.util.List;

/**
 * Faction IDs of Mob Battle and their display orders.
 */
public final class MobFactions {
    /**
     * IDs double as indexes into per-faction tables such as MobLeaders.ALL and PROVISIONS, so the
     * values and the gap at 4 must stay in step with them.
     */
    public static final int IRON = 0;
    public static final int FAIRY = 1;
    public static final int LEAGUE = 2;
    public static final int FORMLESS = 3;
    // ID 4 is not a playable faction.
    public static final int TIDE = 5;
    public static final int BROOD = 6;
    public static final List<Integer> PLAYABLE = List.of(
            IRON, FAIRY, LEAGUE, FORMLESS, TIDE, BROOD);

    /** Display order of the playable factions. */
    public static final List<Integer> ORDER = List.of(
            FAIRY, IRON, FORMLESS, TIDE, LEAGUE, BROOD);
    /** Collection order; the non-playable pool 4 comes last. */
    public static final List<Integer> COLLECTION_ORDER = List.of(
            FAIRY, IRON, FORMLESS, TIDE, LEAGUE, BROOD, 4);

    public static boolean playable(int faction) {
        return PLAYABLE.contains(faction);
    }

    /**
     * Returns -1 for any faction not in ORDER, including 4.
     */
    public static int displayRank(int faction) {
        return ORDER.indexOf(faction);
    }

    private MobFactions() {
    }
}
