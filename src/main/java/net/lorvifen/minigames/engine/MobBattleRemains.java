/*
 * Tracks husk markers left on board cells and spends them. Each marker is stored as `row * SLOTS +
 * slot` in a per-side set. `fallen` and `seed` add markers, while `played`, `hatch` and `harvest`
 * remove them for boosts or summons. `nearby` finds the closest marker within one slot of a unit
 * in its row.
 */
package net.lorvifen.minigames.engine;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** 전열의 유해 표식을 관리하고 강화·소환 자원으로 소모한다. */
public final class MobBattleRemains {
    /**
     * Returns the live set, so adding to or removing from the result changes the view directly.
     */
    public static Set<Integer> slots(MobBattleView v, boolean enemy) {
        return enemy ? v.enemyHusks : v.husks;
    }
    /**
     * Only a real unit of faction 6 that is not a token, not doomed and still has a slot leaves a
     * husk.
     */
    public static void fallen(MobBattleView v, MobBattleView.Unit u, boolean enemy) {
        if (!v.card(u).unit() || (enemy ? v.opponentFaction : v.faction) != 6
                || u.token || u.doomed || u.slot < 0) return;
        // The cell is encoded as row times 9 plus slot; for example, row 1, slot 4 is stored as
        // 13.
        slots(v, enemy).add(u.row * MobBattlePlacement.SLOTS + u.slot);
        v.cueCard("remains", u.card, enemy, u.row, u.slot, MobBattlePlacement.SLOTS, 1);
    }
    /**
     * Returns the encoded husk in the unit's row whose slot differs by at most one, preferring the
     * smallest distance, or -1 if none. With `empty`, the husk's cell must also hold no unit.
     */
    private static int nearby(MobBattleView v, MobBattleView.Unit u, boolean enemy, boolean empty) {
        return slots(v, enemy).stream().filter(s -> s / MobBattlePlacement.SLOTS == u.row
                && Math.abs(s % MobBattlePlacement.SLOTS - u.slot) <= 1
                && (!empty || MobBattlePlacement.free(MobBattleSynergies.board(v, enemy), u.row, s % MobBattlePlacement.SLOTS)))
                .min(Comparator.comparingInt(s -> Math.abs(s % MobBattlePlacement.SLOTS - u.slot))).orElse(-1);
    }
    /**
     * A scavenge amount of zero or less, or no adjacent husk, does nothing; otherwise one husk is
     * consumed to boost the unit by that amount.
     */
    public static void played(MobBattleView v, MobBattleView.Unit u, boolean enemy) {
        int amount = MobBattleSynergies.keyword(v, u, "scavenge"), slot = nearby(v, u, enemy, false);
        if (amount <= 0 || slot < 0) return;
        slots(v, enemy).remove(slot);
        MobBattleEffects.apply(v, u, "boost", amount, u.uid, u.card, enemy);
        v.cueGlobal("remains_use", enemy, 1);
    }
    /** 인접한 빈 칸의 유해를 소모해 그 자리에 동료 토큰을 부화시킨다. */
    public static void hatch(MobBattleView v, MobBattleView.Unit u, boolean enemy) {
        // Hatching needs an incubate amount, an adjacent husk on an empty cell, and a companion
        // card that is in the catalog and not unavailable; only then is the husk consumed.
        int amount = MobBattleSynergies.keyword(v, u, "incubate"), slot = nearby(v, u, enemy, true);
        var c = v.card(u);
        var companion = c.mechanics().companion();
        if (amount <= 0 || slot < 0 || companion == null
                || !v.catalog().contains(companion) || v.unavailableCards.contains(companion)) return;
        slots(v, enemy).remove(slot);
        var token = MobBattleActions.create(v, companion, u.row, true, amount);
        // The token takes the husk's own slot, which `nearby` already checked was free.
        token.slot = slot % MobBattlePlacement.SLOTS;
        MobBattleSynergies.board(v, enemy).add(token);
        v.cue("summon", token, amount, u.uid, u.card, enemy);
        v.cueGlobal("remains_use", enemy, 1);
    }
    /**
     * Checks the up to three cells around the unit, clamped to slots 0 through 8, for one that is
     * both empty and without a husk.
     */
    public static boolean canSeed(MobBattleView v, MobBattleView.Unit u, boolean enemy) {
        for (int slot = Math.max(0, u.slot - 1); slot <= Math.min(MobBattlePlacement.SLOTS - 1, u.slot + 1); slot++)
            if (MobBattlePlacement.free(MobBattleSynergies.board(v, enemy), u.row, slot)
                    && !slots(v, enemy).contains(u.row * MobBattlePlacement.SLOTS + slot)) return true;
        return false;
    }
    /**
     * Scans left to right and marks the first qualifying cell. `Set.add` returning false skips
     * cells that already have a husk.
     */
    public static void seed(MobBattleView v, MobBattleView.Unit u, boolean enemy) {
        for (int slot = Math.max(0, u.slot - 1); slot <= Math.min(MobBattlePlacement.SLOTS - 1, u.slot + 1); slot++)
            if (MobBattlePlacement.free(MobBattleSynergies.board(v, enemy), u.row, slot)
                    && slots(v, enemy).add(u.row * MobBattlePlacement.SLOTS + slot)) {
                v.cueCard("remains", u.card, enemy, u.row, slot, MobBattlePlacement.SLOTS, 1);
                return;
            }
    }
    /**
     * Removes up to `maximum` husks in the row, then boosts every unit of that side in the row by
     * the number actually removed.
     */
    public static void harvest(MobBattleView v, boolean enemy, int row, int maximum, int card) {
        int used = 0;
        // Iterates a snapshot so that removing from the set during the loop does not disturb the
        // iteration.
        for (int slot : List.copyOf(slots(v, enemy))) if (slot / MobBattlePlacement.SLOTS == row && used < maximum) {
            slots(v, enemy).remove(slot);
            used++;
        }
        if (used <= 0) return;
        for (var u : MobBattleSynergies.board(v, enemy))
            if (u.row == row) MobBattleEffects.apply(v, u, "boost", used, -1, card, enemy);
        v.cueGlobal("remains_use", enemy, used);
    }
    private MobBattleRemains() {}
}
