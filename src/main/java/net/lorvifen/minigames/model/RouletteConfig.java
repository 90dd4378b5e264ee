/*
 * Configures a prize wheel: the prize list, spin duration, presentation mode and optional
 * weighting. The weight helpers turn prizes into wheel slices, giving each prize's probability and
 * starting angle. validate() bounds the settings and checks every prize as a reward.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RouletteConfig {
    /**
     * Prizes start with threshold 0, so the score never gates them.
     */
    public static final class Prize extends RewardDefinition {
        public int weight = 1;

        public Prize() {
            threshold = 0;
        }

        public Prize(String id, int count) {
            this();
            this.id = id;
            this.count = count;
        }
    }

    public int durationTicks = 100;
    public boolean weighted;
    public String presentation = "block";
    public List<Prize> prizes = new ArrayList<>(List.of(
            new Prize("minecraft:diamond", 1), new Prize("minecraft:emerald", 2), new Prize("minecraft:gold_ingot", 4),
            new Prize("minecraft:iron_ingot", 8), new Prize("minecraft:lapis_lazuli", 8),
            new Prize("minecraft:redstone", 8), new Prize("minecraft:ender_pearl", 2),
            new Prize("minecraft:golden_apple", 1)));

    /**
     * Without weighting every prize counts 1, whatever its weight field holds, so the slices are
     * equal.
     */
    public int weight(int index) { return weighted ? prizes.get(index).weight : 1; }
    public int totalWeight() {
        int total = 0;
        for (int i = 0; i < prizes.size(); i++) total += weight(i);
        return total;
    }
    /**
     * With weights 1 and 3 this gives 0.25 and 0.75.
     */
    public double probability(int index) { return weight(index) / (double) totalWeight(); }
    /**
     * Sums the weights of the prizes before index. With weights 1 and 3, prize 1 starts at 360 × 1
     * / 4 = 90 degrees.
     */
    public double startDegrees(int index) {
        int before = 0;
        for (int i = 0; i < index; i++) before += weight(i);
        return 360.0 * before / totalWeight();
    }

    public void validate() {
        require(Set.of("gui", "block").contains(presentation), "roulette.presentation");
        require(durationTicks >= 60 && durationTicks <= 160, "roulette.durationTicks");
        require(prizes != null && prizes.size() >= 2 && prizes.size() <= 12, "roulette.prizes");
        // Checks for null before calling validate on a prize. The weight range 1 to 10,000 is
        // enforced even when weighting is off.
        for (var p : prizes) { require(p != null, "roulette.prize"); p.validate(); require(p.weight >= 1 && p.weight <= 10_000, "roulette.weight"); }
    }

    private static void require(boolean value, String key) { if (!value) throw new IllegalArgumentException(key); }
}
