/*
 * Records one press on a hand card: the card, its hand index, a copy of the hand and the turn
 * serial taken at the start. move() tracks the pointer, and drop() or place() then return an
 * encoded play only if the pointer travelled far enough and the battle state still matches what
 * was captured, otherwise -1.
 */
package net.lorvifen.minigames.client;

import java.util.List;

import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleView;

/** Stable identity for one inspectable click-or-drag gesture from a hand socket. */
final class MobCardDrag {
    final int index;
    final int card;
    final int turn;
    final List<Integer> hand;
    final double startX;
    final double startY;
    final double offsetX;
    final double offsetY;
    double x;
    double y;
    boolean moved;

    MobCardDrag(MobBattleRenderer.Layout field, MobBattleView v, int index, double x, double y) {
        this.index = index;
        this.card = v.hand.get(index);
        this.hand = List.copyOf(v.hand);
        this.turn = v.turnSerial;
        this.startX = x;
        this.x = x;
        this.startY = y;
        this.y = y;
        // The grab offset is the pointer's position relative to the card's slot, so the dragged
        // card keeps the point where it was picked up.
        this.offsetX = x - field.handCardX(hand.size(), index);
        this.offsetY = y - field.handY();
    }

    void move(double x, double y) {
        this.x = x;
        this.y = y;
        // The |= latches the flag: once the pointer has travelled 3px or more, returning to the
        // start does not turn the drag back into a click.
        this.moved |= Math.hypot(x - startX, y - startY) >= 3;
    }

    /**
     * Any change to the hand, a new turn serial, a pass, an already played card or a pending
     * choice makes the gesture invalid.
     */
    boolean valid(MobBattleView v) {
        return v.turn == 0
                && v.turnSerial == turn
                && !v.passed
                && !v.cardPlayed
                && v.pending == null
                && hand.equals(v.hand);
    }

    int drop(MobBattleRenderer.Layout field, MobBattleView v, double x, double y) {
        return drop(v, x, y, field.rowHit(x, y));
    }

    /**
     * Encodes the play as index * 2 + row; index 3 dropped on row 1 gives 7.
     */
    int drop(MobBattleView v, double x, double y, int row) {
        move(x, y);
        return moved && valid(v) && row >= 0
                && MobBattleEffects.canPlay(v, card, row, false)
                ? index * 2 + row
                : -1;
    }

    /**
     * A socket encodes row socket / 9 and column socket % 9, and the result is index * 18 +
     * socket; index 2 on socket 11 (row 1, column 2) gives 47.
     */
    int place(MobBattleView v, double x, double y, int socket) {
        move(x, y);
        return moved && valid(v) && socket >= 0
                && MobBattlePlacement.canPlace(v, card, socket / 9, socket % 9, false)
                ? index * 18 + socket
                : -1;
    }
}
