/*
 * Plays the battle, tutorial, roulette and table lobby flows, each in a forked game process. Each
 * flow starts the host with the Fabric loader and drives the screens with clicks, drags and ticks,
 * while other players act by sending packets through "as NAME send". The helpers find widgets by
 * their ui key, compute click points from the battle layout, and read what the screen shows
 * through GameView. The static host field is set by each job before any helper runs, and every
 * helper reaches the game through it.
 */
package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobLeaders;
import net.lorvifen.minigames.runtime.CardVault;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the client through the Fabric start: the battle, tutorial, Russian-roulette and table
 * lobby screens driven with the host's clicks and drags (other players send their packets); each step is checked in
 * what the screen shows after the server's reply.
 */
class GameScreensTest {
    @TempDir Path game;

    @Test void battleScreenPlaysAgainstTheBuiltInAi() throws Exception { HostRun.fork(game, GameScreensTest.class, "battle"); }
    @Test void tutorialLessonsAreCompletedThroughTheGuide() throws Exception { HostRun.fork(game, GameScreensTest.class, "tutorial"); }
    @Test void russianRouletteScreenPullsAndBanks() throws Exception { HostRun.fork(game, GameScreensTest.class, "russianRoulette"); }
    @Test void mwentTableLobbyPreparesAndReturnsFromADuel() throws Exception { HostRun.fork(game, GameScreensTest.class, "mwentTable"); }
    @Test void russianRouletteTableLobbyStartsAMatch() throws Exception { HostRun.fork(game, GameScreensTest.class, "rouletteTable"); }

    static Main host;
    static final Minecraft mc = Minecraft.getInstance();

    static String run(String action) { return HostRun.run(host, action); }

    /** Press and release at x, y with the button (0 left, 1 right), then a tick (the server takes 12 packets a tick). */
    static String click(double x, double y, int button) {
        // Coordinates are cut to whole numbers, so a centre of 24.5 clicks at 24.
        String at = (int) x + " " + (int) y;
        // Returns the output of press, release and tick together, so callers can search it for the
        // packets the action caused.
        return run("click " + at + " " + button) + run("release " + at) + run("tick 1");
    }

    /** The first visible widget labelled with the ui key (or the plain label), or null. */
    static AbstractWidget widget(String key) {
        // A translatable label matches only by its key with the mod's ui prefix; any other label
        // matches its displayed text. Invisible widgets are skipped, and the first match in child
        // order wins.
        for (var child : mc.gui.screen().children())
            if (child instanceof AbstractWidget w && w.visible && (w.getMessage().getContents() instanceof TranslatableContents t ? t.getKey().equals("ui.lorvifen_minigames." + key) : w.getMessage().getString().equals(key))) return w;
        return null;
    }

    /** Clicks the middle of the first visible widget labelled with the ui key; it must be active. */
    static String press(String key) {
        AbstractWidget w = widget(key);
        // Fails with the key and the open screen when the widget is missing or inactive, instead
        // of clicking empty space.
        assertTrue(w != null && w.active, key + " on " + mc.gui.screen());
        return click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
    }

    /** A game packet of another player, with its session and fields. */
    static String send(String who, String op, String session, String extra) {
        // extra is pasted right after the session field, so a non-empty value must begin with a
        // comma, as in ,"sequence":1.
        return run("as " + who + " send {\"op\":\"" + op + "\",\"session\":\"" + session + "\"" + extra + "}");
    }

    /**
     * The translated text's pixel width in the client font; the kick column maths in mwentTable
     * depends on it.
     */
    static int width(String key) { return mc.font.width(Component.translatable("ui.lorvifen_minigames." + key)); }

    /**
     * Valid only while a GameRuntimeScreen is open; any other screen fails the cast.
     */
    static GameView view() { return ((GameRuntimeScreen) mc.gui.screen()).view(); }

    static MobBattleScreen screen() { return assertInstanceOf(MobBattleScreen.class, mc.gui.screen()); }

    static String clickHand(int index, int button) {
        MobBattleRenderer.Layout f = screen().battlefield();
        // The card's position depends on the current hand size; the click lands 24 right of its
        // left edge and 35 below the hand's top.
        return click(f.handCardX(view().battle.hand.size(), index) + 24, f.handY() + 35, button);
    }

