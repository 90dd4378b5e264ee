/*
 * Draws a clock icon and an m:ss countdown label at the top of the screen during the battle and
 * mulligan phases. The label text depends on spectator status, the phase, PvP readiness and whose
 * turn it is.
 */
package net.lorvifen.minigames.client;

import java.util.Locale;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Countdown clock shown during the battle and mulligan phases, including for spectators. */
final class MobBattleClock {
    /**
     * Rounds ticks up to whole seconds at 20 ticks each: 21 gives 2, 20 gives 1, and 0 or negative
     * gives 0.
     */
    static int seconds(int ticks) { return Math.max(0, (ticks + 19) / 20); }

    static void draw(GuiGraphicsExtractor g, GameView game) { draw(g, game, 16); }

    static void draw(GuiGraphicsExtractor g, GameView game, int x) {
        // Draws nothing once the game is done or outside the two timed phases.
        if (game.done || (!game.phase.equals("battle") && !game.phase.equals("mulligan"))) return;
        MobBattleView v = game.battle;
        // Battle counts down the current turn, while mulligan counts down the whole phase.
        int ticks = game.phase.equals("battle") ? v.turnTicksLeft : v.phaseTicksLeft;
        int seconds = seconds(ticks);
        // Spectators always get their own label. In mulligan, a PvP player who is already ready
        // sees the waiting text and everyone else the redraw text. In battle, turn 0 is the local
        // player. Seconds are shown as m:ss, so 75 becomes 1:15.
        Component label = MobBattleRenderer.text(
                game.spectator ? "table_clock_spectator" : game.phase.equals("mulligan")
                        ? game.pvp && game.localReady ? "table_clock_waiting" : "battle_clock_redraw"
                        : v.turn == 0 ? "battle_clock_player" : "battle_clock_enemy",
                String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        GameRenderer.item(g, "minecraft:clock", x, 18, 16);
        // The text colour changes once 10 or fewer seconds remain.
        g.text(Minecraft.getInstance().font, label, x + 22, 22, seconds <= 10 ? 0xFFFFB080 : 0xFFE5EAF1, false);
    }

    private MobBattleClock() {}
}
