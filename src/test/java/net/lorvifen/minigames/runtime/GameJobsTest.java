/*
 * Each JUnit test forks one static job by name into its own game process. The job starts the host,
 * opens a game with /minigame play and the entry's start token, then plays by sending input
 * packets and ticking. The static session and sequence fields track the current session and the
 * last input number: opened resets them for each new session, and input raises the sequence before
 * every send. Any input sent another way must be counted by hand, as shooting does. Views come
 * from the state packets in console output, and prizes and scores from Dev's inventory and
 * ScoreStore.
 */
package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every game type through the Fabric start: /minigame play, then the packets GameEntryScreen and GameRuntimeScreen send
 * (start, input with session and sequence, replay, close). The game rules themselves are GameEngineTest's.
 */
class GameJobsTest {
    @TempDir Path game;

    @Test void entryTokensExpireAndBelongToTheirPlayer() throws Exception { fork("entry"); }
    @Test void memoryIsPlayedSettledReplayedAndClosed() throws Exception { fork("memory"); }
    @Test void montyOpensADoorThenSettles() throws Exception { fork("monty"); }
    @Test void slotsRunAloneOrStopByHandAndPaidSlotsCharge() throws Exception { fork("slots"); }
    @Test void whackHitsExposedTargets() throws Exception { fork("whack"); }
    @Test void timingHitsTheZoneAndEndsOnAMiss() throws Exception { fork("timing"); }
    @Test void highlowBanksItsScore() throws Exception { fork("highlow"); }
    @Test void shootingSpendsAmmoAndReloads() throws Exception { fork("shooting"); }
    @Test void rouletteKeepsItsReceiptUntilClaimed() throws Exception { fork("roulette"); }
    @Test void snakeSendsEveryStep() throws Exception { fork("snake"); }
    @Test void russianRouletteSoloBanksASafePull() throws Exception { fork("russianRoulette"); }
    @Test void mwentBattleAgainstTheBuiltInAi() throws Exception { fork("battle"); }

    private void fork(String method) throws Exception { HostRun.fork(game, GameJobsTest.class, method); }

    static Main host;
    /**
     * Current session id and the last input sequence sent in it; only opened and input change
     * them, apart from the manual step in shooting.
     */
    private static String session;
    private static int sequence;

    static void start() throws Exception { host = Main.start(new String[] {"--loader", "fabric"}); }

    static String run(String action) { return HostRun.run(host, action); }

    static JsonObject packet(String out, String op) { return HostRun.packet(out, op); }

    static ServerPlayer dev() { return host.player("Dev"); }

