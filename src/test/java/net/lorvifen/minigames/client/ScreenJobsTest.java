package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckTransfer;
import net.lorvifen.minigames.model.MobLeaders;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.lorvifen.minigames.runtime.CardVault;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Game editor, pack editor, pack opening, vault and deck library on the client: each screen is opened and driven with host actions, and shows the server's reply. */
class ScreenJobsTest {
    @TempDir Path game;

    @Test void gameEditorSavesLoadsAndTests() throws Exception { fork("gameEditor"); }
    @Test void packEditorLoadsSavesAndGives() throws Exception { fork("packEditor"); }
    @Test void packIsRevealedChosenOpenedNextAndResumedFromTheVault() throws Exception { fork("packOpening"); }
    @Test void vaultSearchesWithdrawsAndOpensTheCollection() throws Exception { fork("vault"); }
    @Test void deckLibrarySavesExportsImportsDeletesAndOffersInBattle() throws Exception { fork("deckLibrary"); }

    private void fork(String method) throws Exception { HostRun.fork(game, ScreenJobsTest.class, method); }

    private static Main host;
    private static final Minecraft mc = Minecraft.getInstance();

    private static String run(String action) { return HostRun.run(host, action); }

    private static Component text(String key, Object... args) { return Component.translatable("ui.lorvifen_minigames." + key, args); }

    /** Clicks at x, y, then a tick (the server's reply reaches the client). */
    private static String click(int x, int y) { return run("click " + x + " " + y) + run("tick 1"); }

    /** Clicks the open screen's active widget labelled with key, at a point no earlier widget covers. */
    private static String press(String key) { return press(text(key)); }

    private static String press(Component text) { return press(text.getString(), false); }

    private static String press(String label, boolean prefix) {
        List<? extends GuiEventListener> children = mc.gui.screen().children();
        AbstractWidget w = children.stream().filter(c -> c instanceof AbstractWidget a && a.visible && a.active
                && (prefix ? a.getMessage().getString().startsWith(label) : a.getMessage().getString().equals(label)))
            .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no " + label + " on " + mc.gui.screen()));
        int y = w.getY() + w.getHeight() / 2;
        for (int x = w.getX() + 1; x < w.getX() + w.getWidth(); x += 2) {
            int px = x;
            if (children.stream().filter(c -> c.isMouseOver(px, y)).findFirst().orElse(null) == w) return click(x, y);
        }
        throw new AssertionError(label + " is covered");
    }

