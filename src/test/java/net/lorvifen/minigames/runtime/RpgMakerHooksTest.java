/*
 * Checks what the minigames mod registers and does once lorvifen_rpg_maker is reported loaded:
 * editors, JSON domains, GUI components, NPC clicks, dialogue actions, start conditions, reward
 * actions, payments and the /drm alias. Each JUnit method forks one public static method through
 * inGame. That method starts a host, drives it with text actions via run, and reads JSON packets
 * out of the output with packet. Dialogue actions are called with a "dialogue <type> <json>"
 * action, and the printed CLOSE_DIALOGUE or KEEP_DIALOGUE shows whether the dialogue ends.
 */
package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.minigames.HostRun;
import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hooks into lorvifen_rpg_maker, each in a game started through Fabric with that mod reported loaded. */
class RpgMakerHooksTest {
    @Test void editorsNpcClicksDialogueActionsConditionsAndRewards(@TempDir Path game) throws Exception { inGame(game, "editorHooks"); }
    @Test void currencyAndItemPayments(@TempDir Path game) throws Exception { inGame(game, "payments"); }
    @Test void drmMwentIsTheMwentTree(@TempDir Path game) throws Exception { inGame(game, "drmCommands"); }

    public static void editorHooks() throws Exception {
        Main host = start();
        // Exactly these two editors are registered, in this order; an extra or reordered
        // registration fails the list comparison.
        assertEquals(List.of("lorvifen_minigames:editor", "lorvifen_minigames:card_packs"), LorvifenEditorRegistry.all().stream().map(EditorDescriptor::id).toList());
        // Each domain lists file paths relative to its own folder, for example the sample Monty
        // game at monty/monty.json.
        assertTrue(ServerJsonDomainRegistry.find("lorvifen_minigames").orElseThrow().list().contains("monty/monty.json"));
        assertTrue(ServerJsonDomainRegistry.find("lorvifen_minigames:mwent").orElseThrow().list().contains("mob_battle.json"));
        assertTrue(ServerJsonDomainRegistry.find("lorvifen_minigames:card_packs").orElseThrow().list().contains("pack_1.json"));
        // The game GUI type gets two component types, board before stats.
        assertEquals(List.of("lorvifen_minigames:board", "lorvifen_minigames:stats"), GuiComponentRegistry.forType("lorvifen_minigames:game").stream().map(GuiComponentType::id).toList());
        // Both bundled GUI layouts exist as regular files after start.
        assertTrue(Files.isRegularFile(MinigamesPaths.gui(MinigameGui.DEFAULT_PATH)) && Files.isRegularFile(MinigamesPaths.gui("minigames/mob_battle_gui.json")));
        // A bound NPC opens its game; an unbound one passes the click on.
        String out = run(host, "npc bob monty");
        // The whole output is the failure message, so a mismatch shows every packet that was sent.
        assertTrue(packet(out, "entry").getAsJsonObject("document").get("id").getAsString().equals("monty") && out.contains("click consumed"), out);
        out = run(host, "npc carl -");
        // An NPC with no game bound must produce no packet at all.
        assertTrue(out.contains("passed on") && !out.contains("packet"), out);
        // A mob_battle NPC and go_mwent "bound" open the NPC MWENT entry with the player's decks.
        out = run(host, "npc mira mob_battle");
        assertTrue(packet(out, "entry").get("npcMwent").getAsBoolean() && packet(out, "entry").has("playerDecks"), out);
        out = run(host, "dialogue lorvifen_minigames:go_mwent {\"id\":\"bound\"}");
        // Besides opening the entry, go_mwent tells the dialogue to close.
        assertTrue(packet(out, "entry").get("npcMwent").getAsBoolean() && out.contains("CLOSE_DIALOGUE"), out);
        // play takes an id or a game json path; a bad path keeps the dialogue.
        out = run(host, "dialogue lorvifen_minigames:play {\"id\":\"slots/slots.json\"}");
        // A path under the games folder resolves to the game it names, here slots.
        assertTrue(packet(out, "entry").getAsJsonObject("document").get("id").getAsString().equals("slots") && out.contains("CLOSE_DIALOGUE"), out);
        out = run(host, "dialogue lorvifen_minigames:play {\"id\":\"../../x.json\"}");
        // A path climbing out of the folder opens nothing and leaves the dialogue up.
        assertTrue(out.contains("KEEP_DIALOGUE") && !out.contains("\"op\":\"entry\""), out);
        // Start conditions refuse the start until they pass; the drm reward runs its dialogue action.
        run(host, "send {\"op\":\"save\",\"document\":{\"schema\":\"lorvifen.minigames.v1\",\"id\":\"vip_monty\",\"title\":\"VIP\",\"type\":\"monty\","
            + "\"startConditions\":{\"conditions\":[{\"type\":\"tag\",\"key\":\"vip\"}]},"
            + "\"rewards\":[{\"threshold\":0,\"type\":\"drm\",\"count\":1,\"action\":{\"type\":\"tag\",\"key\":\"won\"}}]}}");
        out = run(host, "/minigame play vip_monty");
        // Without the vip tag the start is refused before any entry screen is sent.
        assertTrue(out.contains("start_conditions_failed") && !out.contains("\"op\":\"entry\""), out);
        // The tag dialogue action gives Dev the vip tag that the condition asks for.
        run(host, "dialogue tag {\"key\":\"vip\"}");
        String session = start(host, "/minigame play vip_monty");
        // The same two choose inputs as any full Monty game, then 40 ticks for the payout.
        for (int i = 1; i <= 2; i++) run(host, "send {\"op\":\"input\",\"session\":\"" + session + "\",\"sequence\":" + i + ",\"action\":\"choose\",\"index\":0}");
        run(host, "tick 40");
        // The won tag shows that the reward ran its action on Dev.
        assertTrue(host.player("Dev").entityTags().contains("won"));
        host.stop();
    }

