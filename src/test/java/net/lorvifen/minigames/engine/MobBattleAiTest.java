/*
 * Drives a mob-card battle against a built-in practice AI profile through deck selection, mulligan
 * and turns, letting the engine's NPC AI act after each tick, then checks the end state and score.
 * A second test calls MobBattleEffects.damage directly on a hand-built view. Custom cards
 * installed in MobCustomCards outlive a single test, so clear() runs after each one to keep them
 * from leaking into the next.
 */
package net.lorvifen.minigames.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GamePresets;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobDeckEnvironment;

/** A MWENT battle against a built-in AI profile, driven as GameServer drives it. */
class MobBattleAiTest {
    @AfterEach
    void clear() { MobCustomCards.clear(); }

    @Test
    void battleAgainstABuiltInAiPlaysToTheEnd() {
        // A designer card from the library joins every battle's catalog.
        MobCustomCards.install(List.of(MobCustomCards.placeholder(MobCustomCards.FIRST)));
        // practice turns the preset into a match against the named profile, whose faction becomes
        // the opponent's faction.
        GameDocument document = MobAiProfiles.practice(GamePresets.load("mob_battle"), "ai_nevra_ciri");
        assertEquals(MobAiProfiles.entry("ai_nevra_ciri").faction(), document.mobBattle.opponentFaction);
        GameEngine engine = new GameEngine(document, 21, MobDeckEnvironment.VANILLA);
        assertTrue(engine.battleCatalog().contains(MobCustomCards.FIRST));
        engine.input("deck_select", 0);
        engine.input("start_battle", 0);
        assertEquals("mulligan", engine.phase());
        engine.input("redraw", 0);
        engine.input("ready", 0);
        int aiMoves = 0;
        for (int tick = 0; tick < 12_000 && !engine.done(); tick++) {
            if (engine.phase().equals("battle")) {
                MobBattleView b = engine.view().battle;
                // Our side acts only on turn 0, before passing and with no choice open. It
                // resolves a pending target first, then ends the turn after a play, plays card 0
                // while it has fewer than 4 allies and cards in hand, and otherwise passes.
                if (b.turn == 0 && !b.passed && b.choice == null) {
                    if (b.pending != null) {
                        var targets = MobBattleEffects.targets(b, b.pending);
                        // The first listed target is used; if the list is empty nothing is sent on
                        // this tick.
                        if (!targets.isEmpty()) engine.input("target", targets.get(0).uid);
                    } else if (b.cardPlayed) engine.input("end_turn", 0);
                    else if (b.allies.size() < 4 && !b.hand.isEmpty()) engine.input("play", 0);
                    else engine.input("pass", 0);
                }
            }
            engine.tick(false);
            // The AI runs only when npcAiReady allows it, and each true return from runNpcAi
            // counts as a move, of which there must be at least one.
            if (engine.npcAiReady() && engine.runNpcAi()) aiMoves++;
        }
        GameView view = engine.view();
        assertTrue(view.done);
        assertTrue(aiMoves > 0);
        // The battle ends after two round wins by either side or by round 3; the score is 100 only
        // when our side won more rounds.
        assertTrue(view.battle.wins >= 2 || view.battle.enemyWins >= 2 || view.battle.round >= 3);
        assertEquals(view.battle.wins > view.battle.enemyWins ? 100 : 0, view.score);
        assertTrue(List.of("win", "lose", "battle_draw").contains(view.message));
    }

    @Test
    void bloodthirstHitsHarderWhileTheAttackersSideHoldsAWoundedUnit() {
        var view = new MobBattleView();
        view.cards = List.of(new MobCards.Card(64, 0, "minecraft:zombie", 5, "none", 0, "minecraft:paper", 5, false,
                "none", 0, false, 0, false, "Reaver", "", "", null,
                new MobCardMechanics(List.of(), List.of(new MobCardMechanics.Keyword("bloodthirst", 1)), null)));
        var attacker = new MobBattleView.Unit(64, 5, 0, false);
        var wounded = new MobBattleView.Unit(64, 2, 1, false);
        var victim = new MobBattleView.Unit(64, 5, 0, false);
        attacker.uid = 1; wounded.uid = 2; victim.uid = 3;
        view.allies.addAll(List.of(attacker, wounded));
        view.enemies.add(victim);
        // Damage of 1 takes the victim from 5 to 2, a loss of 3, because the attacker has
        // bloodthirst and its own side holds the wounded unit.
        MobBattleEffects.damage(view, victim, 1, attacker.uid, 64, true);
        assertEquals(2, victim.power);
    }
}
