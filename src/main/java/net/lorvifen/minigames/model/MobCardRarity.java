/*
 * Defines four card rarities, each with a lowercase key and a display color; of parses a key and
 * legacy derives one from a gold flag and provision cost.
 */
package net.lorvifen.minigames.model;

public enum MobCardRarity {
    COMMON("common", 0xD1D5DB), RARE("rare", 0x69BAF2),
    EPIC("epic", 0xCF94EE), LEGENDARY("legendary", 0xF0BE62);

    private final String key;
    private final int color;

    MobCardRarity(String key, int color) {
        this.key = key;
        this.color = color;
    }

    public String key() { return key; }
    public int color() { return color; }

    public static MobCardRarity of(String key) {
        return switch (key) {
            case "common" -> COMMON;
            case "rare" -> RARE;
            case "epic" -> EPIC;
            case "legendary" -> LEGENDARY;
            default -> throw new IllegalArgumentException("mobBattle.cards.rarity");
        };
    }

    public static String legacy(boolean gold, int provision) {
        // Gold cards are legendary at provision 10 or more, else epic; other cards are rare at 6
        // or more, else common, so gold 9 gives "epic".
        return (gold ? provision >= 10 ? LEGENDARY : EPIC
                : provision >= 6 ? RARE : COMMON).key;
    }
}
