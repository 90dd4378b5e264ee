/*
 * Checks in a forked game process that the Fabric client start registers the table's block entity
 * renderer and two picture-in-picture factories. It then checks that the vault key opens the card
 * vault. Finally it checks that monty goes from its entry screen to a game screen that is actually
 * drawn.
 */
package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.table.MwentTables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, client part: the client entrypoint of fabric.mod.json, then monty from its entry screen to the game screen. */
class ClientStartTest {
    @Test
    void clientStartsAndMontyOpensFromTheEntryScreen(@TempDir Path game) throws Exception {
        HostRun.fork(game, ClientStartTest.class, "inGame");
    }

    public static void inGame() throws Exception {
        Main host = Main.start(new String[] {"--loader", "fabric"});
        Minecraft mc = Minecraft.getInstance();
        // Creating a renderer for the table's block entity type must yield MwentTableRenderer,
        // which shows the client entrypoint registered it.
        assertInstanceOf(MwentTableRenderer.class, BlockEntityRenderers.create(MwentTables.TYPE.get()));
        // Exactly two picture-in-picture factories must be registered; adding or removing one
        // changes this count.
        assertEquals(2, PictureInPictureRendererRegistry.factories().size());
        // V with no screen open: the vault key mapping, read by the client tick hook, asks the server for the vault.
        host.run("key 25");
        host.run("tick 2");
        assertInstanceOf(CardVaultScreen.class, mc.gui.screen());
        host.run("/minigame play monty");
        host.run("tick 1");
        assertInstanceOf(GameEntryScreen.class, mc.gui.screen());
        // One click on the entry screen and one tick must bring up GameRuntimeScreen.
        host.run("click 820 527");
        host.run("tick 1");
        assertInstanceOf(GameRuntimeScreen.class, mc.gui.screen());
        host.run("shot game.png");
        BufferedImage shot = ImageIO.read(new File("game.png"));
        Set<Integer> colours = new HashSet<>();
        // Every fourth pixel in each direction is sampled. A 960-wide shot with more than 8
        // distinct colours counts as drawn, not blank.
        for (int x = 0; x < shot.getWidth(); x += 4) for (int y = 0; y < shot.getHeight(); y += 4) colours.add(shot.getRGB(x, y));
        assertTrue(shot.getWidth() == 960 && colours.size() > 8, "a drawn game screen");
        host.stop();
    }
}
