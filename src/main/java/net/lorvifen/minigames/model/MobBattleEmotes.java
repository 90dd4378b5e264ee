/*
 * Maps an emote index to its id and icon item through two parallel lists, so position n in IDS
 * pairs with position n in ICONS; index lookups throw on out-of-range values.
 */
package net.lorvifen.minigames.model;

import java.util.List;

public final class MobBattleEmotes {
    public static final List<String> IDS =
            List.of("greeting", "well_played", "taunt", "hurry", "surprised", "farewell");
    public static final List<String> ICONS = List.of("minecraft:bell", "minecraft:emerald", "minecraft:blaze_powder",
            "minecraft:clock", "minecraft:firework_star", "minecraft:poppy");

    public static boolean valid(int index) {
        return index >= 0 && index < IDS.size();
    }

    public static String id(int index) {
        if (!valid(index)) throw new IllegalArgumentException("emote");
        return IDS.get(index);
    }

    public static String icon(int index) {
        if (!valid(index)) throw new IllegalArgumentException("emote");
        return ICONS.get(index);
    }

    /**
     * An unknown or null id gives indexOf -1, so this falls back to "minecraft:paper" instead of
     * throwing as the index lookups do.
     */
    public static String icon(String id) {
        int index = IDS.indexOf(id);
        return index < 0 ? "minecraft:paper" : ICONS.get(index);
    }

    private MobBattleEmotes() {}
}