    static MobBattleControls.Box unit(MobBattleView b, MobBattleView.Unit u, boolean enemy) {
        MobBattleRenderer.Layout f = screen().battlefield();
        // Allies sit on rows 2 and 3, and enemies on rows 1 and 0 with their order flipped: an
        // enemy on row 0 is drawn on row 1, an ally on row 1 on row 3. The column is the unit's
        // slot on its side of a 9-slot row, and the box starts 1 below the row's top.
        return new MobBattleControls.Box(f.unitX(9, MobBattlePlacement.slot(enemy ? b.enemies : b.allies, u)), f.rowY(enemy ? 1 - u.row : 2 + u.row) + 1, f.cardWidth(), f.cardHeight());
    }

    /** A hand card that is a plain unit needing no target, and a free socket on the flat field for it. */
    static int[] playable(MobBattleView b) {
        for (int i = 0; i < b.hand.size(); i++) {
            int id = b.hand.get(i);
            // Skips cards whose effect needs a target, cards that are not units, and cards
            // MobBattlePlacement.side marks for the own side check.
            if (!MobBattleEffects.target(b.card(id).effect()).equals("none") || !b.card(id).unit() || MobBattlePlacement.side(b, id, false)) continue;
            // Sockets 0 to 17 cover two rows of 9 (socket 11 is row 1, column 2), and the first
            // placeable one is returned with the hand index.
            for (int socket = 0; socket < 18; socket++) if (MobBattlePlacement.canPlace(b, id, socket / 9, socket % 9, false)) return new int[] {i, socket};
        }
        return null;
    }

