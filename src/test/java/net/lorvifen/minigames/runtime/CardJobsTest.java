/*
 * Tests card prints, the vault, card packs and the deck library end to end. Each JUnit test forks
 * one static job by name. That job starts the host with the Fabric loader, stores it in the static
 * host, and drives it with console actions such as give, useitem, tick, relog and send. The send
 * action carries JSON packets from Dev. Results are read from packets in the returned output and
 * also directly from server state, through CardVault and Dev's inventory.
 */
package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.cards.CardPackOffer;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.PackItemData;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckTransfer;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Card items, packs, the vault and decks through the Fabric start: the host runs the mod in its own process and game folder, as player Dev. */
class CardJobsTest {
    @TempDir Path game;

    @Test void usedAndDepositedPrintsGoIntoTheVault() throws Exception { fork("cardItem"); }
    @Test void withdrawalsNeedTheCurrentRevision() throws Exception { fork("vault"); }
    @Test void packsAreEditedGivenOpenedAndResumedAfterRelog() throws Exception { fork("packs"); }
    @Test void decksFollowTheLibraryRulesAndStartABattle() throws Exception { fork("decks"); }

    /**
     * The job is chosen by a method name string, so renaming a job method means changing its
     * string in the test above.
     */
    private void fork(String method) throws Exception { HostRun.fork(game, CardJobsTest.class, method); }

    /**
     * Each job assigns this with Main.start before calling any helper below, since every helper
     * reads it.
     */
    private static Main host;

    private static String run(String action) { return HostRun.run(host, action); }

    private static JsonObject packet(String out, String op) { return HostRun.packet(out, op); }

    /**
     * Takes any object whose toString is JSON, such as a String or a JsonObject.
     */
    private static JsonObject send(Object json, String op) { return packet(run("send " + json), op); }

    private static ServerPlayer dev() { return host.player("Dev"); }

    /**
     * Reads Dev's count directly from the server's vault. The namespace is added here, so callers
     * pass only names like card_0.
     */
    private static int vault(String key) throws Exception { return CardVault.get(host.server, dev().getUUID()).count("lorvifen_minigames:" + key); }

