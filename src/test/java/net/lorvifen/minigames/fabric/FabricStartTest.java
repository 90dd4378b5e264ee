/*
 * Runs the Fabric-started mod in a forked host and checks its registrations, its installed data
 * and who may open the editor. inGame looks up every table block, the roulette top, the table
 * block-entity type, items and the creative tab by namespaced id. It then checks the command
 * roots, the game store, the mixin interfaces on the player and player list, and that /minigame
 * editor sends Dev a packet but not a joined player.
 */
package net.lorvifen.minigames.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.item.CardPackItem;
import net.lorvifen.minigames.mixin.RoulettePlayerSaveInvoker;
import net.lorvifen.minigames.runtime.GameStore;
import net.lorvifen.minigames.runtime.RoulettePlayerData;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.MwentTables;
import net.lorvifen.minigames.table.TableGame;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, server part: the mod started through fabric.mod.json by the host, in its own game folder. */
class FabricStartTest {
    @Test
    void startRegistersEverythingAndRefusesTheEditorToNonGamemasters(@TempDir Path game) throws Exception {
        HostRun.fork(game, FabricStartTest.class, "inGame");
    }

    public static void inGame() throws Exception {
        Main host = Main.start(new String[] {"--loader", "fabric"});
        for (TableGame game : TableGame.values())
            assertSame(MwentTables.block(game).get(), assertInstanceOf(MwentTableBlock.class, BuiltInRegistries.BLOCK.getValue(id(game.blockId()))));
        assertSame(MwentTables.ROULETTE_TOP.get(), BuiltInRegistries.BLOCK.getValue(id("roulette_machine_top")));
        assertSame(MwentTables.TYPE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id("mwent_table")));
        assertInstanceOf(CardPackItem.class, BuiltInRegistries.ITEM.getValue(id("pack_8")));
        assertNotNull(BuiltInRegistries.ITEM.getValue(id("minigame_table")));
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("minigames")));
        // Both command roots have to be registered on the server's dispatcher.
        var root = host.server.getCommands().getDispatcher().getRoot();
        assertNotNull(root.getChild("minigame"));
        assertNotNull(root.getChild("mwent"));
        // Server start installed the default games and the MWENT table profile in the game folder.
        assertTrue(GameStore.list().contains("monty"));
        assertTrue(Files.isRegularFile(GameStore.file("mwent_table")));
        // The mixins are in place on the server player and the player list.
        assertTrue(host.player("Dev") instanceof RoulettePlayerData);
        assertTrue(host.server.getPlayerList() instanceof RoulettePlayerSaveInvoker);
        // Dev (gamemaster) gets the editor through the game payload; a plain player is refused.
        assertTrue(run(host, "/minigame editor").contains("[Dev packet] {\"op\":\"editor\"}"));
        host.run("join Bob");
        String refused = run(host, "as Bob /minigame editor");
        // Bob's reply begins with his own prefix but holds no packet line, so the command answered
        // him without sending the editor.
        assertFalse(refused.contains("packet"), refused);
        assertTrue(refused.startsWith("[Bob] "), refused);
    }

    /**
     * Every id uses the mod's namespace.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("lorvifen_minigames", path); }

    private static String run(Main host, String action) { return HostRun.run(host, action); }
}
