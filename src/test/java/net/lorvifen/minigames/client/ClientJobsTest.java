/*
 * Runs each client job in a game process of its own through HostRun.fork, which calls the named
 * public static method with the temporary folder as working directory and fails with the process
 * output on a non-zero exit. Each job starts a host with the Fabric loader and drives it with text
 * actions and ticks. It checks the client through the open screen's type and static client fields,
 * and reads private state through reflection. Every job ends with host.stop().
 */
package net.lorvifen.minigames.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client jobs through the Fabric start and the host: roulette lobby, card designer, online acquisition editor, chat preview, leaving a world. */
class ClientJobsTest {
    /**
     * The job is named as a string, so it must match one of the public static methods below
     * character for character.
     */
    @Test void rouletteLobbyOpensAtTheTableAndFollowsIt(@TempDir Path game) throws Exception { HostRun.fork(game, ClientJobsTest.class, "rouletteLobby"); }
    @Test void cardDesignerSavesAndArchivesACard(@TempDir Path game) throws Exception { HostRun.fork(game, ClientJobsTest.class, "designer"); }
    @Test void onlineAcquisitionEditor(@TempDir Path game) throws Exception { HostRun.fork(game, ClientJobsTest.class, "acquisition"); }
    @Test void chatShowsTheCardPreview(@TempDir Path game) throws Exception { HostRun.fork(game, ClientJobsTest.class, "chatPreview"); }
    @Test void leavingClearsWorldModelsAndBattleMusicSilencesVanilla(@TempDir Path game) throws Exception { HostRun.fork(game, ClientJobsTest.class, "leaving"); }

    /**
     * One tick runs before the host is handed back, so every job starts after the first tick.
     */
    static Main start() throws Exception {
        Main host = Main.start(new String[] {"--loader", "fabric"});
        host.run("tick 1");
        return host;
    }

    public static void rouletteLobby() throws Exception {
        Main host = start();
        host.run("join Alex");
        // The machine is given, placed at 2 0 0 and used by the local player; the next tick lets
        // the server's lobby reply open the screen.
        host.run("give lorvifen_minigames:russian_roulette_machine");
        host.run("place lorvifen_minigames:russian_roulette_machine 2 0 0");
        host.run("use 2 0 0");
        host.run("tick 1");
        RussianRouletteLobbyScreen lobby = assertInstanceOf(RussianRouletteLobbyScreen.class, Minecraft.getInstance().gui.screen());
        // The screen's private data field is read twice through reflection to see it updated:
        // members holds 1 entry for the local player, then 2 once Alex uses the same machine.
        Field data = field(RussianRouletteLobbyScreen.class, "data");
        assertEquals(1, ((JsonObject) data.get(lobby)).getAsJsonArray("members").size());
        host.run("as Alex use 2 0 0");
        host.run("tick 1");
        assertEquals(2, ((JsonObject) data.get(lobby)).getAsJsonArray("members").size());
        // Breaking the machine must send an rr_closed packet, and a tick later no screen is open.
        assertTrue(HostRun.run(host, "break 2 0 0").contains("rr_closed"));
        host.run("tick 1");
        assertNull(Minecraft.getInstance().gui.screen());
        host.stop();
    }

    public static void designer() throws Exception {
        Main host = start();
        host.run("join Other");
        // The designer's state packet carries a token that the save and archive packets below send
        // back.
        String token = HostRun.packet(HostRun.run(host, "send {\"op\":\"card_design_open\"}"), "card_design_state").get("token").getAsString();
        host.run("tick 1");
        assertInstanceOf(CardDesignerScreen.class, Minecraft.getInstance().gui.screen());
        JsonObject save = new JsonObject();
        save.addProperty("op", "card_design_save");
        save.addProperty("token", token);
        // The save sends id -1 and revision -1 with a copy of built-in card 0. The card is then
        // expected under MobCustomCards.FIRST with card 0's entity, a MobCardItem under its key,
        // and its id in the first entry of the state packet Other received.
        save.addProperty("id", -1);
        save.addProperty("revision", -1);
        save.add("card", GameDocument.JSON.toJsonTree(MobCards.card(0)));
        String out = HostRun.run(host, "send " + save);
        host.run("tick 1");
        int id = MobCustomCards.FIRST;
        assertTrue(MwentCardClient.entries.containsKey(id));
        assertEquals(MobCards.card(0).entity(), MobCustomCards.find(id).entity());
        assertInstanceOf(MobCardItem.class, MinigameItems.item(MobCustomCards.key(id)));
        assertEquals(id, HostRun.packet(out, "Other", "card_design_state").getAsJsonArray("entries").get(0).getAsJsonObject().getAsJsonObject("card").get("id").getAsInt());
        JsonObject archive = new JsonObject();
        archive.addProperty("op", "card_design_archive");
        archive.addProperty("token", token);
        archive.addProperty("id", id);
        // The archive names the revision the client now holds for the card, taken from
        // MwentCardClient.entries after the save.
        archive.addProperty("revision", MwentCardClient.entries.get(id).revision());
        host.run("tick 4");
        String archived = HostRun.run(host, "send " + archive);
        host.run("tick 1");
        // The captured output of the archive send is the failure message if the entry is not
        // marked archived.
        assertTrue(MwentCardClient.entries.get(id).archived(), archived);
        host.stop();
    }