    static void cardItem() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("give lorvifen_minigames:card_0 3");
        // Using the held stack of three moves all three prints into the vault and leaves the hand
        // empty.
        run("useitem");
        assertTrue(dev().getMainHandItem().isEmpty());
        assertEquals(3, vault("card_0"));
        // A creative player deposits a stack straight from an inventory slot.
        dev().getAbilities().instabuild = true;
        run("give lorvifen_minigames:card_1_animated 2");
        // Finds the menu index of inventory slot 0, where the new stack lands now that the hand is
        // empty, because the packet names a menu slot.
        int slot = dev().inventoryMenu.slots.stream().filter(s -> s.container == dev().getInventory() && s.getContainerSlot() == 0).findFirst().orElseThrow().index;
        // The packet also carries the item, the count and the menu's current state id, describing
        // the slot as Dev sees it.
        run("send {\"op\":\"cards_deposit_inventory\",\"slot\":" + slot + ",\"item\":\"lorvifen_minigames:card_1_animated\",\"count\":2,\"state\":" + dev().inventoryMenu.getStateId() + "}");
        assertEquals(2, vault("card_1_animated"));
        assertTrue(dev().getInventory().getItem(0).isEmpty());
        // The vault is kept in the world folder.
        run("relog");
        // After the relog, card_0 still counts 3.
        assertEquals(3, vault("card_0"));
    }

    static void vault() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("give lorvifen_minigames:card_2 10");
        run("useitem");
        // cards_open returns the counts and the token that every withdrawal must carry.
        JsonObject open = send("{\"op\":\"cards_open\"}", "cards");
        assertEquals(10, open.getAsJsonObject("counts").get("lorvifen_minigames:card_2").getAsInt());
        String withdraw = "{\"op\":\"cards_withdraw\",\"token\":\"" + open.get("token").getAsString() + "\",\"item\":\"lorvifen_minigames:card_2\",\"count\":4,\"revision\":";
        // Five ticks pass before the first withdrawal.
        run("tick 5");
        // Revision 7 does not match the vault, whose revision is 0 as the next request shows, so
        // all ten stay.
        assertEquals("vault_stale", send(withdraw + "7}", "cards").get("message").getAsString());
        assertEquals(10, vault("card_2"));
        // Revision 0 is accepted. The reply carries the next revision, 1, and the changed count 10
        // - 4 = 6, while four prints reach the inventory.
        JsonObject done = send(withdraw + "0}", "cards");
        assertEquals(1, done.get("revision").getAsLong());
        assertEquals(6, done.getAsJsonObject("changed").get("lorvifen_minigames:card_2").getAsInt());
        assertEquals(4, dev().getInventory().countItem(MinigameItems.item("card_2")));
        // cards_collection still reports 10 after the withdrawal, even though the vault now holds
        // 6.
        assertEquals(10, send("{\"op\":\"cards_collection\"}", "collection").getAsJsonObject("counts").get("lorvifen_minigames:card_2").getAsInt());
    }

    static void packs() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        // The command's output carries the packet that opens the pack editor.
        assertTrue(run("/minigame packs").contains("{\"op\":\"packs_editor\"}"));
        CardPack starter = CardPack.fixed("starter");
        starter.name = "Starter"; starter.skin = 3; starter.cards.put("lorvifen_minigames:card_4", 2);
        JsonObject save = new JsonObject(); save.addProperty("op", "packs_save"); save.add("pack", CardPack.JSON.toJsonTree(starter));
        String saved = run("send " + save);
        assertEquals("pack_saved", packet(saved, "packs_notice").get("key").getAsString());
        assertEquals("Starter", packet(saved, "packs_names").getAsJsonObject("names").get("starter").getAsString());
        // The list also holds pack_8, which this job never saved.
        assertTrue(send("{\"op\":\"packs_list\"}", "packs_list").getAsJsonObject("names").has("pack_8"));
        assertEquals(2, send("{\"op\":\"packs_load\",\"id\":\"starter\"}", "packs_document").getAsJsonObject("pack").getAsJsonObject("cards").get("lorvifen_minigames:card_4").getAsInt());
        assertEquals("pack_given", send("{\"op\":\"packs_give\",\"id\":\"starter\"}", "packs_notice").get("key").getAsString());
        // packs_give puts the pack item in Dev's main hand, tagged with the id starter.
        assertEquals("starter", PackItemData.id(dev().getMainHandItem(), ""));
        // Opening the fixed pack completes at once and credits its two card_4 prints.
        assertTrue(offer(packet(run("useitem"), "packs_opened")).completed);
        assertEquals(2, vault("card_4"));

        // Two pack_1 items are given: opening one leaves one for packs_next at the end.
        run("give lorvifen_minigames:pack_1 2");
        JsonObject opened = packet(run("useitem"), "packs_opened");
        CardPackOffer offer = offer(opened);
        assertEquals(1, opened.get("remaining").getAsInt());
        // pack_1 shows four automatic cards and three options, and stays open until a choice is
        // made.
        assertEquals(List.of(4, 3, false), List.of(offer.automatic.size(), offer.options.size(), offer.completed));
        // The vault still holds only card_4, so nothing from the open pack is credited before the
        // choice.
        assertEquals(1, CardVault.get(host.server, dev().getUUID()).snapshot().size());
        run("relog");
        // The open offer survives the relog: cards_open flags it as pending, and packs_resume
        // brings back the same token.
        assertTrue(send("{\"op\":\"cards_open\"}", "cards").get("pending_pack").getAsBoolean());
        JsonObject resumed = send("{\"op\":\"packs_resume\"}", "packs_opened");
        assertTrue(resumed.get("resumed").getAsBoolean());
        assertEquals(offer.token, offer(resumed).token);
        String token = "\"token\":\"" + offer.token + "\"";
        // Index 3 is past the three options (0 to 2), so the choice is refused.
        assertEquals("pack_invalid", send("{\"op\":\"packs_choose\"," + token + ",\"index\":3}", "packs_notice").get("key").getAsString());
        CardPackOffer chosen = offer(send("{\"op\":\"packs_choose\"," + token + ",\"index\":1}", "packs_chosen"));
        assertTrue(chosen.completed);
        // The vault must equal the chosen rewards plus the starter's two card_4. merge adds them
        // together if a reward is card_4 as well.
        var rewards = new java.util.TreeMap<>(chosen.rewards());
        rewards.merge("lorvifen_minigames:card_4", 2, Integer::sum);
        assertEquals(rewards, CardVault.get(host.server, dev().getUUID()).snapshot());
        // packs_next opens the second pack_1 under a new token. After that none remain and the
        // hand is empty.
        JsonObject next = send("{\"op\":\"packs_next\"," + token + "}", "packs_opened");
        assertNotEquals(offer.token, offer(next).token);
        assertEquals(0, next.get("remaining").getAsInt());
        assertTrue(dev().getMainHandItem().isEmpty());
    }

    private static CardPackOffer offer(JsonObject packet) { return CardPack.JSON.fromJson(packet.get("offer"), CardPackOffer.class); }

    /**
     * Builds a deck-library request from the token and revision of the latest decks reply, so each
     * call is based on the state just returned. A MobPlayerDeck is added as a JSON tree and any
     * other value as its string.
     */
    private static String request(String op, JsonObject state, String field, Object value) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op); j.addProperty("token", state.get("token").getAsString()); j.addProperty("revision", state.get("revision").getAsLong());
        if (value instanceof MobPlayerDeck deck) j.add(field, GameDocument.JSON.toJsonTree(deck)); else j.addProperty(field, value.toString());
        return j.toString();
    }

    static void decks() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        MobPlayerDeck deck = new MobPlayerDeck();
        deck.name = "Village"; deck.faction = 0; deck.leader = 0;
        // The deck takes faction 0's card list, and one print per entry is added to Dev's vault,
        // so every card in it is owned.
        deck.cards.addAll(MobCards.deck(0).stream().map(id -> "lorvifen_minigames:card_" + id).toList());
        for (String card : deck.cards) CardVault.change(host.server, dev().getUUID(), card, 1);

        JsonObject state = send("{\"op\":\"decks_open\"}", "decks");
        assertEquals(0, state.getAsJsonArray("decks").size());
        state = send(request("decks_save", state, "deck", deck), "decks");
        assertEquals("deck_saved", state.get("message").getAsString());
        String id = state.get("selected").getAsString();
        assertEquals(id, state.getAsJsonArray("decks").get(0).getAsJsonObject().get("id").getAsString());
        // An older revision changes nothing; a card of another faction is refused.
        assertEquals("deck_stale", send(request("decks_delete", state, "id", id).replace("\"revision\":1", "\"revision\":0"), "decks").get("message").getAsString());
        // Writing and reading the deck makes a separate copy, so adding card_8 leaves deck itself
        // unchanged.
        MobPlayerDeck foreign = MobDeckTransfer.read(MobDeckTransfer.write(deck));
        foreign.cards.add("lorvifen_minigames:card_8");
        assertEquals("deck_invalid", send(request("decks_save", state, "deck", foreign), "decks").get("message").getAsString());
        // One deck is saved already, so fifteen imports fill the library to 16. The sixteenth
        // import is refused as deck_library_full, which sets the limit at 16.
        for (int i = 1; i <= 16; i++) { run("tick 1"); state = send(request("decks_import", state, "json", MobDeckTransfer.write(deck)), "decks"); }
        assertEquals("deck_library_full", state.get("message").getAsString());
        assertEquals(16, state.getAsJsonArray("decks").size());
        state = send(request("decks_delete", state, "id", id), "decks");
        assertEquals(15, state.getAsJsonArray("decks").size());
        assertFalse(state.toString().contains(id));

        // The saved decks are offered in a battle, and an owned one is played.
        run("tick 1");
        JsonObject entry = packet(run("/minigame play mob_battle"), "entry");
        JsonObject open = send("{\"op\":\"start\",\"token\":\"" + entry.get("token").getAsString() + "\"}", "open");
        var offered = open.getAsJsonObject("view").getAsJsonObject("battle").getAsJsonArray("playerDecks");
        // All 15 remaining decks are offered, and the first one is available because its prints
        // are in the vault.
        assertEquals(15, offered.size());
        assertTrue(offered.get(0).getAsJsonObject().get("available").getAsBoolean());
        // Sequence 1 is the first input of the new session. deck_saved with index 0 plays the
        // first offered deck and moves on to deck building.
        JsonObject played = send("{\"op\":\"input\",\"session\":\"" + open.get("session").getAsString() + "\",\"sequence\":1,\"action\":\"deck_saved\",\"index\":0}", "state");
        assertEquals("deck_build", played.getAsJsonObject("view").get("phase").getAsString());
    }
}
