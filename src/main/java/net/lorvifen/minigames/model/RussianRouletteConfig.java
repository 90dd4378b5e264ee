/*
 * Settings for the russian roulette game: cylinder size, capsule count, the safe-pull limit, score
 * growth and phase timings. validate() bounds each value. score() turns a count of safe pulls into
 * points that grow geometrically.
 */
package net.lorvifen.minigames.model;

public final class RussianRouletteConfig {
    public int chambers = 6;
    public int capsules = 1;
    public int maxSafePulls = 12;
    public int baseScore = 10;
    public int growthPercent = 100;
    public int turnSeconds = 20;
    public int spinTicks = 18;
    public int suspenseTicks = 12;
    public int resultTicks = 20;

    public void validate() {
        require(chambers >= 3 && chambers <= 8, "chambers");
        // Capsules must stay below chambers so that at least one chamber is safe.
        require(capsules >= 1 && capsules < chambers, "capsules");
        require(maxSafePulls >= 2 && maxSafePulls <= 16, "maxSafePulls");
        require(baseScore >= 1 && baseScore <= 1000 && growthPercent >= 10 && growthPercent <= 300, "score");
        require(turnSeconds >= 5 && turnSeconds <= 60, "turnSeconds");
        require(spinTicks >= 6 && spinTicks <= 40
                && suspenseTicks >= 4 && suspenseTicks <= 30
                && resultTicks >= 8 && resultTicks <= 40, "animation");
    }

    /**
     * The first safe pull is worth baseScore. Each later pull multiplies by (100 + growthPercent)
     * / 100, rounds up, adds at least 1 and is capped at 1,000,000. Only the first 127 steps are
     * applied. With base 10 and growth 100 the values run 10, 20, 40. With base 1 and growth 10
     * they run 1, 2, 3.
     */
    public int score(int safe) {
        if (safe <= 0) return 0;
        long value = baseScore;
        for (int i = 1; i < Math.min(safe, 128); i++)
            value = Math.min(1_000_000L, Math.max(value + 1,
                    (value * (100L + growthPercent) + 99L) / 100L));
        return (int) value;
    }

    private static void require(boolean ok, String field) {
        if (!ok) throw new IllegalArgumentException("russianRoulette." + field);
    }
}
