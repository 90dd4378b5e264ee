package net.lorvifen.minigames.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.client.CardVaultClient;
import net.lorvifen.minigames.client.MinigamesConfigScreen;
import net.lorvifen.minigames.client.MwentTableRenderer;
import net.lorvifen.minigames.item.CardPackItem;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.runtime.RoulettePlayerData;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.MwentTables;
import net.lorvifen.minigames.table.TableGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.NeoForgeHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge start: the mod started through META-INF/neoforge.mods.toml by the host, in its own game folder. */
class NeoForgeStartTest {
    @Test
    void startRegistersEverythingPlaysMontyOverPayloadsAndModifiesLoot(@TempDir Path game) throws Exception {
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
            NeoForgeHooks.class.getName(), NeoForgeStartTest.class.getName(), "inGame").directory(game.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    public static void inGame() throws Exception {
        Main host = Main.start(new String[] {"--loader", "neoforge"});
        NeoForgeHooks neo = (NeoForgeHooks) host.loader;
        Minecraft mc = Minecraft.getInstance();
        // DeferredRegisters filled the registries on their RegisterEvents; the mixins of neoforge.mods.toml are applied.
        for (TableGame game : TableGame.values())
            assertSame(MwentTables.block(game).get(), assertInstanceOf(MwentTableBlock.class, BuiltInRegistries.BLOCK.getValue(id(game.blockId()))));
        assertSame(MwentTables.TYPE.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id("mwent_table")));
        assertInstanceOf(CardPackItem.class, BuiltInRegistries.ITEM.getValue(id("pack_8")));
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("minigames")));
        assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("minigame"));
        assertTrue(host.player("Dev") instanceof RoulettePlayerData);
        // The client's registrations: renderers, the vault key and the config screen factory (the mod list's Config button).
        assertInstanceOf(MwentTableRenderer.class, BlockEntityRenderers.create(MwentTables.TYPE.get()));
        assertEquals(2, neo.pictureInPicture.size());
        assertTrue(neo.keyMappings.contains(CardVaultClient.KEY));
        host.run("modmenu");
        assertInstanceOf(MinigamesConfigScreen.class, mc.gui.screen());

        // Monty to its end on Dev's client: the screens' packets reach the server and its replies the screens, each
        // through the registered payload and its codec. Door 1, then whichever of 2 and 3 is still closed.
        host.run("/minigame play monty");
        host.run("tick 1");
        assertEquals("GameEntryScreen", mc.gui.screen().getClass().getSimpleName());
        host.run("click 820 527");
        host.run("tick 1");
        assertEquals("GameRuntimeScreen", mc.gui.screen().getClass().getSimpleName());
        for (String door : new String[] {"348", "480", "612"}) { host.run("click " + door + " 295"); host.run("tick 1"); }
        assertTrue(HostRun.run(host, "/minigame scores monty").contains("1. Dev — "), "a settled game is scored");

        // Chests Dev opens get card drops through the acquisition global loot modifier (now and then, by the built-in rules).
        List<ItemStack> drops = List.of();
        for (int i = 0; i < 200 && drops.isEmpty(); i++) drops = HostRun.looted(HostRun.run(host, "loot minecraft:chests/simple_dungeon"));
        assertTrue(!drops.isEmpty() && drops.stream().allMatch(s -> s.getItem() instanceof MobCardItem || s.getItem() instanceof CardPackItem), drops.toString());
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("lorvifen_minigames", path); }
}
