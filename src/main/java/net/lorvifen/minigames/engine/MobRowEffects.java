/*
 * Keeps lingering row fields in the view's rowEffects list and resolves them. place either clears
 * fields or adds one, and a hostile kind lands on the opposing side's row. targets picks the
 * affected units in a field's row by each kind's rule. endTurn runs once per side: it moves,
 * damages or boosts units, then counts each field's turns down and drops expired fields. forecast
 * scores the current fields without changing any state.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class MobRowEffects {
    /**
     * Kinds treated as fields; hostile() accepts every one except renewal_field.
     */
    public static final Set<String> FIELDS = Set.of("frost_field", "ember_field", "storm_field", "miasma_field", "renewal_field", "rain_field", "gravity_field");

    public static boolean field(String effect) {
        return FIELDS.contains(effect);
    }

    public static boolean hostile(String effect) {
        return field(effect) && !effect.equals("renewal_field");
    }

    /**
     * enemy is the side whose row holds the field and casterEnemy is the side that cast it; turns
     * is how many endTurn passes it has left.
     */
    public static final class Field {
        public String kind;
        public int row;
        public int slot;
        public int turns;
        public int card;
        public boolean enemy;
        public boolean casterEnemy;

        public Field(String kind, int row, int slot, int turns, int card, boolean enemy, boolean casterEnemy) {
            this.kind = kind;
            this.row = row;
            this.slot = slot;
            this.turns = turns;
            this.card = card;
            this.enemy = enemy;
            this.casterEnemy = casterEnemy;
        }

        public Field copy() {
            return new Field(kind, row, slot, turns, card, enemy, casterEnemy);
        }
    }

    /**
     * Only clear_field is restricted, and it needs a hostile field on the caster's own row; any
     * other name returns true.
     */
    public static boolean canPlay(MobBattleView v, String effect, int row, boolean casterEnemy) {
        return !effect.equals("clear_field") || v.rowEffects.stream().anyMatch(f -> f.enemy == casterEnemy && f.row == row && hostile(f.kind));
    }

    public static void place(MobBattleView v, String effect, int row, int slot, int turns, int card, boolean casterEnemy) {
        // Removes only hostile fields on the caster's side of that row, so a renewal_field there
        // stays.
        if (effect.equals("clear_field")) {
            v.rowEffects.removeIf(f -> f.enemy == casterEnemy && f.row == row && hostile(f.kind));
            v.cueRow("row_clear_field", card, casterEnemy, row, -1, casterEnemy, 0);
            return;
        }
        // Hostile kinds go to the opponent's row, while renewal_field and non-field names stay on
        // the caster's side.
        var target = hostile(effect) ? !casterEnemy : casterEnemy;
        // Each side's row keeps one field: any existing field there is replaced, whatever its
        // kind.
        v.rowEffects.removeIf(f -> f.enemy == target && f.row == row);
        // Turns are clamped to 1..6 and the slot to 0..8, so turns 0 becomes 1 and 9 becomes 6.
        int span = Math.max(1, Math.min(6, turns));
        v.rowEffects.add(new Field(effect, row, Math.max(0, Math.min(8, slot)), span, card, target, casterEnemy));
        v.cueRow("row_" + effect, card, target, row, -1, casterEnemy, span);
    }

    /**
     * The default of 8 covers frost, storm and rain, spanning every slot from 0 to 8.
     */
    public static int radius(String kind) {
        return switch (kind) {
            case "ember_field", "renewal_field" -> 1;
            case "miasma_field", "gravity_field" -> 2;
            default -> 8;
        };
    }

    public static List<MobBattleView.Unit> targets(MobBattleView v, Field f) {
        var row = (f.enemy ? v.enemies : v.allies).stream()
                .filter(u -> u.row == f.row && u.power > 0 && Math.abs(MobBattlePlacement.slot(f.enemy ? v.enemies : v.allies, u) - f.slot) <= radius(f.kind))
                .toList();
        // Frost centres on the strongest unit, with ties going to the lower slot, and adds one
        // neighbour one slot away, lower slot first. With power 3 at slots 2 and 5, the centre is
        // slot 2 and slot 1 beats slot 3.
        if (f.kind.equals("frost_field")) {
            var center = row.stream().max(Comparator.comparingInt((MobBattleView.Unit u) -> u.power).thenComparingInt(u -> -u.slot)).orElse(null);
            if (center == null) return List.of();
            var selected = new ArrayList<MobBattleView.Unit>();
            selected.add(center);
            row.stream().filter(u -> u != center && Math.abs(u.slot - center.slot) == 1).min(Comparator.comparingInt(u -> u.slot)).ifPresent(selected::add);
            return selected;
        }
        // Rain hits the two weakest units, lower slot first on ties.
        if (f.kind.equals("rain_field")) return row.stream().sorted(Comparator.comparingInt((MobBattleView.Unit u) -> u.power).thenComparingInt(u -> u.slot)).limit(2).toList();
        // Storm hits the one unit nearest the field's slot, lower slot on ties.
        if (f.kind.equals("storm_field")) return row.stream().sorted(Comparator.comparingInt((MobBattleView.Unit u) -> Math.abs(u.slot - f.slot)).thenComparingInt(u -> u.slot)).limit(1).toList();
        return row;
    }

    /**
     * Loops over a snapshot, so effects that change rowEffects during the loop don't disturb it.
     */
    public static void endTurn(MobBattleView v, boolean enemy) {
        for (var f : java.util.List.copyOf(v.rowEffects)) {
            if (f.enemy != enemy) continue;
            // Gravity moves one unit within 3 slots one step toward the field, farthest first,
            // skipping units whose next slot is not free. With the field at slot 4 and units at 1
            // and 6, the unit at 1 moves to 2. It then still deals 1 damage to its radius-2
            // targets below.
            if (f.kind.equals("gravity_field")) {
                var board = f.enemy ? v.enemies : v.allies;
                board.stream().filter(u -> u.row == f.row && u.power > 0 && u.slot != f.slot && Math.abs(u.slot - f.slot) <= 3)
                        .sorted(Comparator.comparingInt((MobBattleView.Unit u) -> Math.abs(u.slot - f.slot)).reversed().thenComparingInt(u -> u.slot))
                        .filter(u -> MobBattlePlacement.free(board, f.row, u.slot + Integer.signum(f.slot - u.slot)))
                        .findFirst().ifPresent(u -> {
                            u.slot += Integer.signum(f.slot - u.slot);
                            v.cue("move", u, 0, -1, f.card, f.casterEnemy);
                        });
            }
            int dealt = 0;
            int index = 0;
            // Rime is summed over the caster's board and capped at 2. It is added only to the
            // first frost target, the centre: rime 3 gives the centre 3 damage and the neighbour
            // 1.
            int rime = Math.min(2, MobBattleSynergies.board(v, f.casterEnemy).stream().mapToInt(u -> MobBattleSynergies.keyword(v, u, "rime")).sum());
            for (var u : targets(v, f)) {
                if (f.kind.equals("renewal_field")) MobBattleEffects.apply(v, u, "boost", 1, -1, f.card, f.casterEnemy);
                else {
                    int damage = f.kind.equals("storm_field") ? 2 : 1;
                    if (f.kind.equals("frost_field") && index++ == 0) damage += rime;
                    dealt += MobBattleEffects.damage(v, u, damage, -1, f.card, f.casterEnemy);
                }
            }
            // Reports the total dealt even when it is 0.
            MobSpellSynergies.fieldDamage(v, f.casterEnemy, dealt);
            f.turns--;
            // The dead are collected after each field, before the next field picks its targets.
            MobBattleEffects.collectDead(v);
        }
        // Expiry is applied after every field has acted, so a field placed with 1 turn still acts
        // once.
        v.rowEffects.removeIf(f -> f.turns <= 0);
    }

    /**
     * Each field's hits are targets times 2 for storm or 1 otherwise, plus rime if it has any
     * target, times min(horizon, turns). The sum is positive when fields hurt the ally row or
     * boost the enemy row. A storm with one target, 3 turns and horizon 2 adds 4.
     */
    public static double forecast(MobBattleView v, int horizon) {
        double value = 0;
        for (var f : v.rowEffects) {
            int extra = f.kind.equals("frost_field") ? Math.min(2, MobBattleSynergies.board(v, f.casterEnemy).stream().mapToInt(u -> MobBattleSynergies.keyword(v, u, "rime")).sum()) : 0;
            double amount = (targets(v, f).size() * (f.kind.equals("storm_field") ? 2 : 1) + (targets(v, f).isEmpty() ? 0 : extra)) * Math.min(horizon, f.turns);
            value += (f.enemy == f.kind.equals("renewal_field") ? 1 : -1) * amount;
        }
        return value;
    }

    private MobRowEffects() {}
}
