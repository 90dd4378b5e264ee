package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.MobLeaders;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J4k, J21 and J4j on the client through the Fabric start: the battle, tutorial and Russian-roulette screens driven
 * with the host's clicks, drags and keys; each step is checked in the view the screen shows after the server's reply.
 */
class GameScreensTest {
    @TempDir Path game;

    @Test void j4kBattleScreenPlaysAgainstTheBuiltInAi() throws Exception { HostRun.fork(game, GameScreensTest.class, "battle"); }
    @Test void j21TutorialLessonsAreCompletedThroughTheGuide() throws Exception { HostRun.fork(game, GameScreensTest.class, "tutorial"); }
    @Test void j4jRussianRouletteScreenPullsAndBanks() throws Exception { HostRun.fork(game, GameScreensTest.class, "russianRoulette"); }

    static Main host;
    static final Minecraft mc = Minecraft.getInstance();

    static String run(String action) { return HostRun.run(host, action); }

    /** Press and release at x, y with the button (0 left, 1 right), then a tick (the server takes 12 packets a tick). */
    static String click(double x, double y, int button) {
        String at = (int) x + " " + (int) y;
        return run("click " + at + " " + button) + run("release " + at) + run("tick 1");
    }

    /** Clicks the middle of the first visible, active widget labelled with the ui key. */
    static String press(String key) {
        for (var child : mc.gui.screen().children())
            if (child instanceof AbstractWidget w && w.visible && w.active && w.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals("ui.lorvifen_minigames." + key))
                return click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
        throw new AssertionError("no active " + key + " on " + mc.gui.screen());
    }

    static GameView view() { return ((GameRuntimeScreen) mc.gui.screen()).view(); }

    static MobBattleScreen screen() { return assertInstanceOf(MobBattleScreen.class, mc.gui.screen()); }

    static String clickHand(int index, int button) {
        MobBattleRenderer.Layout f = screen().battlefield();
        return click(f.handCardX(view().battle.hand.size(), index) + 24, f.handY() + 35, button);
    }

    static MobBattleControls.Box unit(MobBattleView b, MobBattleView.Unit u, boolean enemy) {
        MobBattleRenderer.Layout f = screen().battlefield();
        return new MobBattleControls.Box(f.unitX(9, MobBattlePlacement.slot(enemy ? b.enemies : b.allies, u)), f.rowY(enemy ? 1 - u.row : 2 + u.row) + 1, f.cardWidth(), f.cardHeight());
    }

    /** A hand card that is a plain unit needing no target, and a free socket on the flat field for it. */
    static int[] playable(MobBattleView b) {
        for (int i = 0; i < b.hand.size(); i++) {
            int id = b.hand.get(i);
            if (!MobBattleEffects.target(b.card(id).effect()).equals("none") || !b.card(id).unit() || MobBattlePlacement.side(b, id, false)) continue;
            for (int socket = 0; socket < 18; socket++) if (MobBattlePlacement.canPlace(b, id, socket / 9, socket % 9, false)) return new int[] {i, socket};
        }
        return null;
    }

