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
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6, J7, J18, J19, J20 on the client: each screen is opened and driven with host actions, and shows the server's reply. */
class ScreenJobsTest {
    @TempDir Path game;

    @Test void j6GameEditorSavesLoadsAndTests() throws Exception { fork("gameEditor"); }
    @Test void j7PackEditorLoadsSavesAndGives() throws Exception { fork("packEditor"); }

    private void fork(String method) throws Exception { HostRun.fork(game, ScreenJobsTest.class, method); }

    private static Main host;
    private static final Minecraft mc = Minecraft.getInstance();

    private static String run(String action) { return HostRun.run(host, action); }

    private static Component text(String key, Object... args) { return Component.translatable("ui.lorvifen_minigames." + key, args); }

    private static void click(int x, int y) { run("click " + x + " " + y); }

    /** Clicks the open screen's active widget labelled with key, at a point no earlier widget covers. */
    private static String press(String key) { return press(text(key)); }

    private static String press(Component text) {
        String label = text.getString();
        List<? extends GuiEventListener> children = mc.gui.screen().children();
        AbstractWidget w = children.stream().filter(c -> c instanceof AbstractWidget a && a.visible && a.active && a.getMessage().getString().equals(label))
            .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no " + label + " on " + mc.gui.screen()));
        int y = w.getY() + w.getHeight() / 2;
        for (int x = w.getX() + 1; x < w.getX() + w.getWidth(); x += 2) {
            int px = x;
            if (children.stream().filter(c -> c.isMouseOver(px, y)).findFirst().orElse(null) == w) return run("click " + x + " " + y);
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
        assertInstanceOf(MinigameEditorScreen.class, mc.gui.screen());
        // Save as: the monty preset under a new id.
        press("save_as");
        GameFlyoutUi.SaveAsLayout as = GameFlyoutUi.jsonSaveAsLayout(960, 540);
        retype(as.nameX() + 20, as.nameY() + 10, "my_game");
        String out = run("click " + (as.primaryX() + 10) + " " + (as.footerY() + 10));
        assertEquals("my_game", packet(out, "notice").get("detail").getAsString());
        assertTrue(Files.exists(Path.of("config/lorvifen_minigames/games/monty/my_game.json")));
        // New, after confirming, is saved as new_game; the screen shows the server's notice.
        press("new");
        GameFlyoutUi.ConfirmLayout confirm = GameFlyoutUi.confirmLayout(mc.font, 960, 540, text("new"), text("new_confirm"), text("confirm"), text("cancel"));
        click(confirm.primaryX() + 10, confirm.footerY() + 10);
        assertEquals("new_game", packet(press("save"), "notice").get("detail").getAsString());
        assertTrue(shown().contains(Component.translatable("message.lorvifen_minigames.saved", "new_game").getString()));
        // Load lists the saved games; the one found by the search replaces the document.
        press("load");
        GameFlyoutUi.LoadLayout load = GameFlyoutUi.jsonLoadLayout(960, 540);
        click(load.searchX() + 10, load.searchY() + 9);
        run("type my_g");
        click(load.listX() + 10, load.listY() + 11);
        assertEquals("my_game", packet(run("click " + (load.primaryX() + 10) + " " + (load.footerY() + 10)), "document").getAsJsonObject("document").get("id").getAsString());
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
        assertInstanceOf(CardPackEditorScreen.class, mc.gui.screen());
        // Load lists the packs by id; the second row is pack_2.
        assertTrue(packet(press("load"), "packs_list").getAsJsonObject("names").has("pack_2"));
        GameFlyoutUi.LoadLayout load = GameFlyoutUi.jsonLoadLayout(960, 540);
        click(load.listX() + 10, load.listY() + 26 + 12);
        assertEquals("pack_2", packet(run("click " + (load.primaryX() + 10) + " " + (load.footerY() + 10)), "packs_document").getAsJsonObject("pack").get("id").getAsString());
        // Save as writes the loaded pack under a new id; the screen shows the notice.
        press("save_as");
        GameFlyoutUi.SaveAsLayout as = GameFlyoutUi.jsonSaveAsLayout(960, 540);
        retype(as.nameX() + 20, as.nameY() + 9, "my_pack");
        assertEquals("my_pack", packet(run("click " + (as.primaryX() + 10) + " " + (as.footerY() + 10)), "packs_notice").get("detail").getAsString());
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
}
