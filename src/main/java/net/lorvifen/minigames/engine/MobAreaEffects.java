/*
 * Helpers for area damage in the mob battle that classify effect names, pick the units an effect
 * hits and deal the damage through MobBattleEffects.damage.
 */
package net.lorvifen.minigames.engine;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class MobAreaEffects {
    public static boolean row(String effect) {
        return effect.equals("row_damage") || effect.equals("supply_blast");
    }

    public static boolean targeted(String effect) {
        return Set.of("splash", "chain", "column_damage").contains(effect);
    }

    public static List<MobBattleView.Unit> targets(MobBattleView view,
            MobBattleView.Unit center, String effect) {
        // Picks living units on the center's side, in its column for column_damage or in its row
        // otherwise, nearest slot first and lower slot on ties.
        List<MobBattleView.Unit> units = (view.enemies.contains(center)
                ? view.enemies : view.allies).stream()
                .filter(unit -> unit.power > 0).filter(unit -> effect.equals("column_damage")
                ? unit.slot == center.slot : unit.row == center.row)
                .sorted(Comparator.comparingInt((MobBattleView.Unit unit) -> Math.abs(unit.slot - center.slot))
                        .thenComparingInt(unit -> unit.slot)).toList();
        // Chain hits the three nearest units, including the center itself at distance 0.
        if (effect.equals("chain")) return units.stream().limit(3).toList();
        // Splash keeps units within one slot of the center, while column_damage keeps every unit
        // in the column.
        return units.stream().filter(unit -> effect.equals("column_damage") || Math.abs(unit.slot - center.slot) <= 1).toList();
    }

    public static void apply(MobBattleView view, MobBattleView.Unit center, String effect,
            int amount, int source, int card, boolean enemy) {
        int bounce = 0;
        // Each chain bounce deals one less damage, never below 1; for example, 5 gives 5, 4 and 3.
        for (MobBattleView.Unit target : targets(view, center, effect))
            MobBattleEffects.damage(view, target, effect.equals("chain")
                    ? Math.max(1, amount - bounce++) : amount, source, card, enemy);
    }

    public static void row(MobBattleView view, String effect, int row, int amount,
            int source, int card, boolean enemy) {
        if (effect.equals("supply_blast")) {
            // Supply blast spends up to 3 supplies and adds each one to the damage.
            int spent = Math.min(3, MobBattleSynergies.supplies(view, enemy));
            MobBattleSynergies.supply(view, enemy, -spent);
            amount += spent;
        }
        view.cueRow("row_blast", card, !enemy, row, source, enemy, amount);
        // Loops over a copy of the list; an enemy source hits allies and otherwise enemies.
        for (MobBattleView.Unit unit : List.copyOf(enemy ? view.allies : view.enemies))
            if (unit.row == row && unit.power > 0)
                MobBattleEffects.damage(view, unit, amount, source, card, enemy);
        // Dead units are collected once, after the whole row has been hit.
        MobBattleEffects.collectDead(view);
    }

    private MobAreaEffects() { }
}