    static void battle() throws Exception {
        // The flat field of the settings screen (the entity models draw nothing here).
        Files.createDirectories(Path.of("config"));
        // The client settings file is written before the host starts, in the working folder the
        // fork chose.
        Files.writeString(Path.of("config/lorvifen_minigames-client.json"), "{\"entityModels\":false}");
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame play mob_battle");
        run("tick 1");
        press("start_free");
        assertEquals("deck_select", view().phase);
        press("battle_recipe_1_1");
        press("battle_use_deck");
        assertEquals("deck_build", view().phase);
        // Recipe 1_1 must show as faction 1 and deck recipe 1.
        assertEquals(List.of(1, 1), List.of(view().battle.faction, view().battle.deckRecipe));
        int cards = view().battle.deckList.size();
        // Taking one card out and putting it back must change the deck size by exactly one each
        // way.
        press("battle_card_less");
        assertEquals(cards - 1, view().battle.deckList.size());
        press("battle_card_more");
        assertEquals(cards, view().battle.deckList.size());
        press("battle_begin");
        assertEquals("mulligan", view().phase);
        run("tick 81");
        int redraws = view().battle.redraws;
        // After 81 ticks, a left click on the first hand card in the mulligan must use up exactly
        // one redraw.
        clickHand(0, 0);
        assertEquals(redraws - 1, view().battle.redraws);
        // The own portrait's emote menu: its first row sends the emote, which comes back to the screen.
        MobBattleControls.Box portrait = MobBattleHud.layout(screen().battlefield()).portrait(false);
        click(portrait.cx(), portrait.cy(), 1);
        // The click output is searched for emote_, showing that the emote packet went through the
        // host.
        assertTrue(click(portrait.x() + 10, portrait.y() + 38, 0).contains("emote_"));
        press("battle_continue");
        // Each flag records that one way of playing happened at least once; the final assertion
        // prints all five.
        boolean clicked = false, dragged = false, led = false, passed = false, roundEnd = false;
        // At most 600 passes of five ticks each, ending early once the game is done.
        for (int i = 0; i < 600 && !view().done; i++) {
            MobBattleView b = view().battle;
            MobBattleRenderer.Layout f = screen().battlefield();
            roundEnd |= view().phase.equals("round_end");
            if (view().phase.equals("mulligan") && !view().localReady) press("battle_continue");
            else if (view().phase.equals("battle") && b.turn == 0 && !b.passed && b.choice == null) {
                // Reached only on the local player's turn (turn 0) with no pass yet and no open
                // choice. The branches then try a pending target, end turn after a played card,
                // the leader, a card play and finally pass, in that order.
                int[] play = playable(b);
                if (b.pending != null) {
                    List<MobBattleView.Unit> targets = MobBattleEffects.targets(b, b.pending);
                    // A pending effect is answered by clicking its first target, on the enemy side
                    // when the target is enemy; with no target, or a grave target, nothing is
                    // clicked in this pass.
                    if (!targets.isEmpty() && !b.pending.target.equals("grave")) { var box = unit(b, targets.get(0), b.pending.target.equals("enemy")); click(box.cx(), box.cy(), 0); }
                } else if (b.cardPlayed) press("battle_end_turn");
                else if (!led && MobLeaders.ready(b, false)) {
                    // The leader's ability spends a charge; a card must follow it this turn.
                    int charges = MobLeaders.remaining(b, false);
                    var box = MobBattleControls.leader(f);
                    click(box.cx(), box.cy(), 0);
                    // The leader's charge count must fall by one as soon as the click's tick has
                    // run.
                    assertEquals(charges - 1, MobLeaders.remaining(view().battle, false));
                    led = true;
                } else if (play != null && (!clicked || !dragged || b.actionTaken)) {
                    // x and y are the centre of the socket's card box; socket 11 gives column 2 on
                    // row 2 + 1 = 3.
                    int size = b.hand.size(), x = f.unitX(9, play[1] % 9) + f.cardWidth() / 2, y = f.rowY(2 + play[1] / 9) + f.cardHeight() / 2;
                    if (!clicked) { clickHand(play[0], 0); click(x, y, 0); clicked = true; }
                    else {
                        run("click " + (f.handCardX(size, play[0]) + 24) + " " + (f.handY() + 35) + " 0");
                        // The drag passes through a point 40 below the socket before reaching it,
                        // then releases there.
                        run("drag " + x + " " + (y + 40));
                        run("drag " + x + " " + y);
                        run("release " + x + " " + y);
                        run("tick 1");
                        dragged = true;
                    }
                    // Either way, the hand shrinks by one and an ally now stands on the socket's
                    // row and column.
                    assertEquals(size - 1, view().battle.hand.size());
                    assertTrue(view().battle.allies.stream().anyMatch(u -> u.row == play[1] / 9 && MobBattlePlacement.slot(view().battle.allies, u) == play[1] % 9));
                } else {
                    // Pass is held for 900 ms: each host tick stands for 50 ms.
                    var box = MobBattleControls.pass(f);
                    run("click " + box.cx() + " " + box.cy() + " 0");
                    // 19 ticks of 50 ms make 950 ms, which covers the 900 ms hold before the
                    // release.
                    run("tick 19");
                    run("release " + box.cx() + " " + box.cy());
                    run("tick 1");
                    // A pass can also end the round or the whole game at once, so any of the three
                    // counts.
                    assertTrue(view().battle.passed || view().phase.equals("round_end") || view().done);
                    passed = true;
                }
            }
            // Five ticks after every pass let the server's reply reach the screen before the next
            // decision.
            run("tick 5");
        }
        assertTrue(clicked && dragged && led && passed && roundEnd, clicked + " " + dragged + " " + led + " " + passed + " " + roundEnd);
        // The outcome must be one of the three ends: win, lose or draw.
        assertTrue(List.of("win", "lose", "battle_draw").contains(view().message), view().message);
        run("shot outcome.png");
        // The outcome announces itself first; a click skips to the result buttons.
        click(480, 270, 0);
        press("battle_good_game");
        assertTrue(view().battle.goodGame);
        // Again returns to deck building, not to the entry screen.
        press("again");
        assertEquals("deck_build", view().phase);
        host.stop();
    }