    public static void acquisition() throws Exception {
        Main host = start();
        // Opening the online editor asks the server for the rules; after five ticks, status
        // acq_ready shows they arrived.
        MinigamesConfigScreen.openAcquisition(null);
        host.run("tick 5");
        assertInstanceOf(AcquisitionSettingsScreen.class, Minecraft.getInstance().gui.screen());
        assertEquals("acq_ready", AcquisitionConfigClient.status);
        String stale = AcquisitionConfigClient.revision;
        AcquisitionConfigClient.draft.addProperty("max_loot_stacks", 2);
        // apply sends the draft with the revision the client holds; once saved, the client holds a
        // new revision that differs from the one kept in stale.
        AcquisitionConfigClient.apply();
        host.run("tick 10");
        assertEquals("acq_saved", AcquisitionConfigClient.status);
        assertNotEquals(stale, AcquisitionConfigClient.revision);
        // A second editor still holding the old revision is refused.
        AcquisitionConfigClient.revision = stale;
        AcquisitionConfigClient.apply();
        host.run("tick 10");
        assertEquals("acq_conflict", AcquisitionConfigClient.status);
        // load reads the rules again, and they now carry the value 2 that the first apply saved.
        AcquisitionConfigClient.load();
        host.run("tick 5");
        assertEquals(2, AcquisitionConfigClient.draft.get("max_loot_stacks").getAsInt());
        // The profile is saved with 2, the draft is set to 5, and loading the profile must bring
        // back 2, so loading replaces the draft's value.
        AcquisitionConfigClient.saveProfile("two_stacks");
        host.run("tick 10");
        assertEquals("acq_profile_saved", AcquisitionConfigClient.status);
        AcquisitionConfigClient.draft.addProperty("max_loot_stacks", 5);
        AcquisitionConfigClient.loadProfile("two_stacks");
        host.run("tick 5");
        assertEquals("acq_profile_loaded", AcquisitionConfigClient.status);
        assertEquals(2, AcquisitionConfigClient.draft.get("max_loot_stacks").getAsInt());
        host.stop();
    }

    public static void chatPreview() throws Exception {
        Main host = start();
        host.run("key 56");
        // Typing a chat command that names a known card must show the preview panel beside the
        // chat.
        host.run("type mwent creeper");
        assertInstanceOf(ChatScreen.class, Minecraft.getInstance().gui.screen());
        assertTrue(panel(host, "creeper.png"), "the preview panel beside the chat");
        // After key 42 and one more character the typed name matches no card, and the panel's fill
        // must be absent.
        host.run("key 42");
        host.run("type x");
        assertFalse(panel(host, "unknown.png"), "no panel for an unknown card");
        host.stop();
    }

    /** Whether the shot shows the preview panel's fill at its top left corner. */
    static boolean panel(Main host, String file) throws Exception {
        host.run("shot " + file);
        BufferedImage shot = ImageIO.read(new File(file));
        var box = MwentCommandPreview.bounds(Minecraft.getInstance().gui.screen().width, Minecraft.getInstance().gui.screen().height);
        // The shot can be larger than the screen's GUI size, so GUI coordinates are scaled by shot
        // width over screen width; a 480-wide screen shot at 960 gives a scale of 2.
        double scale = shot.getWidth() / (double) Minecraft.getInstance().gui.screen().width;
        // The sampled point lies 2 units right of and below the box's top left corner, and its
        // ARGB value must equal the panel's fill exactly.
        return shot.getRGB((int) ((box.getX() + 2) * scale), (int) ((box.getY() + 2) * scale)) == 0xFF11171F;
    }

    public static void leaving() throws Exception {
        Main host = start();
        // The play command answers with an entry packet whose token starts the game; the open
        // packet's session is then named by every input packet.
        JsonObject entry = HostRun.packet(HostRun.run(host, "/minigame play mob_battle"), "entry");
        String session = HostRun.packet(HostRun.run(host, "send {\"op\":\"start\",\"token\":\"" + entry.get("token").getAsString() + "\"}"), "open").get("session").getAsString();
        // Input sequences 1 and 2 pick deck 0 and start the battle, so the next tick shows
        // MobBattleScreen.
        host.run("send {\"op\":\"input\",\"session\":\"" + session + "\",\"sequence\":1,\"action\":\"deck_select\",\"index\":0}");
        host.run("send {\"op\":\"input\",\"session\":\"" + session + "\",\"sequence\":2,\"action\":\"start_battle\",\"index\":0}");
        host.run("tick 1");
        assertInstanceOf(MobBattleScreen.class, Minecraft.getInstance().gui.screen());
        // The music manager's private playing flag is read through reflection; it must still be
        // false after three ticks of the battle.
        Object music = Minecraft.getInstance().getMusicManager();
        host.run("tick 3");
        assertFalse((Boolean) field(music.getClass(), "playing").get(music), "vanilla music stopped and kept off");
        // The cards' models are made once the battle is drawn past its intro, which runs on the client clock.
        Map<?, ?> models = (Map<?, ?>) field(EntityModelPreview.class, "cache").get(null);
        // Takes at most 200 shots, each followed by a tick, and stops as soon as the model cache
        // is filled.
        for (int i = 0; i < 200 && models.isEmpty(); i++) { host.run("shot battle.png"); host.run("tick 1"); }
        assertFalse(models.isEmpty());
        // After relog, the model cache, its level and MobAnimatedArt's PRINTS map must all be
        // empty or null.
        host.run("relog");
        assertTrue(((Map<?, ?>) field(EntityModelPreview.class, "cache").get(null)).isEmpty());
        assertNull(field(EntityModelPreview.class, "level").get(null));
        assertTrue(((Map<?, ?>) field(MobAnimatedArt.class, "PRINTS").get(null)).isEmpty());
        host.run("tick 1");
        // One tick after leaving, the same music manager is playing again.
        assertTrue((Boolean) field(music.getClass(), "playing").get(music), "vanilla music back after leaving");
        host.stop();
    }

    /**
     * getDeclaredField sees only fields declared on owner itself, not inherited ones, and throws
     * NoSuchFieldException for an unknown name; setAccessible lets the jobs read private client
     * state.
     */
    static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