    static void battle() throws Exception {
        // The flat field of the settings screen (the entity models draw nothing here).
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/lorvifen_minigames-client.json"), "{\"entityModels\":false}");
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame play mob_battle");
        press("start_free");
        assertEquals("deck_select", view().phase);
        press("battle_recipe_1_1");
        press("battle_use_deck");
        assertEquals("deck_build", view().phase);
        assertEquals(List.of(1, 1), List.of(view().battle.faction, view().battle.deckRecipe));
        int cards = view().battle.deckList.size();
        press("battle_card_less");
        assertEquals(cards - 1, view().battle.deckList.size());
        press("battle_card_more");
        assertEquals(cards, view().battle.deckList.size());
        press("battle_begin");
        assertEquals("mulligan", view().phase);
        run("tick 81");
        int redraws = view().battle.redraws;
        clickHand(0, 0);
        assertEquals(redraws - 1, view().battle.redraws);
        // The own portrait's emote menu: its first row sends the emote, which comes back to the screen.
        MobBattleControls.Box portrait = MobBattleHud.layout(screen().battlefield()).portrait(false);
        click(portrait.cx(), portrait.cy(), 1);
        assertTrue(click(portrait.x() + 10, portrait.y() + 38, 0).contains("emote_"));
        press("battle_continue");
        boolean clicked = false, dragged = false, led = false, passed = false, roundEnd = false;
        for (int i = 0; i < 600 && !view().done; i++) {
            MobBattleView b = view().battle;
            MobBattleRenderer.Layout f = screen().battlefield();
            roundEnd |= view().phase.equals("round_end");
            if (view().phase.equals("mulligan") && !view().localReady) press("battle_continue");
            else if (view().phase.equals("battle") && b.turn == 0 && !b.passed && b.choice == null) {
                int[] play = playable(b);
                if (b.pending != null) {
                    List<MobBattleView.Unit> targets = MobBattleEffects.targets(b, b.pending);
                    if (!targets.isEmpty() && !b.pending.target.equals("grave")) { var box = unit(b, targets.get(0), b.pending.target.equals("enemy")); click(box.cx(), box.cy(), 0); }
                } else if (b.cardPlayed) press("battle_end_turn");
                else if (!led && MobLeaders.ready(b, false)) {
                    // The leader's ability spends a charge; a card must follow it this turn.
                    int charges = MobLeaders.remaining(b, false);
                    var box = MobBattleControls.leader(f);
                    click(box.cx(), box.cy(), 0);
                    assertEquals(charges - 1, MobLeaders.remaining(view().battle, false));
                    led = true;
                } else if (play != null && (!clicked || !dragged || b.actionTaken)) {
                    int size = b.hand.size(), x = f.unitX(9, play[1] % 9) + f.cardWidth() / 2, y = f.rowY(2 + play[1] / 9) + f.cardHeight() / 2;
                    if (!clicked) { clickHand(play[0], 0); click(x, y, 0); clicked = true; }
                    else {
                        run("click " + (f.handCardX(size, play[0]) + 24) + " " + (f.handY() + 35) + " 0");
                        run("drag " + x + " " + (y + 40));
                        run("drag " + x + " " + y);
                        run("release " + x + " " + y);
                        dragged = true;
                    }
                    assertEquals(size - 1, view().battle.hand.size());
                    assertTrue(view().battle.allies.stream().anyMatch(u -> u.row == play[1] / 9 && MobBattlePlacement.slot(view().battle.allies, u) == play[1] % 9));
                } else {
                    // Pass is held for 900 ms.
                    var box = MobBattleControls.pass(f);
                    run("click " + box.cx() + " " + box.cy() + " 0");
                    run("wait 950");
                    run("tick 1");
                    run("release " + box.cx() + " " + box.cy());
                    assertTrue(view().battle.passed || view().phase.equals("round_end") || view().done);
                    passed = true;
                }
            }
            run("tick 5");
        }
        assertTrue(clicked && dragged && led && passed && roundEnd, clicked + " " + dragged + " " + led + " " + passed + " " + roundEnd);
        assertTrue(List.of("win", "lose", "battle_draw").contains(view().message), view().message);
        run("shot outcome.png");
        // The outcome announces itself first; a click skips to the result buttons.
        click(480, 270, 0);
        press("battle_good_game");
        assertTrue(view().battle.goodGame);
        press("again");
        assertEquals("deck_build", view().phase);
        host.stop();
    }

    static void tutorial() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame play mob_battle");
        press("battle_tutorial");
        assertInstanceOf(MwentLearningScreen.class, mc.gui.screen());
        press("learn_lesson_0");
        assertEquals(0, view().tutorial.lesson);
        // The guide's Next button confirms each of the five notes, then Finish returns to the lesson list.
        for (int step = 0; step < 5; step++) { assertEquals(step, view().tutorial.step); click(885, 114, 0); }
        assertTrue(view().tutorial.complete);
        click(885, 114, 0);
        assertInstanceOf(MwentLearningScreen.class, mc.gui.screen());
        press("learn_resume");
        assertEquals(1, view().tutorial.lesson);
        clickHand(0, 1);
        assertEquals(1, view().tutorial.step);
        click(480, 270, 1);
        clickHand(0, 0);
        assertEquals(2, view().tutorial.step);
        // The lesson's socket 4 on the entity-model field, where the guide outlines it.
        run("shot lesson.png");
        var corners = screen().scene().slotCorners(0, 4, false);
        click(corners.stream().mapToDouble(MobBattleScene.Point::x).average().orElseThrow(), corners.stream().mapToDouble(MobBattleScene.Point::y).average().orElseThrow(), 0);
        assertEquals(1, view().battle.allies.size());
        assertEquals(3, view().tutorial.step);
        click(885, 114, 0);
        assertTrue(view().tutorial.complete);
        click(885, 114, 0);
        assertInstanceOf(MwentLearningScreen.class, mc.gui.screen());
        press("learn_lesson_2");
        assertEquals(2, view().tutorial.lesson);
        host.stop();
    }

    static void russianRoulette() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame play russian_roulette");
        boolean banked = false;
        for (int i = 0; i < 30 && !banked; i++) {
            if (i > 0) press("again");
            press("start_free");
            assertInstanceOf(RussianRouletteScreen.class, mc.gui.screen());
            assertEquals("rr_ready", view().phase);
            press("rr_pull");
            assertEquals("rr_spin", view().phase);
            run("tick 60");
            if (view().done) { assertEquals("lose", view().message); continue; }
            assertEquals(10, view().russianRoulette.stakes[0]);
            press("rr_bank");
            assertTrue(view().done);
            assertEquals("win", view().message);
            banked = true;
        }
        assertTrue(banked);
        assertEquals(1, host.player("Dev").getInventory().countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:iron_ingot"))));
        assertEquals(10, view().score);
        host.stop();
    }
}
