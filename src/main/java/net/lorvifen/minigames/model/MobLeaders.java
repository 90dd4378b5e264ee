/*
 * Holds a fixed table of leader abilities indexed by faction id and works out a side's ability,
 * charges and readiness from a MobBattleView. ability picks the faction and choice of either side,
 * and remaining subtracts the spent charges. pending turns the ability into a
 * MobBattleView.Pending whose target comes from MobBattleEffects. ready combines the charge count
 * with whether MobBattleEffects finds any target.
 */
package net.lorvifen.minigames.model;

import java.util.List;

import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattleView;

/**
 * Leader abilities of the playable factions, with their charges and starting
 * provisions.
 */
public final class MobLeaders {
    public record Ability(String id, String effect, int amount,
                           int charges, String icon) {
    }

    /**
     * The outer list is indexed by faction id, so row 4 is an empty placeholder; each other row
     * holds three abilities in leader-choice order.
     */
    private static final List<List<Ability>> ALL = List.of(
            List.of(new Ability("decree", "rearm", 1, 3,
                            "minecraft:iron_ingot"),
                    new Ability("bastion", "bulwark", 1, 2,
                            "minecraft:shield"),
                    new Ability("foundry", "fortify", 1, 2,
                            "minecraft:anvil")),
            List.of(new Ability("bloom", "boost", 4, 1,
                            "minecraft:pink_petals"),
                    new Ability("spring", "renew", 2, 2,
                            "minecraft:honey_bottle"),
                    new Ability("starlight", "blessing", 2, 2,
                            "minecraft:amethyst_shard")),
            List.of(new Ability("volley", "bounty", 1, 2,
                            "minecraft:crossbow"),
                    new Ability("rally", "rally", 2, 2,
                            "minecraft:bell"),
                    new Ability("ambush", "barrage", 1, 3,
                            "minecraft:firework_rocket")),
            List.of(new Ability("network", "infiltrate", 1, 3,
                            "minecraft:ender_eye"),
                    new Ability("silence", "seal", 1, 2,
                            "minecraft:echo_shard"),
                    new Ability("dominion", "seize", 3, 1,
                            "minecraft:chorus_fruit")),
            List.of(),
            List.of(new Ability("blood_rite", "blood_rite", 5, 2,
                            "minecraft:iron_axe"),
                    new Ability("tempest", "barrage", 2, 2,
                            "minecraft:trident"),
                    new Ability("ancestors", "resurrect", 7, 1,
                            "minecraft:totem_of_undying")),
            List.of(new Ability("nursery", "seed", 1, 3,
                            "minecraft:bone_meal"),
                    new Ability("ravenous_growth", "boost", 4, 2,
                            "minecraft:spider_eye"),
                    new Ability("predator_signal", "bleeding", 2, 3,
                            "minecraft:fermented_spider_eye")));

    /** Starting provisions per faction and leader choice; faction 4 has no
     * leaders. */
    private static final int[][] PROVISIONS = {
            {15, 16, 14}, {15, 16, 14}, {15, 16, 14},
            {15, 14, 16}, {}, {15, 14, 16}, {15, 14, 16}};

    /** Returns the provisions for a leader; throws for an unplayable faction
     * or an unknown leader choice. */
    public static int provisions(int faction, int leader) {
        // Checking playability first means the empty row at index 4 and the empty PROVISIONS entry
        // are never indexed; faction 3 with leader 2, for example, returns 16.
        if (!MobFactions.playable(faction)
                || leader < 0 || leader >= choices(faction).size()) {
            throw new IllegalArgumentException("leader");
        }
        return PROVISIONS[faction][leader];
    }

    public static List<Ability> choices(int faction) {
        // Unplayable ids, including 4 and out-of-range values, fall back to row 0, so the returned
        // list is never empty.
        return ALL.get(MobFactions.playable(faction) ? faction : 0);
    }

    public static Ability ability(MobBattleView v, boolean enemy) {
        var list = choices(enemy ? v.opponentFaction : v.faction);
        int choice = enemy ? v.enemyLeaderChoice : v.leaderChoice;
        // Clamps the stored choice into the list; choice 5 on a three-ability list reads index 2,
        // and a negative choice reads index 0.
        return list.get(Math.max(0, Math.min(list.size() - 1, choice)));
    }

    public static int remaining(MobBattleView v, boolean enemy) {
        // A used leader has no charges left whatever spent says; otherwise the result is charges
        // minus spent, floored at 0, so decree with 3 charges and 1 spent leaves 2.
        boolean used = enemy ? v.enemyLeaderUsed : v.leaderUsed;
        if (used) return 0;
        int spent = enemy ? v.enemyLeaderSpent : v.leaderSpent;
        return Math.max(0, ability(v, enemy).charges() - spent);
    }

    public static MobBattleView.Pending pending(MobBattleView v, boolean enemy) {
        var a = ability(v, enemy);
        return new MobBattleView.Pending(a.effect(),
                MobBattleEffects.target(a.effect()), a.amount(),
                -1, 0, enemy);
    }

    public static boolean ready(MobBattleView v, boolean enemy) {
        // remaining is tested first, so the target search through pending only runs while charges
        // remain.
        return remaining(v, enemy) > 0
                && !MobBattleEffects.targets(v, pending(v, enemy)).isEmpty();
    }

    private MobLeaders() {
    }
}