    /** The texts the open screen draws. */
    private static String shown() {
        StringBuilder texts = new StringBuilder();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(new BufferedImage(960, 540, BufferedImage.TYPE_INT_ARGB)) {
            @Override public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.append(text).append('\n'); }
        };
        mc.gui.screen().extractRenderState(g, 0, 0, 0);
        return texts.toString();
    }

    private static JsonObject packet(String out, String op) { return HostRun.packet(out, op); }

    /** Focuses the text field at x, y and replaces its text. */
    private static void retype(int x, int y, String value) { click(x, y); run("key 4 64"); run("type " + value); }

    static void gameEditor() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame editor");
        run("tick 1");
        assertInstanceOf(MinigameEditorScreen.class, mc.gui.screen());
        // Save as: the monty preset under a new id.
        press("save_as");
        GameFlyoutUi.SaveAsLayout as = GameFlyoutUi.jsonSaveAsLayout(960, 540);
        retype(as.nameX() + 20, as.nameY() + 10, "my_game");
        String out = click(as.primaryX() + 10, as.footerY() + 10);
        assertEquals("my_game", packet(out, "notice").get("detail").getAsString());
        assertTrue(Files.exists(Path.of("config/lorvifen_minigames/games/monty/my_game.json")));
        // New, after confirming, is saved as new_game; the screen shows the server's notice.
        press("new");
        GameFlyoutUi.ConfirmLayout confirm = GameFlyoutUi.confirmLayout(mc.font, 960, 540, text("new"), text("new_confirm"), text("confirm"), text("cancel"));
        click(confirm.primaryX() + 10, confirm.footerY() + 10);
        assertEquals("new_game", packet(press("save"), "notice").get("detail").getAsString());
        assertTrue(shown().contains(Component.translatable("message.lorvifen_minigames.saved", "new_game").getString()));
        // A count that is no number is refused; once corrected, the next save writes it.
        press("rewards");
        retype(770, 256, "x");
        press("save");
        retype(770, 256, "7");
        packet(press("save"), "notice");
        assertEquals(7, JsonParser.parseString(Files.readString(Path.of("config/lorvifen_minigames/games/monty/new_game.json")))
            .getAsJsonObject().getAsJsonArray("rewards").get(0).getAsJsonObject().get("count").getAsInt());
        // Load lists the saved games; the one found by the search replaces the document.
        press("load");
        GameFlyoutUi.LoadLayout load = GameFlyoutUi.jsonLoadLayout(960, 540);
        click(load.searchX() + 10, load.searchY() + 9);
        run("type my_g");
        click(load.listX() + 10, load.listY() + 11);
        assertEquals("my_game", packet(click(load.primaryX() + 10, load.footerY() + 10), "document").getAsJsonObject("document").get("id").getAsString());
        // Test runs the loaded document as a preview.
        JsonObject open = packet(press("test"), "open");
        assertTrue(open.get("preview").getAsBoolean());
        assertEquals("my_game", open.getAsJsonObject("document").get("id").getAsString());
        assertInstanceOf(GameRuntimeScreen.class, mc.gui.screen());
        host.stop();
    }

    static void packEditor() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("/minigame packs");
        run("tick 1");
        assertInstanceOf(CardPackEditorScreen.class, mc.gui.screen());
        // Load lists the packs by id; the second row is pack_2.
        assertTrue(packet(press("load"), "packs_list").getAsJsonObject("names").has("pack_2"));
        GameFlyoutUi.LoadLayout load = GameFlyoutUi.jsonLoadLayout(960, 540);
        click(load.listX() + 10, load.listY() + 26 + 12);
        assertEquals("pack_2", packet(click(load.primaryX() + 10, load.footerY() + 10), "packs_document").getAsJsonObject("pack").get("id").getAsString());
        // Save as writes the loaded pack under a new id; the screen shows the notice.
        press("save_as");
        GameFlyoutUi.SaveAsLayout as = GameFlyoutUi.jsonSaveAsLayout(960, 540);
        retype(as.nameX() + 20, as.nameY() + 9, "my_pack");
        assertEquals("my_pack", packet(click(as.primaryX() + 10, as.footerY() + 10), "packs_notice").get("detail").getAsString());
        assertTrue(shown().contains(text("pack_saved", "my_pack").getString()));
        Path file = Path.of("config/lorvifen_minigames/card_packs/my_pack.json");
        assertEquals(2, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("skin").getAsInt());
        // Save keeps the id and writes the skin chosen since.
        press(text("pack_skin", 5));
        packet(press("save"), "packs_notice");
        assertEquals(5, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("skin").getAsInt());
        // Give hands the saved pack to the player.
        assertEquals("pack_given", packet(press("pack_give"), "packs_notice").get("key").getAsString());
        host.stop();
    }

    /** The pack's locked middle card unlocks the choice; the first option is chosen and confirmed. */
    private static JsonObject choose() {
        click(480, 200);
        run("tick 40");
        click(280, 200);
        return packet(press("pack_choose_confirm"), "packs_chosen");
    }

    static void packOpening() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("give lorvifen_minigames:pack_1 2");
        assertEquals(1, packet(run("useitem"), "packs_opened").get("remaining").getAsInt());
        run("tick 1");
        assertInstanceOf(CardPackOpeningScreen.class, mc.gui.screen());
        // Open bursts the pack; its cards lie face down until revealed.
        press("pack_open");
        run("tick 40");
        press("pack_reveal_all");
        run("tick 40");
        assertEquals(0, choose().getAsJsonObject("offer").get("selected").getAsInt());
        assertTrue(shown().contains(text("pack_result_count", 5).getString()));
        // Next opens the second pack; left half-way, the vault offers to resume it.
        String token = packet(press("pack_open_next"), "packs_opened").getAsJsonObject("offer").get("token").getAsString();
        run("key 41");
        assertNull(mc.gui.screen());
        run("key 25");
        run("tick 2");
        JsonObject resumed = packet(press("pack_resume"), "packs_opened");
        assertEquals(token, resumed.getAsJsonObject("offer").get("token").getAsString());
        assertTrue(choose().getAsJsonObject("offer").get("completed").getAsBoolean());
        // Done returns to the vault with fresh counts: five cards from each pack.
        JsonObject cards = packet(press("pack_done"), "cards");
        assertInstanceOf(CardVaultScreen.class, mc.gui.screen());
        assertEquals(10, cards.getAsJsonObject("counts").entrySet().stream().mapToInt(e -> e.getValue().getAsInt()).sum());
        host.stop();
    }

    static void vault() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        for (String card : List.of("card_0 3", "card_1 2")) { run("give lorvifen_minigames:" + card); run("useitem"); }
        run("key 25");
        run("tick 5");
        assertInstanceOf(CardVaultScreen.class, mc.gui.screen());
        // The search leaves card_1 in the first cell; withdraw sends it and the cell shows what is left.
        click(40, 91);
        run("type card_1");
        click(70, 200);
        JsonObject reply = packet(press("vault_withdraw"), "cards");
        assertEquals(1, reply.getAsJsonObject("changed").get("lorvifen_minigames:card_1").getAsInt());
        assertTrue(shown().contains("\u00d71\n") && !shown().contains("\u00d73"));
        assertEquals(1, host.player(Main.LOCAL).getInventory().countItem(net.lorvifen.minigames.item.MinigameItems.item("card_1")));
        // A right click opens the collection on that card.
        assertEquals("lorvifen_minigames:card_1", packet(run("click 70 200 1") + run("tick 1"), "collection").get("selected").getAsString());
        assertInstanceOf(MobCollectionScreen.class, mc.gui.screen());
        host.stop();
    }

    static void deckLibrary() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        MobPlayerDeck village = new MobPlayerDeck();
        village.name = "Dev deck"; village.faction = 0; village.leader = 0;
        village.cards.addAll(MobCards.deck(0).stream().map(id -> "lorvifen_minigames:card_" + id).toList());
        for (String card : village.cards) CardVault.change(host.server, host.player(Main.LOCAL).getUUID(), card, 1);
        run("key 25");
        run("tick 2");
        packet(press("deck_library"), "decks");
        // New: faction, leader, one card; save stores it and the library lists it.
        press("deck_new");
        press(MobBattleRenderer.faction(0));
        press("deck_next");
        press(text("leader_" + MobLeaders.choices(0).get(0).id()));
        press("deck_next");
        click(300, 160);
        JsonObject saved = packet(press("save"), "decks");
        assertEquals("deck_saved", saved.get("message").getAsString());
        assertEquals(1, saved.getAsJsonArray("decks").get(0).getAsJsonObject().getAsJsonArray("cards").size());
        // Export copies the selected deck to the clipboard; delete removes it.
        press("deck_export_json");
        assertEquals(1, MobDeckTransfer.read(mc.keyboardHandler.getClipboard()).cards.size());
        assertEquals(0, packet(press("delete"), "decks").getAsJsonArray("decks").size());
        // Import reads a deck from the clipboard.
        mc.keyboardHandler.setClipboard(MobDeckTransfer.write(village));
        assertEquals(1, packet(press("deck_import_json"), "decks").getAsJsonArray("decks").size());
        assertTrue(shown().contains("Dev deck"));
        // The saved deck is offered in a battle and played from there.
        run("key 41");
        run("/minigame play mob_battle");
        run("tick 1");
        press("start_free");
        assertInstanceOf(MobBattleScreen.class, mc.gui.screen());
        press("Dev deck.", true);
        JsonObject state = packet(press(MobBattleRenderer.text("battle_use_deck")), "state");
        assertEquals("deck_build", state.getAsJsonObject("view").get("phase").getAsString());
        assertTrue(state.getAsJsonObject("view").getAsJsonObject("battle").get("collectionDeck").getAsBoolean());
        host.stop();
    }
}
