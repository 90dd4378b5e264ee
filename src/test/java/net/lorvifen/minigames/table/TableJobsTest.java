/*
 * Places, uses and breaks minigame table blocks in a host world and checks the resulting block
 * states, block entities, packets and inventories. Each JUnit method forks one static method into
 * the temporary game folder. That method starts the host with start, which joins any extra
 * players, and drives it with text actions such as give, place, use, break, tick and send. These
 * run as Dev or, through as, as another player. Replies are picked out of the printed output by
 * recipient and op, and flows chain them: a use yields a lobby, entry or picker packet whose
 * session or token goes into the next packet, and moving to a new screen hands out a new session
 * id. Table block entities are read straight from the server level to check owner, assigned
 * profile and playback state.
 */
package net.lorvifen.minigames.table;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.runtime.CardVault;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Table blocks through the Fabric start: tables placed, used and broken by the host's players (Dev is gamemaster). */
class TableJobsTest {
    /**
     * Shared by both forks of one test, so a second method can start on the world the first one
     * left behind.
     */
    @TempDir Path game;

    /**
     * placedTablesReloaded runs after placedTables in the same folder and checks the tables it
     * placed.
     */
    @Test void placedTablesFaceTheirOwnerAreProtectedAndCleanedUp() throws Exception { fork("placedTables"); fork("placedTablesReloaded"); }
    @Test void gamemastersApplyOfferedProfiles() throws Exception { fork("profilePicker"); }
    @Test void minigameTablesPlayTheirGame() throws Exception { fork("minigameTables"); }
    @Test void pvpDuelWithSpectatorKickAndReward() throws Exception { fork("pvpDuel"); }
    @Test void aiTablesAndBets() throws Exception { fork("aiTables"); }
    @Test void russianRouletteTable() throws Exception { fork("russianRoulette"); }

    private void fork(String method) throws Exception { HostRun.fork(game, TableJobsTest.class, method); }

    /**
     * Set by start in each static case; every helper below talks to this one host.
     */
    private static Main host;

