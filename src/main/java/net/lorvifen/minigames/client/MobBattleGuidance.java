/*
 * Draws targeting hints for battle orders. ready checks whether a unit's order could hit anything
 * right now. ring and order frame units with pulsing corner brackets. aim draws a curved arrow
 * from the pending order's source to the hovered or first legal target, and prompt and targetColor
 * describe that pending order.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattleSynergies;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MobBattleGuidance {
    /**
     * Ready only if the effect rules allow the order and a trial Pending finds at least one
     * target. The trial is built from the card's order, its target kind, the synergy-adjusted
     * amount and the unit's uid and row.
     */
    static boolean ready(MobBattleView v, MobBattleView.Unit u) {
        if (!MobBattleEffects.orderReady(v, u)) {
            return false;
        }
        MobCards.Card card = v.card(u.card);
        return !MobBattleEffects.targets(v, new MobBattleView.Pending(card.order(),
                MobBattleEffects.target(card.order()),
                MobBattleSynergies.orderAmount(v, u), u.uid, u.row, false)).isEmpty();
    }

    /**
     * Requires a pending order; the action text, filled with the amount, is nested inside the aim
     * text chosen by target kind.
     */
    static Component prompt(MobBattleView v) {
        MobBattleView.Pending p = v.pending;
        return MobBattleRenderer.text("battle_aim_" + p.target,
                MobBattleRenderer.text("battle_action_" + p.effect, p.amount));
    }

    /**
     * Enemy-targeting orders aim in red; all others, and no pending order, use green.
     */
    static int targetColor(MobBattleView v) {
        return v.pending != null && v.pending.target.equals("enemy")
                ? 0xFFFFA38D : 0xFF9DE6C5;
    }

    static void ring(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Corner brackets grow and shrink in a three-step pulse.
        int pulse = (int) ((System.nanoTime() / 220_000_000L) % 3);
        g.outline(x - 1, y - 1, w + 2, h + 2, color);
        // The pulse cycles 0, 1, 2 every 220 ms, so each bracket arm is 5, 6 or 7 pixels long.
        int len = 5 + pulse;
        for (int dx : new int[] {0, w - 1}) {
            for (int dy : new int[] {0, h - 1}) {
                int cx = x + dx;
                int cy = y + dy;
                // Each corner gets a 3-pixel-thick L: the first fill is the horizontal arm and the
                // second the vertical one, both pointing inward.
                g.fill(cx - (dx == 0 ? 1 : len - 1), cy - 1,
                        cx + (dx == 0 ? len : 2), cy + 2, color);
                g.fill(cx - 1, cy - (dy == 0 ? 1 : len - 1),
                        cx + 2, cy + (dy == 0 ? len : 2), color);
            }
        }
    }

    static void order(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        ring(g, x, y, w, h, 0xFFF0D49A);
        // A small dark tab in the top-right corner carries an exclamation mark.
        g.fill(x + w - 9, y + 2, x + w - 1, y + 13, 0xFF17212A);
        g.text(Minecraft.getInstance().font, "!", x + w - 7, y + 3,
                0xFFF0D49A, false);
    }

    static void aim(GuiGraphicsExtractor g, GameView game, MobBattleRenderer.Layout l, int mx, int my) {
        MobBattleView v = game.battle;
        MobBattleView.Pending p = v.pending;
        // Only the player's own targeted orders during their turn get an arrow; enemy orders and
        // grave-targeting orders draw none.
        if (!game.phase.equals("battle") || game.done || v.turn != 0 ||
                v.passed || p == null || p.enemy || p.target.equals("grave")) {
            return;
        }
        var targets = MobBattleEffects.targets(v, p);
        // The source defaults to below the field's centre. An allied source unit replaces it, and
        // so does the leader button when there is neither a source unit nor a source card.
        int sx = l.fieldX() + l.fieldW() / 2;
        int sy = l.handY() + 30;
        for (MobBattleView.Unit u : v.allies) {
            if (u.uid == p.source) {
                var row = v.allies.stream().filter(ally -> ally.row == u.row).toList();
                sx = l.unitX(row.size(), row.indexOf(u)) + l.cardWidth() / 2;
                // Allied units sit two layout rows below the enemy rows, hence row + 2.
                sy = l.rowY(u.row + 2) + l.cardHeight() / 2;
            }
        }
        if (p.source < 0 && p.sourceCard < 0) {
            var b = MobBattleControls.leader(l);
            sx = b.cx();
            sy = b.cy();
        }

        int tx = mx;
        int ty = my;
        boolean valid = false;
        // When the pointer leaves the field area, the arrow snaps to the first legal target, and
        // nothing is drawn if there is none.
        if (mx < l.fieldX() || mx >= l.fieldX() + l.fieldW() ||
                my < l.rowY(0) || my >= l.handY() + 70) {
            if (targets.isEmpty()) {
                return;
            }
            MobBattleView.Unit u = targets.get(0);
            boolean enemy = v.enemies.contains(u);
            var row = (enemy ? v.enemies : v.allies).stream()
                    .filter(other -> other.row == u.row).toList();
            tx = l.unitX(row.size(), row.indexOf(u)) + l.cardWidth() / 2;
            // Enemy rows are mirrored, so enemy row 0 maps to layout row 1, nearest the allied
            // rows.
            ty = l.rowY(enemy ? 1 - u.row : u.row + 2) + l.cardHeight() / 2;
        }
        var inspected = MobBattleRenderer.inspect(l, v, mx, my);
        // Hovering a legal target snaps the arrow to its centre and marks the aim valid, which
        // switches to the target colour and adds a box.
        if (inspected != null && inspected.unit() != null &&
                targets.stream().anyMatch(target -> target.uid == inspected.unit().uid)) {
            MobBattleView.Unit u = inspected.unit();
            boolean enemy = v.enemies.contains(u);
            var row = (enemy ? v.enemies : v.allies).stream()
                    .filter(other -> other.row == u.row).toList();
            tx = l.unitX(row.size(), row.indexOf(u)) + l.cardWidth() / 2;
            ty = l.rowY(enemy ? 1 - u.row : u.row + 2) + l.cardHeight() / 2;
            valid = true;
        }

        int color = valid ? targetColor(v) : 0xFF8496A5;
        // Quadratic Bézier sampled as 40 dots, with its control point midway across and 35 pixels
        // above the higher endpoint; endpoints at y 200 and 120 put the control point at y 85.
        double bend = Math.min(sy, ty) - 35;
        g.nextStratum();
        g.pose().pushMatrix();
        // Pushed forward in depth so the arrow draws over the cards.
        PortGui.translate(g, 0.0, 0.0, 300.0);
        for (int i = 1; i <= 40; i++) {
            double t = i / 40D;
            double q = 1 - t;
            int x = (int) (q * q * sx + 2 * q * t * ((sx + tx) / 2D) + t * t * tx);
            int y = (int) (q * q * sy + 2 * q * t * bend + t * t * ty);
            g.fill(x - 1, y - 1, x + 2, y + 2, color);
        }
        g.horizontalLine(tx - 6, tx + 6, ty, color);
        g.verticalLine(tx, ty - 6, ty + 6, color);
        if (valid) {
            g.outline(tx - 9, ty - 9, 19, 19, color);
        }
        g.nextStratum();
        g.pose().popMatrix();
    }

    private MobBattleGuidance() {}
}