    public static void payments() throws Exception {
        Path currencies = Path.of("config/lorvifen_rpg_maker/currencies.json");
        Files.createDirectories(currencies.getParent());
        // The currency config is written before the host starts; it defines gold with the display
        // name Gold.
        Files.writeString(currencies, "{\"gold\":{\"name\":\"Gold\",\"enabled\":true}}");
        Main host = start();
        var dev = host.player("Dev");
        // gold_slots charges 5 gold through the drm provider when a session starts.
        run(host, "send {\"op\":\"save\",\"document\":{\"schema\":\"lorvifen.minigames.v1\",\"id\":\"gold_slots\",\"title\":\"Gold slots\",\"type\":\"slots\","
            + "\"payment\":{\"provider\":\"drm\",\"id\":\"gold\",\"amount\":5}}}");
        // Four gold, one short of the price.
        run(host, "dialogue currency {\"currency\":\"gold\",\"amount\":4}");
        String out = run(host, "/minigame play gold_slots");
        assertEquals("Gold", packet(out, "entry").get("paymentName").getAsString(), out);
        out = run(host, "send {\"op\":\"start\",\"token\":\"" + packet(out, "entry").get("token").getAsString() + "\"}");
        // With 4 of 5 gold the start fails with payment_failed and no session opens.
        assertTrue(out.contains("payment_failed") && !out.contains("\"op\":\"open\""), out);
        // A failed payment takes nothing: the balance stays at 4.
        assertEquals(4, CurrencyBalanceStorage.get(dev, "gold"));
        // 4 + 3 = 7 gold, enough for the next start.
        run(host, "dialogue currency {\"currency\":\"gold\",\"amount\":3}");
        String session = start(host, "/minigame play gold_slots");
        // The start took the price: 7 - 5 = 2.
        assertEquals(2, CurrencyBalanceStorage.get(dev, "gold"));
        run(host, "send {\"op\":\"close\",\"session\":\"" + session + "\"}");
        // Item payment: slots_paid_test costs 5 emeralds.
        run(host, "give minecraft:emerald 7");
        start(host, "/minigame play slots_paid_test");
        // 7 emeralds less the price of 5 leaves 2; RewardService.stack only supplies the emerald
        // Item to count.
        assertEquals(2, dev.getInventory().countItem(RewardService.stack("minecraft:emerald", 1).getItem()));
        host.stop();
    }

    public static void drmCommands() throws Exception {
        Main host = start();
        // The /drm mwent form prints exactly what /mwent prints.
        assertEquals(run(host, "/mwent preview card_1"), run(host, "/drm mwent preview card_1"));
        // Giving through /drm prints the same confirmation that ServerJobsTest.given builds for
        // /mwent.
        assertTrue(run(host, "/drm mwent card_1 false 2").contains(ServerJobsTest.given("card_1", false, 2)));
        host.stop();
    }

    /**
     * Fabric loader with only lorvifen_rpg_maker reported loaded; Dev is used without a join.
     */
    private static Main start() throws Exception { return Main.start(new String[] {"--loader", "fabric", "--mods", "lorvifen_rpg_maker"}); }

    /** Opens a game through its entry screen's start; returns the session id. */
    private static String start(Main host, String command) {
        // The command must reply with an entry packet, whose token starts the session.
        String out = run(host, command);
        out = run(host, "send {\"op\":\"start\",\"token\":\"" + packet(out, "entry").get("token").getAsString() + "\"}");
        // The open packet's session id is the one that later input and close packets name.
        return packet(out, "open").get("session").getAsString();
    }

    private static JsonObject packet(String out, String op) { return HostRun.packet(out, op); }

    private static String run(Main host, String action) { return HostRun.run(host, action); }

    /** The host runs the game with its folder as working directory, so each game gets a process of its own. */
    private static void inGame(Path game, String method) throws Exception { HostRun.fork(game, RpgMakerHooksTest.class, method); }
}