    static void tutorial() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame play mob_battle");
        run("tick 1");
        press("battle_tutorial");
        assertInstanceOf(MwentLearningScreen.class, mc.gui.screen());
        press("learn_lesson_0");
        assertEquals(0, view().tutorial.lesson);
        // The guide's Next button confirms each of the five notes, then Finish returns to the lesson list.
        for (int step = 0; step < 5; step++) { assertEquals(step, view().tutorial.step); click(885, 114, 0); }
        // After the five notes of lesson 0 the tutorial is complete, and one more click on the
        // same spot returns to the lesson list.
        assertTrue(view().tutorial.complete);
        click(885, 114, 0);
        assertInstanceOf(MwentLearningScreen.class, mc.gui.screen());
        press("learn_resume");
        assertEquals(1, view().tutorial.lesson);
        // In lesson 1, a right click on the first hand card moves to step 1; after a right click
        // at the screen's centre, a left click on that card moves to step 2.
        clickHand(0, 1);
        assertEquals(1, view().tutorial.step);
        click(480, 270, 1);
        clickHand(0, 0);
        assertEquals(2, view().tutorial.step);
        // The lesson's socket 4 on the entity-model field, where the guide outlines it.
        run("shot lesson.png");
        var corners = screen().scene().slotCorners(0, 4, false);
        // The click goes to the average of the slot's four corners as the scene projects them;
        // placing the unit there adds one ally and moves the lesson to step 3.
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
        run("tick 1");
        boolean banked = false;
        // A pull can lose at random, so up to 30 games are played until one survives the spin and
        // is banked.
        for (int i = 0; i < 30 && !banked; i++) {
            if (i > 0) press("again");
            press("start_free");
            assertInstanceOf(RussianRouletteScreen.class, mc.gui.screen());
            assertEquals("rr_ready", view().phase);
            press("rr_pull");
            assertEquals("rr_spin", view().phase);
            // A game that is done after 60 ticks must be a loss, and the next pass starts another
            // through again.
            run("tick 60");
            if (view().done) { assertEquals("lose", view().message); continue; }
            // A surviving pull puts 10 on seat 0's stake. Banking it wins; Dev then holds exactly
            // one iron ingot and the score is 10.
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

    static void mwentTable() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("join Alex");
        run("join Sam");
        run("give lorvifen_minigames:mwent_table");
        run("place lorvifen_minigames:mwent_table 2 0 0");
        // The table's profile, picked in the sneak-use picker: its first row is mob_battle.
        run("use 2 0 0 sneak");
        run("tick 1");
        click(228, 188, 0);
        press("apply");
        run("use 2 0 0");
        run("tick 1");
        assertInstanceOf(MwentTableLobbyScreen.class, mc.gui.screen());
        // Alex's session comes from the table_lobby packet that Alex receives. Sam joins after
        // Alex and is the row kicked below.
        String alex = HostRun.packet(run("as Alex use 2 0 0"), "Alex", "table_lobby").get("session").getAsString();
        run("as Sam use 2 0 0");
        run("tick 1");
        // Dev and Alex each get one copy of every card in deck 0 in their vaults.
        for (String name : new String[] {"Dev", "Alex"})
            for (int card : MobCards.deck(0)) CardVault.change(host.server, host.player(name).getUUID(), "lorvifen_minigames:card_" + card, 1);
        // The host kicks the spectator from the table menu.
        press("table_menu");
        // Sam's row is the first below the two seat rows, whose name column is what the kick and status columns leave.
        int kickW = width("table_kick") + 16, kickX = 432 + 336 - 36 - kickW;
        int nameW = kickX - 8 - Math.max(width("table_is_ready"), Math.max(width("table_not_ready"), width("table_audience"))) - 4 - 432 - 16;
        // Sam's row centre: top 90, plus 94, plus the height of the two seat rows at that name
        // width, plus 42, plus half of Sam's own row height.
        int samY = 90 + 94 + new FullLabelRows(mc.font, List.of("Dev", "Alex"), nameW, 30).total + 42 + new FullLabelRows(mc.font, List.of("Sam"), nameW, 30).total / 2;
        // The kick click's output must hold a table_closed packet for Sam that names table_kicked.
        assertTrue(HostRun.packet(click(kickX + kickW / 2, samY, 0), "Sam", "table_closed").toString().contains("table_kicked"));
        mc.gui.screen().onClose();
        assertInstanceOf(MwentTableLobbyScreen.class, mc.gui.screen());
        // Every button of the lobby reads as text, not as its key.
        for (var child : mc.gui.screen().children()) if (child instanceof AbstractWidget w && w.visible) assertFalse(w.getMessage().getString().startsWith("ui."), w.getMessage().getString());
        press("table_edit_deck");
        assertEquals("deck_select", view().phase);
        press("battle_recipe_0_0");
        press("battle_use_deck");
        // The ready click's output must carry ready true, and the lobby screen shows again.
        assertTrue(press("table_ready").contains("\"ready\":true"));
        assertInstanceOf(MwentTableLobbyScreen.class, mc.gui.screen());
        // Alex edits, picks deck 0 and readies by packet, taking the new session from each open
        // reply. With both seats ready, the duel starts as pvp in the mulligan.
        alex = HostRun.packet(send("Alex", "table_edit", alex, ""), "Alex", "open").get("session").getAsString();
        send("Alex", "input", alex, ",\"sequence\":1,\"action\":\"deck_select\",\"index\":0");
        alex = HostRun.packet(send("Alex", "table_ready", alex, ""), "Alex", "open").get("session").getAsString();
        run("tick 1");
        assertTrue(view().pvp);
        assertEquals("mulligan", view().phase);
        run("tick 81");
        press("battle_continue");
        assertTrue(view().localReady);
        // Alex leaves the duel: Dev wins, and the outcome leads back to the lobby.
        send("Alex", "table_leave", alex, "");
        run("tick 1");
        assertTrue(view().done);
        click(480, 270, 0);
        // Return to lobby must send finished true; back in the lobby, the watch button is active.
        assertTrue(press("table_return_lobby").contains("\"finished\":true"));
        assertInstanceOf(MwentTableLobbyScreen.class, mc.gui.screen());
        assertTrue(widget("table_watch").active);
        host.stop();
    }

