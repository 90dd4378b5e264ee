/*
 * Draws the in-game roulette panel. The 3D scene fills the left stage. The sidebar shows the
 * result message once the game is done, then the risk odds, then a seat roster for multiplayer or
 * the bank, streak and reward tiers for solo, plus a turn countdown in the rr_ready phase. preview
 * draws only the scene, for the lobby. The sidebar helpers each return the next free y, so rows
 * stack without fixed offsets.
 */
package net.lorvifen.minigames.client;

import java.util.Comparator;
import java.util.Optional;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class RussianRouletteRenderer {
    private static final int TEXT = 0xFFE6EBEF;
    private static final int MUTED = 0xFFA8B5BF;
    private static final int SAFE = 0xFFACD5BC;

    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v, int x, int y, int w, int h) {
        GameUiSkin.drawClientMainPanel(g, x, y, w, h, 0xFF18212A, 0xFF657781);
        Font font = Minecraft.getInstance().font;
        RussianRouletteView state = v.russianRoulette;
        RussianRouletteUi.Layout r = RussianRouletteUi.layout(x, y, w, h);
        GameUiSkin.drawClientVerticalDivider(g, r.sideX() - 12, y + 10, h - 20, 0xFF657781);
        // The scene stops above the footer and is never given less than 24 px of height.
        RussianRouletteScene.draw(g, v, x + 8, y + 12, r.stageW() - 16, Math.max(24, r.footerY() - y - 19));

        int sx = r.sideX(), sw = r.sideW(), sy = y + 12;
        if (v.done) sy = line(g, Component.translatable("game.lorvifen_minigames." + v.message), sx, sy, sw, TEXT) + 8;
        sy = risk(g, d, sx, sy, sw);
        // Without roulette state, only the message and the odds are drawn.
        if (state == null) return;
        if (state.multiplayer) roster(g, v, sx, sy + 12, sw);
        else solo(g, d, v, sx, sy + 12, sw);
        if (!v.done && v.phase.equals("rr_ready")) {
            // Ticks become whole seconds rounded up: 21 ticks show 2, 20 show 1, and a negative
            // count shows 0.
            Component timer = Component.translatable("ui.lorvifen_minigames.rr_time_left", (Math.max(0, state.turnTicks) + 19) / 20);
            g.text(font, timer, x + r.stageW() - font.width(timer) - 4, r.footerY() + 6, MUTED, false);
        }
    }

    static void preview(GuiGraphicsExtractor g, GameView view, int x, int y, int w, int h) {
        RussianRouletteScene.draw(g, view, x, y, w, h);
    }

    private static int risk(GuiGraphicsExtractor g, GameDocument d, int x, int y, int w) {
        int py = line(g, text("rr_risk"), x, y, w, MUTED) + 3;
        Component odds = Component.translatable("ui.lorvifen_minigames.rr_risk_value", d.russianRoulette.capsules, d.russianRoulette.chambers);
        return line(g, odds, x, py, w, TEXT);
    }

    private static void roster(GuiGraphicsExtractor g, GameView v, int x, int y, int w) {
        RussianRouletteView s = v.russianRoulette;
        Font font = Minecraft.getInstance().font;
        y = line(g, text("rr_players"), x, y, w, MUTED) + 3;
        // Each row is at least 27 px tall and grows with the wrapped name. The seat whose turn it
        // is gets a highlight card, but only while the game is running.
        for (int i = 0; i < s.names.length; i++) {
            boolean turn = !v.done && s.turnSeat == i;
            Component name = Component.literal(s.names[i]);
            int nameH = FullLabelRows.textHeight(font, name, w - 18);
            int rh = Math.max(27, nameH + 16);
            if (turn) GameUiSkin.drawClientListCard(g, x - 4, y - 4, w + 8, rh, true, false);
            int color = s.alive[i] ? TEXT : 0xFF77838C;
            // Live seats show an arrow on their turn and a dot otherwise, and eliminated seats
            // show a grey cross.
            g.text(font, s.alive[i] ? (turn ? "▶" : "•") : "×", x, y, color, false);
            FullLabelRows.text(g, font, name, x + 12, y, w - 12, color, false);
            // The detail line goes by priority: winner once the game is done, then spectating for
            // eliminated seats, then current turn, and otherwise the seat's stake.
            Component detail = v.done && s.winner == i ? text("rr_winner_label")
                    : !s.alive[i] ? text("rr_spectating")
                    : !v.done && s.turnSeat == i ? text("rr_current_turn")
                    : Component.translatable("ui.lorvifen_minigames.score_value", s.stakes[i]);
            // copy gives a mutable component, so the local-player marker can be appended to it.
            if (i == s.localSeat) detail = detail.copy().append(" · ").append(text("rr_you"));
            FullLabelRows.text(g, font, detail, x + 12, y + nameH + 2, w - 12, s.alive[i] ? MUTED : 0xFF77838C, false);
            y += rh + 2;
        }
    }

    private static void solo(GuiGraphicsExtractor g, GameDocument d, GameView v, int x, int y, int w) {
        RussianRouletteView s = v.russianRoulette;
        // Solo play reads seat 0 for the bank and for the safe-pull streak.
        int score = s.stakes[0];
        int safe = s.safePulls[0];
        y = line(g, text(v.done ? "rr_final_score" : "rr_bank_value"), x, y, w, MUTED) + 1;
        Font font = Minecraft.getInstance().font;
        // The score is drawn at double size inside its own matrix push, and y then advances 24 px
        // to clear it.
        g.pose().pushMatrix();
        PortGui.translate(g, x, y);
        PortGui.scale(g, 2.0, 2.0);
        g.text(font, Integer.toString(score), 0, 0, TEXT, false);
        g.pose().popMatrix();
        y += 24;
        y = line(g, Component.translatable("ui.lorvifen_minigames.rr_streak", safe, d.russianRoulette.maxSafePulls), x, y, w, MUTED) + 8;
        y = line(g, text("rr_current_reward"), x, y, w, TEXT) + 2;
        y = reward(g, d, score, x, y, w) + 10;
        if (!v.done) {
            // Previews the score that one more safe pull would give and the reward tier that score
            // would reach.
            y = line(g, Component.translatable("ui.lorvifen_minigames.rr_next_value", d.russianRoulette.score(safe + 1)), x, y, w, SAFE) + 2;
            reward(g, d, d.russianRoulette.score(safe + 1), x, y, w);
        }
    }

    /**
     * Returns the y just below the wrapped text, plus a 3 px gap.
     */
    private static int line(GuiGraphicsExtractor g, Component value, int x, int y, int width, int color) {
        Font font = Minecraft.getInstance().font;
        FullLabelRows.text(g, font, value, x, y, width, color, false);
        return y + FullLabelRows.textHeight(font, value, width) + 3;
    }

    private static int reward(GuiGraphicsExtractor g, GameDocument d, int score, int x, int y, int width) {
        // Chooses the reward with the highest threshold not above score, so thresholds 10 and 50
        // give the 10 tier for a score of 30 and no tier for a score of 5.
        Optional<GameDocument.Reward> tier = d.rewards.stream().filter(r -> r.threshold <= score)
                .max(Comparator.comparingInt(r -> r.threshold));
        if (tier.isEmpty()) return line(g, text("rr_no_reward"), x, y, width, MUTED);
        GameDocument.Reward r = tier.get();
        Font font = Minecraft.getInstance().font;
        // A plain panel replaces the skinned slot when the skin draw returns false.
        if (!MinigamesUiSkinRenderer.drawClientScaledItemSlot(g, x, y, 20, 20)) {
            GameUiSkin.drawClientPanel(g, x, y, 20, 20, 0xFF101820, 0xFF657781);
        }
        g.item(RewardDisplay.stack(r), x + 2, y + 2);
        Component label = Component.translatable("ui.lorvifen_minigames.rr_reward_count", r.count, RewardDisplay.name(r));
        // The row is at least 20 px tall, to match the item slot.
        int height = Math.max(20, FullLabelRows.textHeight(font, label, width - 27));
        FullLabelRows.cell(g, font, label, x + 27, y, width - 27, height, TEXT, false);
        return y + height;
    }

    private static Component text(String key) {
        return Component.translatable("ui.lorvifen_minigames." + key);
    }

    private RussianRouletteRenderer() {
    }
}
