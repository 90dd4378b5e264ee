/*
 * Runs server features of the minigames mod: the game list and score table, the game editor and
 * its gamemaster check, tutorial lessons and their saved progress, queued item rewards, and the
 * /mwent card command. Each JUnit method forks one static method into the temporary game folder.
 * That method starts a host with GameJobsTest's statically imported start and drives it with those
 * helpers, mostly as Dev. Bob joins where a player without gamemaster rights is needed, and key
 * reads the notice key sent to a named player.
 */
package net.lorvifen.minigames.runtime;

import static net.lorvifen.minigames.runtime.GameJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import net.lorvifen.minigames.HostRun;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Game list, scores, editor and tutorial (server part), rewards and card previews through the Fabric start, as player Dev (gamemaster) and Bob. */
class ServerJobsTest {
    @TempDir Path game;

    @Test void j3j5GamesAreListedAndScoresShown() throws Exception { fork("listAndScores"); }
    @Test void editorListsLoadsSavesAndPreviewsForGamemastersOnly() throws Exception { fork("editor"); }
    @Test void tutorialLessonsOpenInOrderAndStayDone() throws Exception { fork("tutorial"); }
    @Test void undeliverableRewardsWaitOnThePlayerAcrossRelog() throws Exception { fork("rewards"); }
    @Test void mwentGivesAndPreviewsPrints() throws Exception { fork("mwent"); }

    private void fork(String method) throws Exception { HostRun.fork(game, ServerJobsTest.class, method); }

