package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MobBattlePlacement {
    /** 한 줄의 전열 슬롯 수. */
    public static final int SLOTS = 9;
    /**
     * True means the card lands on the enemy board. Disloyal cards, and non-unit cards with
     * hostile row or area effects, flip to the opposing side.
     */
    public static boolean side(MobBattleView v, int card, boolean enemy) {
        var c = v.card(card);
        return enemy ^ (c.mechanics().has("disloyal")
                || !c.unit() && (MobRowEffects.hostile(c.effect()) || MobAreaEffects.row(c.effect())));
    }
    public static List<MobBattleView.Unit> board(MobBattleView v, int card, boolean enemy) {
        return side(v, card, enemy) ? v.enemies : v.allies;
    }
    /** 손패 인덱스와 row·슬롯을 하나의 값으로 묶는다. */
    public static int encode(int hand, int row, int slot) { return hand * SLOTS * 2 + row * SLOTS + slot; }
    /** 범위 밖 row는 항상 비어 있지 않은 것으로 보아 가장 가까운 빈 칸 탐색이 실제 좌표만 돌려주게 한다. */
    public static boolean free(List<MobBattleView.Unit> board, int row, int slot) {
        return row >= 0 && row < 2 && slot >= 0 && slot < SLOTS
                && board.stream().noneMatch(u -> u.row == row && u.slot == slot);
    }
    /** 선택한 칸과 가장 가까운 빈 칸을 찾는다. -1은 해당 row 보드가 가득 찼다는 뜻이다. */
    public static int nearest(List<MobBattleView.Unit> board, int row, int preferred) {
        int result = -1, distance = Integer.MAX_VALUE;
        for (int i = 0; i < SLOTS; i++)
            if (free(board, row, i) && Math.abs(i - preferred) < distance) {
                result = i;
                distance = Math.abs(i - preferred);
            }
        return result;
    }
    /** 칸 번호가 범위 밖이거나 겹치는 유닛을 중앙에서 가장 가까운 빈 칸으로 옮긴다. */
    public static void normalize(List<MobBattleView.Unit> board) {
        for (int row = 0; row < 2; row++) {
            var used = new HashSet<Integer>();
            var pending = new ArrayList<MobBattleView.Unit>();
            for (var u : board)
                if (u.row == row && (u.slot < 0 || u.slot >= SLOTS || !used.add(u.slot))) {
                    u.slot = -1;
                    pending.add(u);
                }
            for (var u : pending) u.slot = nearest(board, row, SLOTS / 2);
        }
    }
    /** 레이아웃을 끝낸 보드에서 실제 전열 칸을 구한다. */
    public static int slot(List<MobBattleView.Unit> board, MobBattleView.Unit unit) {
        // Fallback that centres the row. With 3 units in the row, index 1 gives (9-3)/2 + 1 = 4,
        // clamped to 0..8.
        if (unit.slot >= 0 && unit.slot < SLOTS) return unit.slot;
        var row = board.stream().filter(u -> u.row == unit.row).toList();
        return Math.max(0, Math.min(SLOTS - 1, (SLOTS - row.size()) / 2 + row.indexOf(unit)));
    }
    public static boolean canPlace(MobBattleView v, int card, int row, int slot, boolean enemy) {
        // Non-unit, non-persistent cards other than resurrect skip the free-slot check. All others
        // need an empty slot on the board they land on.
        return slot >= 0 && slot < SLOTS && MobBattleEffects.canPlay(v, card, row, enemy)
                && (!v.card(card).unit()
                    && !v.card(card).authored().advanced.persistent()
                    && !v.card(card).effect().equals("resurrect")
                    || free(board(v, card, enemy), row, slot));
    }
    private MobBattlePlacement() {}
}