    /**
     * Only the Fabric loader is named; Dev needs no join, and the named others are joined in
     * order.
     */
    private static void start(String... others) throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        for (String name : others) run("join " + name);
    }

    private static String run(String action) { return HostRun.run(host, action); }

    /**
     * Dev's actions run as given, and anyone else's get the as prefix.
     */
    private static String as(String who, String action) { return run(who.equals("Dev") ? action : "as " + who + " " + action); }

    private static JsonObject packet(String out, String who, String op) { return HostRun.packet(out, who, op); }

    private static String text(JsonObject j, String key) { return j.get(key).getAsString(); }

    /** Sends a packet of op from who, with the session (or token) and extra fields. */
    private static String send(String who, String op, String key, String value, String extra) {
        // Values are spliced into the JSON unescaped, and extra must be a ready fragment that
        // starts with a comma, or be empty.
        return as(who, "send {\"op\":\"" + op + "\",\"" + key + "\":\"" + value + "\"" + extra + "}");
    }

    /**
     * The player first receives the table item, then places it; the returned place output reports
     * SUCCESS or FAIL.
     */
    private static String place(String who, String block, String at) {
        as(who, "give lorvifen_minigames:" + block);
        return as(who, "place lorvifen_minigames:" + block + " " + at);
    }

    private static ServerLevel level() { return host.server.overworld(); }

    private static ServerPlayer player(String name) { return host.player(name); }

    /**
     * Reads the server-side block entity; the cast expects a table at that position.
     */
    private static MwentTableEntity table(int x, int y, int z) { return (MwentTableEntity) level().getBlockEntity(new BlockPos(x, y, z)); }

    /**
     * Bounding box of the outline shape of the block state at that position.
     */
    private static net.minecraft.world.phys.AABB shape(int x, int y, int z) { return level().getBlockState(new BlockPos(x, y, z)).getShape(level(), new BlockPos(x, y, z)).bounds(); }

    /**
     * Sums the count of every stack in every slot of Dev's inventory; used to see whether a prize
     * arrived.
     */
    private static int items() { var inventory = player("Dev").getInventory(); int n = 0; for (int i = 0; i < inventory.getContainerSize(); i++) n += inventory.getItem(i).getCount(); return n; }

    private static int count(String who, String item) { return player(who).getInventory().countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse(item))); }

    static void placedTables() throws Exception {
        start("Alex", "Bob");
        // Tables go in a row along x starting at -6, one per TableGame value, and x advances after
        // each owner check.
        int x = -6;
        for (TableGame kind : TableGame.values()) {
            assertTrue(place("Dev", kind.blockId(), x + " 0 3 east").contains("SUCCESS"));
            var state = level().getBlockState(new BlockPos(x, 0, 3));
            // Dev looks east: the table faces back west, toward him.
            assertEquals(Direction.WEST, state.getValue(MwentTableBlock.FACING));
            assertEquals(kind, state.getValue(MwentTableBlock.GAME));
            // The player who placed the table becomes its owner.
            assertEquals(player("Dev").getUUID(), table(x++, 0, 3).owner());
        }
        // The value placed at x = 3 is the roulette, so its top stands one block up at (3, 1, 3).
        assertInstanceOf(RouletteTopBlock.class, level().getBlockState(new BlockPos(3, 1, 3)).getBlock());
        // The roulette's shape (1.5 blocks high in workstations/block_shapes.json) is shared by base and top.
        assertEquals(1.0, shape(3, 0, 3).maxY(), 1e-9);
        assertEquals(0.5, shape(3, 1, 3).maxY(), 1e-9);
        // A roulette needs the block above free.
        run("give minecraft:stone");
        // Stone directly above (5, 0, -3) takes the place the roulette's top needs.
        run("place minecraft:stone 5 1 -3");
        assertTrue(place("Dev", "roulette_machine", "5 0 -3").contains("FAIL"));
        // The highest buildable layer still takes the top.
        assertTrue(place("Dev", "roulette_machine", "5 318 -3").contains("SUCCESS"));
        // Only the owner, a gamemaster or anyone for an unowned table may break it; it drops its item.
        place("Alex", "monty_machine", "0 0 -3");
        // Bob is neither the owner nor the gamemaster.
        assertTrue(as("Bob", "break 0 0 -3").contains("cannot break"));
        assertTrue(as("Alex", "break 0 0 -3").contains("drops [lorvifen_minigames:monty_machine]"));
        place("Alex", "monty_machine", "0 0 -3");
        // Dev, the gamemaster, may break Alex's table.
        assertTrue(run("break 0 0 -3").contains(" broke "));
        // Set straight into the level rather than placed by a player, so this snake table has no
        // owner and Bob may break it; flag 3 notifies neighbours and clients.
        level().setBlock(new BlockPos(0, 0, -4), MwentTables.block(TableGame.SNAKE).get().defaultBlockState(), 3);
        assertTrue(as("Bob", "break 0 0 -4").contains("drops [lorvifen_minigames:snake_machine]"));
        // Pick block on the roulette top gives the roulette table.
        player("Dev").setGameMode(GameType.CREATIVE);
        assertTrue(run("pick 3 1 3").endsWith("in hand: lorvifen_minigames:roulette_machine\n"));
        // Breaking the top breaks the base with its drop; breaking a MWENT table closes its lobby.
        assertTrue(run("break 3 1 3").contains("drops [lorvifen_minigames:roulette_machine]"));
        assertTrue(level().getBlockState(new BlockPos(3, 0, 3)).isAir());
        // Alex joins the lobby of the MWENT table at x = 2 first, so the break has someone to
        // notify.
        packet(as("Alex", "use 2 0 3"), "Alex", "table_lobby");
        assertEquals("table_removed", text(packet(run("break 2 0 3"), "Alex", "table_closed"), "reason"));
        host.stop();
    }

    static void placedTablesReloaded() throws Exception {
        // The world keeps the tables: state, owner.
        start("Bob");
        assertEquals(Direction.WEST, level().getBlockState(new BlockPos(-6, 0, 3)).getValue(MwentTableBlock.FACING));
        // The stored owner is Minecraft's offline-mode UUID for Dev, the name-based UUID of
        // "OfflinePlayer:Dev".
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), table(-6, 0, 3).owner());
        // Ownership still holds after the reload.
        assertTrue(as("Bob", "break -6 0 3").contains("cannot break"));
    }

    /**
     * Applies a profile id through a picker token; the reply is a notice or an applied packet for
     * Dev.
     */
    private static String apply(String token, String id) { return send("Dev", "minitable_apply", "token", token, ",\"id\":\"" + id + "\""); }

    private static String notice(String out) { return text(packet(out, "Dev", "notice"), "key"); }

    static void profilePicker() throws Exception {
        start("Alex");
        // A generic minigame table with no profile assigned yet.
        place("Dev", "minigame_table", "2 0 0");
        // Alex, not the gamemaster, may not configure it.
        assertEquals("table_config_permission", text(packet(as("Alex", "use 2 0 0"), "Alex", "notice"), "key"));
        // An unassigned table opens the profile picker for a gamemaster without sneaking.
        JsonObject offer = packet(run("use 2 0 0"), "Dev", "minitable_profiles");
        assertTrue(offer.get("creative").getAsBoolean());
        // The token ties the later open, apply and cancel packets to this picker.
        String token = text(offer, "token");
        // The internal table profile is neither offered nor taken.
        assertFalse(offer.get("profiles").toString().contains("\"mwent_table\""));
        assertEquals("table_profile_invalid", notice(apply(token, "mwent_table")));
        // minitable_open returns the chosen profile's document, and slots is of type slots.
        assertEquals("slots", text(packet(send("Dev", "minitable_open", "token", token, ",\"id\":\"slots\""), "Dev", "minitable_document"), "type"));
        packet(apply(token, "slots_manual"), "Dev", "minitable_applied");
        // Applying slots_manual switches the block's GAME property to SLOTS and stores the profile
        // id in the block entity.
        assertEquals(TableGame.SLOTS, level().getBlockState(new BlockPos(2, 0, 0)).getValue(MwentTableBlock.GAME));
        assertEquals("slots_manual", table(2, 0, 0).gameProfile());
        // The apply uses up the token, so a second apply gets no packet.
        assertFalse(apply(token, "monty").contains("packet"));
        // A dedicated table offers and takes only its own game.
        place("Dev", "monty_machine", "0 0 2");
        // Sneaking opens the picker on a dedicated table, and its type is fixed to monty.
        offer = packet(run("use 0 0 2 sneak"), "Dev", "minitable_profiles");
        assertEquals("monty", text(offer, "type"));
        // A profile of another game type is refused with table_game_locked.
        assertEquals("table_game_locked", notice(apply(text(offer, "token"), "slots")));
        send("Dev", "minitable_cancel", "token", text(offer, "token"), "");
        // After cancel the token no longer works, so even the monty profile gets no reply packet.
        assertFalse(apply(text(offer, "token"), "monty").contains("packet"));
    }

    static void minigameTables() throws Exception {
        start();
        place("Dev", "monty_machine", "0 0 2");
        // Using a dedicated table opens its game's entry screen.
        JsonObject entry = packet(run("use 0 0 2"), "Dev", "entry");
        String session = text(packet(send("Dev", "start", "token", text(entry, "token"), ""), "Dev", "open"), "session");
        // The block entity's playback follows the game played at it.
        assertEquals("monty", table(0, 0, 2).playback().game);
        send("Dev", "close", "session", session, "");
        // World slots: the reels stop where their faces are used (north facing: reel 2, then 0, then 1).
        place("Dev", "slots_machine", "2 0 0");
        // Assigned directly on the block entity, together with the game type, instead of through
        // the picker.
        table(2, 0, 0).gameProfile("slots_manual", "slots");
        run("use 2 0 0");
        assertEquals("slots", table(2, 0, 0).playback().game);
        run("tick 15");
        // Hit points at z 0.1 lie on the north face; x offsets 0.156, 0.406 and 0.656 within the
        // block are reels 0, 1 and 2, so this stops reel 2.
        run("use 2.656 0.7 0.1");
        assertArrayEquals(new boolean[] {false, false, true}, table(2, 0, 0).playback().stopped);
        run("tick 1");
        run("use 2.156 0.7 0.1");
        run("tick 1");
        run("use 2.406 0.7 0.1");
        // The third stop finishes the slots game.
        assertTrue(table(2, 0, 0).playback().done);
        // The roulette table shows the draw and hands over the prize.
        run("tick 20");
        place("Dev", "roulette_machine", "-2 0 0");
        run("use -2 0 0");
        run("tick 20");
        assertEquals("spin", table(-2, 0, 0).playback().phase);
        // The client's copy of the table reads the draw from the update tag.
        var client = (MwentTableEntity) net.minecraft.client.Minecraft.getInstance().level.getBlockEntity(new BlockPos(-2, 0, 0));
        assertEquals("roulette", client.playback().game);
        // Dev's item total before the draw; 300 ticks later it must have grown by the prize.
        int items = items();
        run("tick 300");
        assertTrue(items() > items);
    }

    private static String input(String who, String session, int sequence, String action, int index) {
        // Sends an input packet for a session with its sequence number, action and index.
        return send(who, "input", "session", session, ",\"sequence\":" + sequence + ",\"action\":\"" + action + "\",\"index\":" + index);
    }

    static void pvpDuel() throws Exception {
        start("Alex", "Sam");
        place("Dev", "mwent_table", "2 0 0");
        // Sneaking opens the picker, and the mob_battle profile makes this a duel table.
        apply(text(packet(run("use 2 0 0 sneak"), "Dev", "minitable_profiles"), "token"), "mob_battle");
        String dev = text(packet(run("use 2 0 0"), "Dev", "table_lobby"), "session");
        String alex = text(packet(as("Alex", "use 2 0 0"), "Alex", "table_lobby"), "session");
        // Sam arrives third and finds both seats taken; his lobby reports side -1, and he watches
        // the duel later as the spectator.
        assertEquals(-1, packet(as("Sam", "use 2 0 0"), "Sam", "table_lobby").get("side").getAsInt());
        // table_edit opens the deck editor under a new session id that replaces the lobby one.
        dev = text(packet(send("Dev", "table_edit", "session", dev, ""), "Dev", "open"), "session");
        // Picks deck 0 as input 1 of the editor session.
        input("Dev", dev, 1, "deck", 0);
        // The deck's copies must be in the vault.
        assertEquals("table_owned_required", text(packet(send("Dev", "table_ready", "session", dev, ""), "Dev", "table_notice"), "key"));
        for (String name : new String[] {"Dev", "Alex"})
            for (int card : MobCards.deck(0)) CardVault.change(host.server, player(name).getUUID(), "lorvifen_minigames:card_" + card, 1);
        // Dev's ready shows up in the lobby Alex receives: seat 0 is ready.
        assertTrue(packet(send("Dev", "table_ready", "session", dev, ""), "Alex", "table_lobby").getAsJsonArray("seats").get(0).getAsJsonObject().get("ready").getAsBoolean());
        alex = text(packet(send("Alex", "table_edit", "session", alex, ""), "Alex", "open"), "session");
        input("Alex", alex, 1, "deck", 0);
        // Alex's ready is the second one and starts the duel: the reply holds open packets for
        // Dev, for Alex and for Sam.
        String out = send("Alex", "table_ready", "session", alex, "");
        dev = text(packet(out, "Dev", "open"), "session");
        alex = text(packet(out, "Alex", "open"), "session");
        packet(out, "Sam", "open");
        // The owner kicks the spectator, who may not come back for now.
        out = send("Dev", "table_kick", "session", dev, ",\"target\":\"" + player("Sam").getUUID() + "\"");
        assertEquals("table_kicked", text(packet(out, "Sam", "table_closed"), "reason"));
        // Using the table again gets Sam a table_kicked notice instead of a lobby.
        assertEquals("table_kicked", text(packet(as("Sam", "use 2 0 0"), "Sam", "table_notice"), "key"));
        // Both duelists send ready as input 1 of their new duel sessions.
        input("Dev", dev, 1, "ready", 0);
        input("Alex", alex, 1, "ready", 0);
        // Alex leaves the duel: it ends and the winner gets the profile's reward.
        out = send("Alex", "table_leave", "session", alex, "");
        assertTrue(packet(out, "Dev", "state").getAsJsonObject("view").get("done").getAsBoolean());
        // The mob_battle profile's reward is one diamond, given to Dev only.
        assertEquals(1, count("Dev", "minecraft:diamond"));
        assertEquals(0, count("Alex", "minecraft:diamond"));
        // table_return brings Dev back to a lobby that marks the duel finished.
        assertTrue(packet(send("Dev", "table_return", "session", dev, ""), "Dev", "table_lobby").get("finished").getAsBoolean());
    }

    private static String profile(String id, String rules) {
        // Saves a mob_battle profile with no rewards; rules is raw JSON for its mobBattle field.
        return run("send {\"op\":\"save\",\"document\":{\"id\":\"" + id + "\",\"type\":\"mob_battle\",\"title\":\"" + id + "\",\"rewards\":[],\"mobBattle\":" + rules + "}}");
    }

    static void aiTables() throws Exception {
        start("Alex", "Sam");
        // ai_ai mode with betting on and an aiActionTicks of 4; arena_solo's player_ai seats one
        // player against the AI.
        profile("arena_ai", "{\"tableMode\":\"ai_ai\",\"bettingEnabled\":true,\"aiActionTicks\":4}");
        profile("arena_solo", "{\"tableMode\":\"player_ai\"}");
        place("Dev", "mwent_table", "2 0 0");
        apply(text(packet(run("use 2 0 0 sneak"), "Dev", "minitable_profiles"), "token"), "arena_ai");
        // Ten emeralds for Alex to bet with.
        run("as Alex give minecraft:emerald 10");
        String alex = text(packet(as("Alex", "use 2 0 0"), "Alex", "table_lobby"), "session");
        // The stake is taken at once: 10 - 4 = 6.
        send("Alex", "table_bet", "session", alex, ",\"side\":0,\"amount\":4");
        assertEquals(6, count("Alex", "minecraft:emerald"));
        // Cancelling an open bet returns the whole stake.
        send("Alex", "table_bet_cancel", "session", alex, "");
        assertEquals(10, count("Alex", "minecraft:emerald"));
        // A fresh 4-emerald bet on side 1 stays placed for the duel.
        JsonObject betting = packet(send("Alex", "table_bet", "session", alex, ",\"side\":1,\"amount\":4"), "Alex", "table_lobby").getAsJsonObject("betting");
        assertTrue(betting.get("placed").getAsBoolean());
        // An automatic duel, then a watcher; bets are closed while it runs.
        alex = text(packet(run("/mwent table start 2 0 0"), "Alex", "open"), "session");
        packet(run("/mwent table watch 2 0 0 Sam"), "Sam", "open");
        assertEquals("table_bet_closed", text(packet(send("Alex", "table_bet", "session", alex, ",\"side\":0,\"amount\":4"), "Alex", "table_notice"), "key"));
        String out = "";
        // Up to 200 steps of 50 ticks, stopping once a reply reports the duel done.
        for (int i = 0; i < 200 && !out.contains("\"done\":true"); i++) out = run("tick 50");
        JsonObject result = packet(out, "Sam", "state").getAsJsonObject("view").getAsJsonObject("battle");
        // a belongs to side 0 and b to side 1, the side Alex backed.
        int a = result.get("wins").getAsInt(), b = result.get("enemyWins").getAsInt();
        send("Alex", "table_bet_claim", "session", alex, "");
        // Side B won: twice the stake; a draw refunds it.
        int emeralds = count("Alex", "minecraft:emerald");
        // Worked: 6 emeralds are left after the stake; a side 1 win pays 2 × 4 = 8 for 14, a draw
        // returns 4 for 10, and a loss leaves 6.
        assertEquals(b > a ? 14 : a == b ? 10 : 6, emeralds);
        // A cancelled duel refunds its bets.
        alex = text(packet(send("Alex", "table_return", "session", alex, ""), "Alex", "table_lobby"), "session");
        send("Alex", "table_bet", "session", alex, ",\"side\":0,\"amount\":2");
        assertEquals(emeralds - 2, count("Alex", "minecraft:emerald"));
        run("/mwent table start 2 0 0");
        // Cancelling by command sends Alex back to the lobby.
        alex = text(packet(run("/mwent table cancel 2 0 0"), "Alex", "table_lobby"), "session");
        send("Alex", "table_bet_claim", "session", alex, "");
        // The claim refunds the 2 emeralds, restoring the earlier total.
        assertEquals(emeralds, count("Alex", "minecraft:emerald"));
        // player_ai: the seated player's duel against the table's AI.
        place("Dev", "mwent_table", "-2 0 0");
        apply(text(packet(run("use -2 0 0 sneak"), "Dev", "minitable_profiles"), "token"), "arena_solo");
        JsonObject lobby = packet(run("use -2 0 0"), "Dev", "table_lobby");
        assertEquals("player_ai", text(lobby, "mode"));
        // A player_ai table cannot be started by command, and the seated player starts it instead.
        assertFalse(run("/mwent table start -2 0 0").contains("packet"));
        // table_ai_start opens the duel at the deck_build phase.
        assertEquals("deck_build", text(packet(send("Dev", "table_ai_start", "session", text(lobby, "session"), ""), "Dev", "open").getAsJsonObject("view"), "phase"));
    }

    static void russianRoulette() throws Exception {
        start("Alex");
        place("Dev", "russian_roulette_machine", "2 0 0");
        // Using a russian roulette table opens its own rr_lobby instead of an entry screen.
        String dev = text(packet(run("use 2 0 0"), "Dev", "rr_lobby"), "session");
        send("Dev", "rr_ready", "session", dev, "");
        // One ready player cannot start.
        assertFalse(send("Dev", "rr_start", "session", dev, "").contains("packet"));
        String alex = text(packet(as("Alex", "use 2 0 0"), "Alex", "rr_lobby"), "session");
        send("Alex", "rr_ready", "session", alex, "");
        // With both ready, Dev's start opens the match for both players.
        String out = send("Dev", "rr_start", "session", dev, "");
        dev = text(packet(out, "Dev", "open"), "session");
        alex = text(packet(out, "Alex", "open"), "session");
        // At most two rounds: wait 40 ticks, then both pull with that round's sequence number,
        // stopping once a reply reports done.
        for (int i = 1; i <= 2; i++) {
            run("tick 40");
            out = input("Dev", dev, i, "rr_pull", 0) + input("Alex", alex, i, "rr_pull", 0);
            if (out.contains("\"done\":true")) break;
        }
        // Leaving ends the match for the one still seated; both scores are kept.
        send("Alex", "rr_leave", "session", alex, "");
        // Both players are on the score table, so a second rank exists.
        assertTrue(run("/minigame scores russian_roulette").contains("2. "));
        // replay takes Dev back to the lobby under a new session.
        dev = text(packet(send("Dev", "replay", "session", dev, ""), "Dev", "rr_lobby"), "session");
        // Alone, a player may play solo at the table instead.
        packet(send("Dev", "rr_solo", "session", dev, ""), "Dev", "entry");
        alex = text(packet(as("Alex", "use 2 0 0"), "Alex", "rr_lobby"), "session");
        // Breaking the table sends Alex rr_closed naming his lobby session.
        assertEquals(alex, text(packet(run("break 2 0 0"), "Alex", "rr_closed"), "session"));
    }
}
