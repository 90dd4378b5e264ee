/*
 * Describes how strongly a card's entrance animates, chosen by rarity; tokens always get the plain
 * tier-0 entry. Tier 0 counts as inactive and keeps the scale at 1.
 */
package net.lorvifen.minigames.model;

public record MobEntrance(int tier, int duration, float peakScale,
                           int shake) {
    public static MobEntrance of(MobCards.Card card, boolean token) {
        if (token) return new MobEntrance(0, 230, 1f, 0);
        return switch (MobCardRarity.of(card.rarity())) {
            case COMMON -> new MobEntrance(0, 230, 1f, 0);
            case RARE -> new MobEntrance(1, 400, 1.12f, 0);
            case EPIC -> new MobEntrance(2, 620, 1.40f, 1);
            case LEGENDARY -> new MobEntrance(3, 860, 1.75f, 2);
        };
    }

    public boolean active() { return tier > 0; }

    /** Eases up to the peak scale, holds it, then eases back to normal size. */
    public double scale(double progress) {
        if (!active()) return 1;
        // Smoothstep rises over progress 0 to 0.28, holds until 0.53 and falls over the last 0.47;
        // legendary at 0.14 gives ease(0.5) = 0.5 and scale 1.375.
        double envelope = progress < 0.28 ? ease(progress / 0.28)
                : progress < 0.53 ? 1 : 1 - ease((progress - 0.53) / 0.47);
        return 1 + (peakScale - 1) * envelope;
    }

    public static double ease(double progress) {
        double t = Math.max(0, Math.min(1, progress));
        return t * t * (3 - 2 * t);
    }
}
