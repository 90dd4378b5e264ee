/*
 * Checks that starting the client with lorvifen_rpg_maker loaded registers the minigames hooks in
 * the game editor's registries. The test forks a host run in a fresh game directory, and that run
 * calls inGame. inGame checks the apply target and editor registrations, then clicks through the
 * editor toolbar to the card pack editor. It renders each GUI component preview into an image and
 * opens the config screen through the Mod Menu entrypoint.
 */
package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.client.EditorScreens;
import net.lorvifen.gameeditor.client.LorvifenRpgMakerConfigScreen;
import net.lorvifen.minigames.HostRun;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lorvifen_rpg_maker hooks, client part: with lorvifen_rpg_maker loaded the client start registers the config tab, apply target, editors and GUI component renderers. */
class RpgMakerClientHooksTest {
    @Test
    void clientHooksAreRegisteredAtClientStart(@TempDir Path game) throws Exception {
        // inGame is looked up by its name and runs apart from this test, on the temporary game
        // directory.
        HostRun.fork(game, RpgMakerClientHooksTest.class, "inGame");
    }

    public static void inGame() throws Exception {
        Main host = Main.start(new String[] {"--loader", "fabric", "--mods", "lorvifen_rpg_maker"});
        Minecraft mc = Minecraft.getInstance();
        assertEquals(List.of("lorvifen_minigames:game"), ApplyTargetRegistry.all().stream().map(ApplyTargetDescriptor::serverTarget).toList());
        // The game editor's toolbar opens the editor list, whose entries open the registered editors.
        assertEquals(Set.of("lorvifen_minigames:editor", "lorvifen_minigames:card_packs"), LorvifenClientEditorRegistry.editors().keySet());
        host.run("/minigame editor");
        // One tick lets the command's editor screen reach the client before the toolbar is
        // clicked.
        host.run("tick 1");
        host.run("click 78 26");
        assertInstanceOf(EditorScreens.EditorSelect.class, mc.gui.screen());
        // This click lands on an entry of the editor list, which opens the card pack editor.
        host.run("click 100 40");
        assertInstanceOf(CardPackEditorScreen.class, mc.gui.screen());
        // Board and stats draw in the GUI maker preview and at run time.
        for (String component : List.of("lorvifen_minigames:board", "lorvifen_minigames:stats")) {
            BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(image);
            // The preview gets an empty JSON config and the whole 320 by 200 area, and orElseThrow
            // fails the test when no preview is registered for the component.
            GuiComponentClientRegistry.preview("lorvifen_minigames:game", component).orElseThrow().accept(new GuiComponentRenderContext(g, new JsonObject(), 0, 0, 320, 200));
            // Deferred draws are flushed into the image before its pixels are read.
            g.drawDeferred();
            // Any pixel other than zero counts as drawn, and the component id serves as the
            // failure message.
            assertTrue(Arrays.stream(image.getRGB(0, 0, 320, 200, null, 0, 320)).anyMatch(pixel -> pixel != 0), component);
            assertTrue(GuiComponentClientRegistry.runtime("lorvifen_minigames:game", component).isPresent(), component);
        }
        // The Mod Menu entry opens the shared config screen on the minigames tab.
        mc.gui.setScreen(FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0).getModConfigScreenFactory().create(null));
        assertInstanceOf(LorvifenRpgMakerConfigScreen.class, mc.gui.screen());
        assertTrue(mc.gui.screen().children().size() > 1, "the tab's widgets");
        host.stop();
    }
}