    static int count(String item) { return dev().getInventory().countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse(item))); }

    static List<ScoreStore.Entry> scores(String id) { return ScoreStore.top(host.server, id); }

    /** /minigame play id, then start with the entry's token; the open view. */
    static JsonObject play(String id) {
        JsonObject entry = packet(run("/minigame play " + id), "entry");
        // The entry's document id must match the requested game.
        assertEquals(id, entry.getAsJsonObject("document").get("id").getAsString());
        return opened(run(start(entry)));
    }

    /**
     * Only builds the start command, so callers can run it themselves and read a refusal notice
     * instead of an open packet.
     */
    static String start(JsonObject entry) { return "send {\"op\":\"start\",\"token\":\"" + entry.get("token").getAsString() + "\"}"; }

    /**
     * Resets sequence to 0 for the new session, so its first input sends 1.
     */
    static JsonObject opened(String out) {
        JsonObject open = packet(out, "open");
        session = open.get("session").getAsString();
        sequence = 0;
        return open.getAsJsonObject("view");
    }

    /**
     * Every input uses up a sequence number here, including one the game refuses.
     */
    static String input(String action, int index) {
        return run("send {\"op\":\"input\",\"session\":\"" + session + "\",\"sequence\":" + ++sequence + ",\"action\":\"" + action + "\",\"index\":" + index + "}");
    }

    static JsonObject view(String out) { return packet(out, "state").getAsJsonObject("view"); }

    /**
     * Session messages such as replay and close carry only op and session.
     */
    static String send(String op) { return run("send {\"op\":\"" + op + "\",\"session\":\"" + session + "\"}"); }

    static String text(JsonObject view, String key) { return view.get(key).getAsString(); }

    static int number(JsonObject view, String key) { return view.get(key).getAsInt(); }

    static int[] ints(JsonObject view, String key) {
        JsonArray a = view.getAsJsonArray(key);
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }

    /** Ticks until the game is over; the final view. */
    static JsonObject finish() {
        // Gives up after 400 steps of ten ticks, 4000 ticks in all.
        for (int i = 0; i < 400; i++) { JsonObject v = view(run("tick 10")); if (v.get("done").getAsBoolean()) return v; }
        throw new AssertionError("game did not end");
    }

    /** Plays memory_easy to a win from the cards shown while they are revealed. */
    static JsonObject winMemory() {
        // memory_easy first shows every card, so the values are read before they are hidden.
        int[] cards = ints(play("memory_easy"), "visible");
        // 31 ticks end the reveal and open the play phase.
        assertEquals("play", text(view(run("tick 31")), "phase"));
        String out = "";
        boolean[] done = new boolean[cards.length];
        // Flips each equal pair once. out keeps the reply to the last flip, which ends the game.
        for (int i = 0; i < cards.length; i++) for (int j = i + 1; j < cards.length; j++)
            if (!done[i] && !done[j] && cards[i] == cards[j]) { done[i] = done[j] = true; input("flip", i); out = input("flip", j); }
        return view(out);
    }

    static void entry() throws Exception {
        start();
        run("join Bob");
        JsonObject mine = packet(run("/minigame play monty"), "entry");
        JsonObject bobs = HostRun.packet(run("as Bob /minigame play monty"), "Bob", "entry");
        // Dev starting Bob's token gets entry_expired, the same key an expired token gets.
        assertEquals("entry_expired", packet(run(start(bobs)), "notice").get("key").getAsString());
        // 1200 ticks pass, enough for Dev's own token to expire.
        run("tick 1200");
        assertEquals("entry_expired", packet(run(start(mine)), "notice").get("key").getAsString());
        // The refused starts leave Dev without an active game.
        assertFalse(GameServer.active(dev().getUUID()));
        // Bob's own token has expired too; a fresh entry starts.
        assertEquals("entry_expired", HostRun.packet(run("as Bob " + start(bobs)), "Bob", "notice").get("key").getAsString());
        assertEquals("choose", text(play("monty"), "phase"));
    }

    static void memory() throws Exception {
        start();
        JsonObject won = winMemory();
        // A win scores 100 and pays one diamond.
        assertEquals(List.of("finished", "win", 100), List.of(text(won, "phase"), text(won, "message"), number(won, "score")));
        assertEquals(1, count("minecraft:diamond"));
        assertEquals(List.of(new ScoreStore.Entry("Dev", 100)), scores("memory_easy"));
        // Replay offers the game again; closing a running game abandons it unscored.
        String first = session;
        // One tick passes first. replay answers with a new entry, and starting that entry opens a
        // new session.
        run("tick 1");
        opened(run(start(packet(send("replay"), "entry"))));
        assertNotEquals(first, session);
        send("close");
        assertFalse(GameServer.active(dev().getUUID()));
        // Still only the first score, so the closed game was not recorded.
        assertEquals(List.of(new ScoreStore.Entry("Dev", 100)), scores("memory_easy"));
    }

    static void monty() throws Exception {
        start();
        play("monty");
        JsonObject picked = view(input("choose", 0));
        // After Dev picks door 0, exactly one door shows 1.
        assertEquals("switch", text(picked, "phase"));
        int[] doors = ints(picked, "visible");
        assertEquals(1, Arrays.stream(doors).filter(d -> d == 1).count());
        // Switches from door 0 to whichever of doors 1 and 2 still shows 0.
        JsonObject done = view(input("choose", doors[1] == 0 ? 1 : 2));
        // A win scores 100 and a loss 0.
        assertEquals(text(done, "message").equals("win") ? 100 : 0, number(done, "score"));
        assertEquals(1, Arrays.stream(ints(done, "visible")).filter(d -> d == 2).count());
        // The score is stored whether the game was won or lost.
        assertEquals(number(done, "score"), scores("monty").get(0).score());
    }

    static void slots() throws Exception {
        start();
        assertEquals("pull", text(play("slots"), "phase"));
        // Unpaid slots run to the end on ticks alone.
        assertTrue(List.of("win", "lose").contains(text(finish(), "message")));
        // Paid slots: the entry is refused at start without the 5 emeralds, then taken; reels stop one by one.
        assertEquals("payment_failed", packet(run(start(packet(run("/minigame play slots_paid_test"), "entry"))), "notice").get("key").getAsString());
        run("give minecraft:emerald 5");
        // Counts are taken before play so that the 5-emerald charge and any diamond prize show as
        // differences.
        int emeralds = count("minecraft:emerald"), diamonds = count("minecraft:diamond");
        play("slots_paid_test");
        assertEquals(emeralds - 5, count("minecraft:emerald"));
        assertEquals("spin", text(view(run("tick 14")), "phase"));
        // Stopping reel 1 first marks only the middle reel as stopped.
        assertEquals("[false,true,false]", view(input("stop", 1)).get("stopped").toString());
        input("stop", 0);
        JsonObject done = view(input("stop", 2));
        boolean win = text(done, "message").equals("win");
        // The third stop settles the game: a win pays 2 diamonds and no iron ingot, and a loss
        // pays one iron ingot.
        assertEquals(List.of("finished", win ? 0 : 1, diamonds + (win ? 2 : 0)), List.of(text(done, "phase"), count("minecraft:iron_ingot"), count("minecraft:diamond")));
    }

    static void whack() throws Exception {
        start();
        JsonObject v = play("whack");
        int hit = -1;
        // Ticks two at a time, up to 40 times, until some target shows 1 while roundTicks is under
        // 20. The last matching target is taken.
        for (int i = 0; i < 40 && hit < 0; i++) {
            for (int h = 0; h < ints(v, "visible").length; h++) if (ints(v, "visible")[h] == 1 && number(v, "roundTicks") < 20) hit = h;
            if (hit < 0) v = view(run("tick 2"));
        }
        JsonObject struck = view(input("hit", hit));
        assertEquals("whack_hit", text(struck, "message"));
        // The struck target changes to 3 and the score rises above 0.
        assertEquals(3, ints(struck, "visible")[hit]);
        assertTrue(number(struck, "score") > 0);
        JsonObject done = finish();
        assertEquals("whack_complete", text(done, "message"));
        assertEquals(number(done, "score"), scores("whack").get(0).score());
    }

    static void timing() throws Exception {
        start();
        JsonObject v = play("timing");
        while (number(v, "cursor") < number(v, "zoneStart") + 40 || number(v, "cursor") > number(v, "zoneEnd") - 40) v = view(run("tick 2"));
        // The loop above waits until the cursor is at least 40 inside both ends of the zone, so
        // this stop is a clear hit worth 20.
        JsonObject hit = view(input("stop", 0));
        assertEquals(List.of("timing_hit", 20), List.of(text(hit, "message"), number(hit, "score")));
        // 13 ticks later a new round is aiming.
        assertEquals("aim", text(view(run("tick 13")), "phase"));
        // Right after a new round starts the cursor is below the zone: a miss ends the game with the score kept.
        JsonObject miss = view(input("stop", 0));
        assertEquals(List.of("finished", "timing_miss", 20), List.of(text(miss, "phase"), text(miss, "message"), number(miss, "score")));
        // The miss keeps the 20 already scored.
        assertEquals(20, scores("timing").get(0).score());
    }

    static void highlow() throws Exception {
        start();
        JsonObject guessed = play("highlow");
        // A bust is played again, a tie guessed again, until one guess is right.
        for (int i = 0; i < 60 && !text(guessed, "message").equals("highlow_correct"); i++) {
            // A finished game is replayed and a reveal is ticked through. Otherwise Dev guesses
            // higher on 7 or below and lower above 7, for at most 60 steps.
            if (guessed.get("done").getAsBoolean()) { run("tick 1"); guessed = opened(run(start(packet(send("replay"), "entry")))); }
            else if (text(guessed, "phase").equals("card_reveal")) guessed = view(run("tick 16"));
            else guessed = view(input(ints(guessed, "visible")[0] <= 7 ? "higher" : "lower", 0));
        }
        assertEquals("card_reveal", text(guessed, "phase"));
        // Banking during card_reveal does not end the game.
        assertFalse(view(input("bank", 0)).get("done").getAsBoolean());
        assertEquals("guess", text(view(run("tick 17")), "phase"));
        // 17 ticks later a guess is due, and banking there ends the game with 20 and one iron
        // ingot.
        JsonObject banked = view(input("bank", 0));
        assertEquals(List.of("banked", 20), List.of(text(banked, "message"), number(banked, "score")));
        assertEquals(1, count("minecraft:iron_ingot"));
    }

    static void shooting() throws Exception {
        start();
        assertEquals(6, number(play("shooting"), "ammo"));
        // The running screen shoots at a click in its range (its first input) and is drawn with the pointer there.
        run("tick 1");
        // A click and release at 300,250 fire one shot, taking ammo from 6 to 5.
        assertEquals(5, number(view(run("click 300 250") + run("release 300 250") + run("tick 1")), "ammo"));
        // The screen sent that shot as an input with sequence 1, so the counter is advanced to
        // match before the next input.
        sequence++;
        assertTrue(run("shot shooting.png").contains("[host] shot"));
        JsonObject reloading = view(input("reload", 0));
        assertEquals("reloading", text(reloading, "phase"));
        // Waiting reloadTicks + 1 ticks completes the reload back to 6.
        assertEquals(6, number(view(run("tick " + (number(reloading, "reloadTicks") + 1))), "ammo"));
        assertEquals("shooting_complete", text(finish(), "message"));
        assertEquals(1, scores("shooting").size());
    }

    static void roulette() throws Exception {
        start();
        // 2304 dirt is 36 stacks of 64, enough to fill the 36 main inventory slots so the prize
        // cannot be given.
        run("give minecraft:dirt 2304");
        JsonObject spin = play("roulette");
        assertTrue(spin.get("roulettePending").getAsBoolean());
        // The player is read through RoulettePlayerData, and the round is stored from the start of
        // the spin.
        assertFalse(((RoulettePlayerData) dev()).minigames$roulette().isEmpty());
        // The inventory is full: the drawn prize stays on the receipt until it is claimed.
        JsonObject won = view(run("tick 105"));
        assertEquals(List.of("roulette_won", true), List.of(text(won, "message"), won.get("roulettePending").getAsBoolean()));
        // A claim while the inventory is still full keeps the receipt pending.
        assertTrue(input("roulette_claim", 0).contains("\"roulettePending\":true"));
        // Clearing slot 0 makes room, and the next claim puts the prize there.
        dev().getInventory().setItem(0, ItemStack.EMPTY);
        String claimed = input("roulette_claim", 0);
        assertTrue(claimed.contains(HostRun.lead("message.lorvifen_minigames.roulette_received")), claimed);
        assertFalse(view(claimed).get("roulettePending").getAsBoolean());
        assertFalse(RouletteRounds.pending(dev()));
        assertNotEquals(0, dev().getInventory().getItem(0).getCount());
        // Roulette replays without a new entry.
        assertEquals("spin", text(opened(send("replay")), "phase"));
    }

    static void snake() throws Exception {
        start();
        JsonObject v = play("snake");
        assertEquals("countdown", text(v, "phase"));
        int direction = v.getAsJsonObject("snake").get("direction").getAsInt();
        // (direction + 3) % 4 is the previous direction number, so direction 0 gives 3. During the
        // countdown the turn is only queued.
        assertEquals("[" + (direction + 3) % 4 + "]", view(input("snake_turn", (direction + 3) % 4)).getAsJsonObject("snake").get("queuedTurns").toString());
        run("tick 60");
        // Each step of the snake is sent, in or between the regular updates.
        String out = run("tick 15");
        int steps = 0;
        // Counts lines containing "steps":1, then "steps":2 and so on in order; 15 ticks must give
        // three consecutive steps.
        for (String line : out.split("\n")) if (line.contains("\"steps\":" + (steps + 1) + ",")) steps++;
        assertEquals(3, steps);
        JsonObject done = finish();
        // With no further turns the snake ends the game by hitting a wall.
        assertEquals(List.of("lose", "wall"), List.of(text(done, "message"), done.getAsJsonObject("snake").get("collision").getAsString()));
    }

    static void russianRoulette() throws Exception {
        start();
        JsonObject banked = null;
        // Repeats for up to 30 games until a pull survives; a losing game is replayed through a
        // new entry.
        for (int i = 0; i < 30 && banked == null; i++) {
            JsonObject v = i == 0 ? play("russian_roulette") : opened(run(start(packet(send("replay"), "entry"))));
            assertEquals("rr_ready", text(v, "phase"));
            // Banking before any pull does not end the game.
            assertFalse(view(input("rr_bank", 0)).get("done").getAsBoolean());
            assertEquals("rr_spin", text(view(input("rr_pull", 0)), "phase"));
            // After 60 ticks the pull has either ended the game as a loss or can be banked.
            v = view(run("tick 60"));
            if (v.get("done").getAsBoolean()) assertEquals("lose", text(v, "message"));
            else banked = view(input("rr_bank", 0));
        }
        // A banked surviving pull scores 10 and pays one iron ingot.
        assertEquals(List.of("win", 10), List.of(text(banked, "message"), number(banked, "score")));
        assertEquals(1, count("minecraft:iron_ingot"));
        assertEquals(10, scores("russian_roulette").get(0).score());
    }

    static void battle() throws Exception {
        start();
        String started = run(start(packet(run("/minigame play mob_battle"), "entry")));
        // The open packet carries a field seed and names the villager as the opponent.
        assertTrue(packet(started, "open").has("field_seed"));
        assertEquals("minecraft:villager", packet(started, "open").getAsJsonObject("opponent").get("entity").getAsString());
        assertEquals("deck_select", text(opened(started), "phase"));
        // deck_select 0 leads to deck building, and start_battle then leads to the mulligan.
        assertEquals("deck_build", text(view(input("deck_select", 0)), "phase"));
        assertEquals("mulligan", text(view(input("start_battle", 0)), "phase"));
        assertTrue(input("emote", 0).contains("emote_"));
        boolean aiPlayed = false;
        JsonObject v = view(input("ready", 0));
        // Runs up to 600 loops: Dev passes on its own turn, readies at mulligan and moves on at
        // round end, with 5 ticks after each. aiPlayed records any enemy card on the field or an
        // enemy pass.
        for (int i = 0; i < 600 && !v.get("done").getAsBoolean(); i++) {
            JsonObject b = v.getAsJsonObject("battle");
            aiPlayed |= b.getAsJsonArray("enemies").size() > 0 || b.get("enemyPassed").getAsBoolean();
            String phase = text(v, "phase"), out = "";
            if (phase.equals("battle") && b.get("turn").getAsInt() == 0 && !b.get("passed").getAsBoolean()) out = input("pass", 0);
            else if (phase.equals("mulligan")) out = input("ready", 0);
            else if (phase.equals("round_end")) out = input("next_round", 0);
            out += run("tick 5");
            // v is replaced only when a state packet arrived, since a step may send none.
            if (out.contains("\"op\":\"state\"")) v = view(out);
        }
        assertTrue(aiPlayed);
        assertTrue(List.of("win", "lose", "battle_draw").contains(text(v, "message")), v.toString());
        // good_game is still accepted after the battle is over.
        assertTrue(view(input("good_game", 0)).getAsJsonObject("battle").get("goodGame").getAsBoolean());
        // The stored score matches the final view, whatever the result.
        assertEquals(number(v, "score"), scores("mob_battle").get(0).score());
        // A battle replays straight into deck building with the first deck.
        assertEquals("deck_build", text(opened(send("replay")), "phase"));
    }
}
