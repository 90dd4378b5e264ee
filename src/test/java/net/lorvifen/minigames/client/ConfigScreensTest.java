package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.acquisition.AcquisitionProfiles;
import net.lorvifen.minigames.runtime.CardAcquisition;
import net.lorvifen.minigames.table.MwentTableEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Table profile picker, acquisition editor offline, settings screen: each driven through the host's client actions. */
class ConfigScreensTest {
    @Test
    void tablePickerAppliesAProfile(@TempDir Path game) throws Exception { HostRun.fork(game, ConfigScreensTest.class, "tablePicker"); }

    @Test
    void settingsScreenAppliesAndCancels(@TempDir Path game) throws Exception { HostRun.fork(game, ConfigScreensTest.class, "settings"); }

    @Test
    void acquisitionEditorOfflineEditsTheLocalFile(@TempDir Path game) throws Exception { HostRun.fork(game, ConfigScreensTest.class, "acquisitionOffline"); }

    static Main host;
    static final Minecraft mc = Minecraft.getInstance();

    static String run(String action) { return HostRun.run(host, action); }

    /** Clicks the middle of a widget of the open screen, then a tick (the server's reply reaches the client). */
    static void click(AbstractWidget w) { run("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2)); run("tick 1"); }

    /** The widgets of a type on the open screen, top to bottom, then left to right. */
    static <T extends AbstractWidget> List<T> widgets(Class<T> type) {
        return mc.gui.screen().children().stream().filter(type::isInstance).map(type::cast)
            .sorted(Comparator.<T>comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX)).toList();
    }

    /** The widget labelled with the mod's ui text key. */
    static AbstractWidget button(String key) {
        String label = Component.translatable("ui.lorvifen_minigames." + key).getString();
        return widgets(AbstractWidget.class).stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError("no " + key));
    }

    static JsonObject json(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    /** Sneak-using a monty table as gamemaster opens the picker; search, pick a row and apply: the table plays that profile. */
    public static void tablePicker() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        Path games = Path.of("config/lorvifen_minigames/games/monty");
        Files.writeString(games.resolve("gold.json"), Files.readString(games.resolve("monty.json")).replace("\"id\": \"monty\"", "\"id\": \"gold\""));
        run("give lorvifen_minigames:monty_machine");
        run("place lorvifen_minigames:monty_machine 2 0 0");
        String offered = run("use 2 0 0 sneak");
        run("tick 1");
        assertEquals(2, HostRun.packet(offered, "minitable_profiles").getAsJsonArray("profiles").size());
        assertInstanceOf(TableProfilePickerScreen.class, mc.gui.screen());
        AbstractWidget apply = button("apply");
        assertFalse(apply.active, "nothing picked yet");
        click(widgets(DrmEditorUi.SkinEditBox.class).get(0));
        run("type gold");
        GameFlyoutUi.LoadLayout layout = GameFlyoutUi.jsonLoadLayout(960, 540);
        run("click " + (layout.listX() + 20) + " " + (layout.listY() + 8));
        assertTrue(apply.active);
        String applied = run("click " + (apply.getX() + apply.getWidth() / 2) + " " + (apply.getY() + 4)) + run("tick 1");
        HostRun.packet(applied, "minitable_applied");
        assertNull(mc.gui.screen());
        assertEquals("gold", ((MwentTableEntity) host.server.overworld().getBlockEntity(new BlockPos(2, 0, 0))).gameProfile());
        assertEquals("gold", HostRun.packet(run("use 2 0 0"), "entry").getAsJsonObject("document").get("id").getAsString());
        run("tick 1");
        assertInstanceOf(GameEntryScreen.class, mc.gui.screen());
        host.stop();
    }

