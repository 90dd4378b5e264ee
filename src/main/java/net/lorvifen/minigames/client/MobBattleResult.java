/*
 * Draws the end-of-round summary over the battle field, but only while the game is in the
 * "round_end" phase and not finished. Heights are worked out first from the wrapped result text
 * and names, so the whole block can be centred in the field before anything is drawn. Drawing runs
 * top to bottom: a header with the round number and the result, two side-by-side panels (player on
 * the left, enemy on the right) with name, portrait, enlarged score and win icons, and a footer
 * counting down to the next round.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class MobBattleResult {
    static void draw(GuiGraphicsExtractor graphics, GameView game, MobBattleRenderer.Layout layout,
            MobBattleParticipants actors) {
        if (game.done || !game.phase.equals("round_end")) return;
        MobBattleView view = game.battle;
        Font font = Minecraft.getInstance().font;
        // A tie is strictly equal scores, so on a tie enemy is false and the winner name is never
        // looked up.
        boolean tie = view.lastPlayerScore == view.lastEnemyScore;
        boolean enemy = view.lastEnemyScore > view.lastPlayerScore;
        // In non-pvp play, an enemy win uses a fixed opponent line with no name; otherwise the
        // winner's name fills the text.
        Component result = tie ? MobBattleRenderer.text("battle_result_tie")
                : enemy && !game.pvp
                        ? MobBattleRenderer.text("battle_result_opponent_winner")
                        : MobBattleRenderer.text("battle_result_winner", actors.name(enemy));
        // The width is capped at 480 and keeps 20 px free on each side; for a field width of 400,
        // w is 360 and each panel half is 175.
        int w = Math.min(layout.w() - 40, 480);
        int gap = 10, half = (w - gap) / 2;
        // Two wrapped result lines give a header of 52: the round label sits at y+9 and the result
        // lines start at y+25, each 11 px apart.
        int header = 30 + font.split(result, w - 24).size() * 11;
        // both name columns share the height of the taller one
        int nameHeight = Math.max(font.split(actors.name(false), half - 20).size(),
                game.pvp ? font.split(actors.name(true), half - 20).size() : 0) * 10;
        // The participant panel leaves room for the names, the 48-high portrait starting at
        // nameHeight+18, and the win icons 24 px above its bottom edge.
        int ph = nameHeight + 94;
        // The extra 48 px is the 8 px gap above the panels, the 8 px gap below them and the 32 px
        // footer.
        int h = header + ph + 48;
        int x = layout.x() + (layout.w() - w) / 2, y = layout.y() + (layout.h() - h) / 2;
        int color = tie ? 0xFFE1D2A5 : enemy ? 0xFFFFA38D : 0xFF9DE6C5;
        graphics.fill(layout.x(), layout.y(), layout.x() + layout.w(), layout.y() + layout.h(),
                0x98101820);
        panel(graphics, x, y, w, header);
        GameText.centered(graphics, font, MobBattleRenderer.text("battle_round_number", view.round), x + w / 2,
                y + 9, 0xFFBEC9D6);
        int ty = y + 25;
        for (FormattedCharSequence line : font.split(result, w - 24)) {
            graphics.text(font, line, x + (w - font.width(line)) / 2, ty, color, false);
            ty += 11;
        }
        int by = y + header + 8;
        for (boolean npc : new boolean[] {false, true}) {
            int px = npc ? x + half + gap : x;
            panel(graphics, px, by, half, ph);
            // Outside pvp, the enemy panel has no name and its portrait is drawn with the final
            // flag set.
            Component name = npc && !game.pvp ? Component.empty()
                    : actors.name(npc);
            int nameY = by + 10;
            for (FormattedCharSequence line : font.split(name, half - 20)) {
                graphics.text(font, line, px + (half - font.width(line)) / 2, nameY, 0xFFE5EAF1,
                        false);
                nameY += 10;
            }
            actors.draw(graphics, npc, px + 18, by + nameHeight + 18,
                    46, 48, npc && !game.pvp);
            // The push and pop keep the translate and 3x scale on the score digits only, so the
            // win icons after them draw at normal size.
            graphics.pose().pushMatrix();
            PortGui.translate(graphics, px + half * 2 / 3,
                    by + nameHeight + 26, 2.0);
            PortGui.scale(graphics, 3.0, 3.0);
            // On a tie, both scores use the tie colour; otherwise the winning side's score gets a
            // different colour from the losing side's.
            GameText.centered(graphics, font, "" + (npc ? view.lastEnemyScore : view.lastPlayerScore),
                    0, 0, tie ? 0xFFE1D2A5 : enemy == npc ? 0xFF9DE6C5 : 0xFFBEC9D6);
            graphics.nextStratum();
            graphics.pose().popMatrix();
            MobMatchIcons.wins(graphics, npc ? view.enemyWins : view.wins,
                    px + half / 2 - 20, by + ph - 24, 16, 8);
        }
        int fy = by + ph + 8;
        panel(graphics, x, fy, w, 32);
        Component next = MobBattleRenderer.text("battle_next_in", MobBattleClock.seconds(view.phaseTicksLeft));
        GameRenderer.item(graphics, "minecraft:clock", x + 12, fy + 8, 16);
        GameText.centered(graphics, font, next, x + w / 2, fy + 12, 0xFFF0D49A);
    }

    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        MobUiSurfaces.region(g, x, y, w, h);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private MobBattleResult() {
    }
}