    /**
     * Wraps a document under an op, giving the {"op":…,"document":…} shape that the save and
     * preview packets use.
     */
    private static JsonObject document(String op, JsonObject document) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op); j.add("document", document);
        return j;
    }

    /**
     * Reads the key of the notice packet addressed to that player; used here for refusals and the
     * pending-reward message.
     */
    private static String key(String out, String player) { return HostRun.packet(out, player, "notice").get("key").getAsString(); }

    static void listAndScores() throws Exception {
        start();
        String list = run("/minigame list");
        // Output lines are prefixed with the receiving player's name, and game ids beginning with
        // ai_ are kept out of the list.
        assertTrue(list.startsWith("[Dev] highlow, memory, memory_easy, "), list);
        assertFalse(list.contains("ai_"));
        assertEquals("[Dev] " + HostRun.text("message.lorvifen_minigames.scores_empty", "monty") + "\n", run("/minigame scores monty"));
        // Two choose inputs finish a Monty game, and the second reply's view carries the final
        // score.
        play("monty");
        input("choose", 0);
        int score = number(view(input("choose", 0)), "score");
        // Dev is then ranked first with that score, with an em dash between name and score.
        assertEquals("[Dev] " + HostRun.text("message.lorvifen_minigames.scores_header", "monty") + "\n[Dev] 1. Dev — " + score + "\n", run("/minigame scores monty"));
    }

    static void editor() throws Exception {
        start();
        assertTrue(run("/minigame editor").contains("{\"op\":\"editor\"}"));
        // Listing by type returns the three slots game ids in this order.
        assertEquals("[\"slots\",\"slots_manual\",\"slots_paid_test\"]", packet(run("send {\"op\":\"list\",\"type\":\"slots\"}"), "list").get("ids").toString());
        assertEquals("[\"minigames/minigames_gui.json\"]", packet(run("send {\"op\":\"gui_list\",\"type\":\"slots\"}"), "gui_list").get("ids").toString());
        JsonObject doc = packet(run("send {\"op\":\"load\",\"id\":\"slots_manual\"}"), "document").getAsJsonObject("document");
        // slots_manual has automatic off, so its reels wait for stop inputs, as the play below
        // shows.
        assertFalse(doc.get("automatic").getAsBoolean());
        // Changing the id makes the save create a new game, lucky_slots.
        doc.addProperty("id", "lucky_slots");
        JsonObject saved = packet(run("send " + document("save", doc)), "notice");
        // The notice's key and detail read "saved" plus the new id.
        assertEquals("saved lucky_slots", saved.get("key").getAsString() + " " + saved.get("detail").getAsString());
        assertTrue(run("/minigame list").contains(" lucky_slots, "));
        // The saved game plays: its reels wait for the player's stops.
        play("lucky_slots");
        run("tick 14");
        // One stop input per reel, 0 to 2; the game then records exactly one score.
        for (int reel = 0; reel < 3; reel++) input("stop", reel);
        assertEquals(1, scores("lucky_slots").size());
        // A test run opens at once, without entry or payment.
        run("tick 1");
        JsonObject preview = packet(run("send " + document("preview", doc)), "open");
        assertTrue(preview.get("preview").getAsBoolean());
        run("join Bob");
        // Each of the four editor packets from Bob gets a permission notice instead of a result.
        for (String op : new String[] {"{\"op\":\"load\",\"id\":\"slots\"}", "{\"op\":\"gui_list\",\"type\":\"slots\"}", document("save", doc).toString(), document("preview", doc).toString()})
            assertEquals("permission", key(run("as Bob send " + op), "Bob"));
        assertFalse(run("as Bob /minigame editor").contains("\"op\":\"editor\""));
    }

    private static JsonObject lesson(JsonObject menu, int lesson) {
        // Starts a lesson with the menu's token; when no open packet arrives for Dev, the lookup
        // throws the AssertionError the tutorial case expects for a locked lesson.
        return HostRun.packet(run("send {\"op\":\"tutorial_start\",\"token\":\"" + menu.get("token").getAsString() + "\",\"lesson\":" + lesson + "}"), "Dev", "open");
    }

    static void tutorial() throws Exception {
        start();
        JsonObject menu = packet(run("send {\"op\":\"tutorial_menu\"}"), "tutorial_menu");
        // completed is the progress bitmask, and 0 means no lesson is done.
        assertEquals(0, menu.get("completed").getAsInt());
        // Lesson 1 stays locked until lesson 0 is done, so no open packet arrives.
        assertThrows(AssertionError.class, () -> lesson(menu, 1));
        JsonObject open = lesson(menu, 0);
        assertTrue(open.get("preview").getAsBoolean());
        opened("[Dev packet] " + open);
        JsonObject tutorial = null;
        // Five confirm inputs, each naming its step index, walk lesson 0 to its end; the last
        // view's tutorial object reports complete.
        for (int step = 0; step < 5; step++) tutorial = view(input("tutorial_confirm", step)).getAsJsonObject("tutorial");
        assertTrue(tutorial.get("complete").getAsBoolean());
        // Bit 0 set gives the stored value 1.
        assertEquals(1, MwentTutorialProgress.read(dev()));
        // Replay from the finished lesson returns to a tutorial menu that already shows the new
        // mask.
        assertEquals(1, packet(send("replay"), "tutorial_menu").get("completed").getAsInt());
        run("relog");
        JsonObject again = packet(run("send {\"op\":\"tutorial_menu\"}"), "tutorial_menu");
        // After relog the mask is still 1, so progress is stored with the player.
        assertEquals(1, again.get("completed").getAsInt());
        // With bit 0 set, lesson 1 now opens, and its view names lesson 1.
        assertEquals(1, lesson(again, 1).getAsJsonObject("view").getAsJsonObject("tutorial").get("lesson").getAsInt());
    }

    static void rewards() throws Exception {
        start();
        // 2304 dirt is 36 full stacks of 64, enough to fill the main inventory so the prize cannot
        // be handed over.
        run("give minecraft:dirt 2304");
        assertEquals(100, number(winMemory(), "score"));
        // The memory win's diamond found no room, so none arrived and it sits in the player's
        // reward queue instead.
        assertEquals(0, count("minecraft:diamond"));
        assertTrue(((RewardPlayerData) dev()).minigames$rewards().contains("minecraft:diamond"));
        // The queue is saved with the player; until it is delivered no new game starts.
        run("relog");
        assertTrue(((RewardPlayerData) dev()).minigames$rewards().contains("minecraft:diamond"));
        // While a reward waits, play is refused with reward_pending.
        assertEquals("reward_pending", key(run("/minigame play monty"), "Dev"));
        // Emptying slot 0 gives the diamond one place to go.
        dev().getInventory().setItem(0, ItemStack.EMPTY);
        String delivered = run("tick 20");
        assertTrue(delivered.contains(HostRun.lead("message.lorvifen_minigames.reward_received")), delivered);
        assertEquals(1, count("minecraft:diamond"));
        // Delivery leaves the queue as an empty string.
        assertEquals("", ((RewardPlayerData) dev()).minigames$rewards());
    }

    /** The confirmation of /mwent giving count prints of card to one player. */
    static String given(String card, boolean animated, int count) throws Exception {
        // The expected text uses the same translation key, count and print name, and the animated
        // flag picks the animated print name.
        return HostRun.text("message.lorvifen_minigames.mwent_given", count, net.lorvifen.minigames.item.MobCardText.printName(MwentCommands.resolve(card).card(), animated), 1);
    }

    static void mwent() throws Exception {
        start();
        run("join Bob");
        // Dev gives himself two animated prints, which arrive as the _animated item.
        assertTrue(run("/mwent card_3 true 2").contains(given("card_3", true, 2)));
        assertEquals(2, count("lorvifen_minigames:card_3_animated"));
        // A trailing player name sends the three prints to Bob instead.
        run("/mwent card_4 false 3 Bob");
        var card4 = BuiltInRegistries.ITEM.getValue(Identifier.parse("lorvifen_minigames:card_4"));
        assertEquals(3, host.player("Bob").getInventory().countItem(card4));
        // preview answers with an mwent_preview packet naming the item, with the animated suffix
        // included.
        assertEquals("card_3_animated", packet(run("/mwent preview card_3 true"), "mwent_preview").get("item").getAsString());
        // A bare card id with no flag or count also answers with a preview, of the plain print.
        assertEquals("card_3", packet(run("/mwent card_3"), "mwent_preview").get("item").getAsString());
        // An unknown id prints the mwent_unknown message naming it.
        assertTrue(run("/mwent nosuchcard true").contains(HostRun.text("message.lorvifen_minigames.mwent_unknown", "nosuchcard")));
        run("as Bob /mwent card_4 false");
        // Bob is not the gamemaster, so his give is refused and his count stays at 3.
        assertEquals(3, host.player("Bob").getInventory().countItem(card4));
    }
}