    static void rouletteTable() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("join Alex");
        run("give lorvifen_minigames:russian_roulette_machine");
        run("place lorvifen_minigames:russian_roulette_machine 2 0 0");
        run("use 2 0 0");
        run("tick 1");
        assertInstanceOf(RussianRouletteLobbyScreen.class, mc.gui.screen());
        press("rr_ready");
        // With Alex not yet in the lobby, the host's ready alone leaves start inactive; once Alex
        // has joined, solo play is inactive too.
        assertFalse(widget("rr_start").active);
        String alex = HostRun.packet(run("as Alex use 2 0 0"), "Alex", "rr_lobby").get("session").getAsString();
        run("tick 1");
        assertFalse(widget("rr_solo").active);
        send("Alex", "rr_ready", alex, "");
        run("tick 1");
        // Alex's new session comes from the open packet Alex receives; a table match offers no
        // bank button.
        alex = HostRun.packet(press("rr_start"), "Alex", "open").get("session").getAsString();
        assertInstanceOf(RussianRouletteScreen.class, mc.gui.screen());
        assertEquals(null, widget("rr_bank"));
        // i doubles as Alex's input sequence, so it starts at 1 and grows every pass, including
        // passes where Dev pulled.
        for (int i = 1; i < 40 && !view().done; i++) {
            RussianRouletteView r = view().russianRoulette;
            // Whoever holds the turn pulls: the local seat through the button, and Alex by packet.
            if (view().phase.equals("rr_ready") && r.turnSeat == r.localSeat) press("rr_pull");
            else if (view().phase.equals("rr_ready")) send("Alex", "input", alex, ",\"sequence\":" + i + ",\"action\":\"rr_pull\",\"index\":0");
            run("tick 40");
        }
        // Each pull pops with 1 in 6, drawn at random: when every pull was safe, the turn timer (20 s) forfeits the seat to move.
        if (!view().done) run("tick 460");
        assertTrue(view().done);
        // Again returns to the table's lobby; once Alex has left, Dev may play solo.
        press("again");
        assertInstanceOf(RussianRouletteLobbyScreen.class, mc.gui.screen());
        // Alex uses the machine again to get a fresh lobby session and leaves with it, which frees
        // solo play for Dev.
        send("Alex", "rr_leave", HostRun.packet(run("as Alex use 2 0 0"), "Alex", "rr_lobby").get("session").getAsString(), "");
        run("tick 1");
        press("rr_solo");
        // Solo play leaves the table lobby for the game's entry screen.
        assertInstanceOf(GameEntryScreen.class, mc.gui.screen());
        host.stop();
    }
}