    /** Mod Menu's factory opens the settings; Apply writes the switches and the atlas, Cancel drops them; a new screen starts from the file; battle music switch and volume. */
    public static void settings() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        Path file = Path.of("config/lorvifen_minigames-client.json");
        run("modmenu");
        assertInstanceOf(MinigamesConfigScreen.class, mc.gui.screen());
        click(button("ui_atlas_classic"));
        click(widgets(DrmEditorUi.Switch.class).get(0));
        assertFalse(Files.exists(file), "nothing is written before Apply");
        click(button("apply"));
        JsonObject saved = json(file);
        assertEquals("forge_2", saved.get("uiAtlas").getAsString());
        assertFalse(saved.get("entityModels").getAsBoolean());
        assertTrue(saved.get("uiSprites").getAsBoolean());
        click(widgets(DrmEditorUi.Switch.class).get(1));
        click(button("cancel"));
        assertNull(mc.gui.screen());
        assertTrue(json(file).get("uiSprites").getAsBoolean(), "Cancel does not save");
        run("modmenu");
        click(button("ui_atlas_forge_2"));
        click(button("apply"));
        assertEquals("forge_3", json(file).get("uiAtlas").getAsString());
        assertFalse(json(file).get("entityModels").getAsBoolean());
        // The battle's music switch and volume slider (shown from the mulligan on) keep their setting in the same file.
        run("/minigame play mob_battle");
        run("tick 1");
        click(button("start_free"));
        click(button("battle_use_deck"));
        click(button("battle_begin"));
        run("tick 100");
        click(button("music_stop"));
        String volume = Component.translatable("ui.lorvifen_minigames.music_volume", 100L).getString();
        AbstractWidget slider = widgets(AbstractWidget.class).stream().filter(w -> w.getMessage().getString().equals(volume)).findFirst().orElseThrow();
        run("click " + slider.getX() + " " + slider.getY());
        run("release " + slider.getX() + " " + slider.getY());
        assertFalse(json(file).get("battleMusic").getAsBoolean());
        assertEquals(0.0, json(file).get("battleMusicVolume").getAsDouble());
        assertEquals("forge_3", json(file).get("uiAtlas").getAsString());
        host.stop();
    }

    /** Acquisition editor offline: with no world, the settings' rules button edits config/.../acquisition.json itself; Apply saves it, Reload reads it back, Save as writes a profile. */
    public static void acquisitionOffline() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        run("disconnect");
        run("modmenu");
        click(button("config_mwent_editor"));
        Screen editor = mc.gui.screen();
        assertInstanceOf(AcquisitionSettingsScreen.class, editor);
        assertTrue(AcquisitionConfigClient.local);
        assertEquals("acq_local_ready", AcquisitionConfigClient.status);
        // General: enabled, villager trades, wandering trader, chest loot, then max loot stacks.
        click(widgets(DrmEditorUi.Switch.class).get(1));
        click(widgets(DrmEditorUi.SkinEditBox.class).get(0));
        run("key 42");
        run("type 5");
        assertTrue(json(CardAcquisition.file()).get("villager_trades").getAsBoolean(), "nothing is written before Apply");
        click(button("apply"));
        assertEquals("acq_local_saved", AcquisitionConfigClient.status);
        JsonObject file = json(CardAcquisition.file());
        assertFalse(file.get("villager_trades").getAsBoolean());
        assertEquals(5, file.get("max_loot_stacks").getAsInt());
        // The file changed on disk is what Reload shows.
        Files.writeString(CardAcquisition.file(), Files.readString(CardAcquisition.file()).replace("\"max_loot_stacks\": 5", "\"max_loot_stacks\": 7"));
        click(button("acq_reload"));
        run("tick 1");
        assertEquals("7", widgets(DrmEditorUi.SkinEditBox.class).get(0).getValue());
        click(button("save_as"));
        assertInstanceOf(AcquisitionProfileScreen.class, mc.gui.screen());
        click(button("save"));
        assertEquals(editor, mc.gui.screen());
        assertEquals("acq_profile_saved", AcquisitionConfigClient.status);
        assertEquals(7, AcquisitionProfiles.read(CardAcquisition.file(), "rules").document().get("max_loot_stacks").getAsInt());
        host.stop();
    }
}
