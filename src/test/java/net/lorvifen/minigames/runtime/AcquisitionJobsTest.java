/*
 * Runs three end-to-end checks of card acquisition, each forked by HostRun.fork with a fresh
 * temporary game folder. loot and trades first write an edited copy of the default rules to
 * config/lorvifen_minigames/acquisition.json and then start the host. They inspect loot rolls and
 * the villager trade registry. editor starts with the server's own rules and drives the rules
 * editor as player Dev with acq_ packets: a read, chunked uploads checked against revisions, named
 * profiles, and a refusal for another player.
 */
package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.acquisition.AcquisitionConfig;
import net.lorvifen.minigames.acquisition.AcquisitionDocument;
import net.lorvifen.minigames.item.MobCardItem;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Card drops, trades and the acquisition rules editor through the Fabric start, each in a game process of its own. */
class AcquisitionJobsTest {
    /**
     * JUnit gives each test a new temporary directory, which is handed to the fork as the game
     * folder.
     */
    @TempDir Path game;

    @Test void keyedLootTablesGetCardsByTheRules() throws Exception { HostRun.fork(game, AcquisitionJobsTest.class, "loot"); }
    @Test void theTradePackHoldsTheEnabledRules() throws Exception { HostRun.fork(game, AcquisitionJobsTest.class, "trades"); }
    @Test void rulesAreReadUploadedAndKeptAsProfiles() throws Exception { HostRun.fork(game, AcquisitionJobsTest.class, "editor"); }

    /** Writes rules before the start; start() keeps an existing file. */
    private static Main start(AcquisitionConfig rules) throws Exception {
        // The paths are relative, so they resolve against the forked process's working directory.
        Files.createDirectories(Path.of("config/lorvifen_minigames"));
        Files.writeString(Path.of("config/lorvifen_minigames/acquisition.json"), AcquisitionConfig.JSON.toJson(rules));
        return Main.start(new String[] {"--loader", "fabric"});
    }

    /**
     * Gson builds new objects on every call, so each job can change the returned rules freely
     * before writing them.
     */
    private static AcquisitionConfig defaults() { return AcquisitionConfig.JSON.fromJson(AcquisitionConfig.defaultJson(), AcquisitionConfig.class); }

    /** Dev opens a container carrying the table; what its roll gave. */
    private static List<ItemStack> roll(Main host, String table) { return HostRun.looted(HostRun.run(host, "loot " + table)); }

    static void loot() throws Exception {
        AcquisitionConfig rules = defaults();
        AcquisitionConfig.Loot drop = rules.loot.get(0);
        // Chance 1 makes every roll drop, and equal count_min and count_max fix each stack at two
        // cards, which the loop below checks.
        drop.chance = 1; drop.rolls = 5; drop.count_min = drop.count_max = 2;
        // The exclusion is a path prefix, so it covers every village chest table.
        drop.exclude_tables = List.of("minecraft:chests/village/");
        // Keeping only this rule means every card in the roll comes from it.
        rules.loot = List.of(drop);
        Main host = start(rules);
        List<ItemStack> drops = roll(host, "minecraft:chests/simple_dungeon");
        // Five certain rolls, capped by max_loot_stacks; every stack a normal print of the common pool.
        assertEquals(3, drops.size());
        for (ItemStack stack : drops) {
            MobCardItem card = assertInstanceOf(MobCardItem.class, stack.getItem());
            // The expected list is count 2, rarity common, and animated false.
            assertEquals(List.of(2, "common", false), List.of(stack.getCount(), card.definition().rarity(), card.animated));
        }
        // village_armorer starts with the excluded prefix, so the rule adds nothing there.
        assertTrue(roll(host, "minecraft:chests/village/village_armorer").isEmpty());
        // A block table gets no cards either.
        assertTrue(roll(host, "minecraft:blocks/stone").isEmpty());
    }

    /**
     * Turns off the first default trade and moves the second one to librarian level 3 at 5 to 9
     * emeralds. It then checks that only the enabled rule reaches the VILLAGER_TRADE registry
     * through the mod's trade pack.
     */
    static void trades() throws Exception {
        AcquisitionConfig rules = defaults();
        AcquisitionConfig.Trade off = rules.trades.get(0), on = rules.trades.get(1);
        off.enabled = false;
        on.profession = "minecraft:librarian"; on.level = 3; on.price_min = 5; on.price_max = 9;
        rules.trades = List.of(off, on);
        Main host = start(rules);
        // The pack is offered with the server data and opened last.
        var packs = host.server.getPackRepository().openAllSelected();
        // Minecraft gives precedence to packs later in the order, so taking last place lets this
        // pack's entries win.
        assertEquals(NativeAcquisitionTrades.PACK, packs.get(packs.size() - 1).packId());
        var trades = host.server.registryAccess().lookupOrThrow(Registries.VILLAGER_TRADE);
        // The registry id joins acquisition/ and the rule id. If the disabled rule were included,
        // it would show up as a second key in the namespace.
        Identifier id = Identifier.fromNamespaceAndPath("lorvifen_minigames", "acquisition/" + on.id);
        assertEquals(List.of(id), trades.keySet().stream().filter(k -> k.getNamespace().equals("lorvifen_minigames")).toList());
        // Lifecycle.stable() returns one shared instance, so assertSame can compare by identity.
        assertSame(Lifecycle.stable(), trades.registrationInfo(ResourceKey.create(Registries.VILLAGER_TRADE, id)).orElseThrow().lifecycle());
        JsonObject trade = trades.getValue(id).getAsJsonObject();
        assertEquals("minecraft:librarian", trade.get("profession").getAsString());
        assertEquals(3, trade.get("level").getAsInt());
        // The count range 5 to 9 comes straight from price_min and price_max set above.
        assertEquals("{\"id\":\"minecraft:emerald\",\"count\":{\"min\":5,\"max\":9}}", trade.get("wants").toString());
        JsonObject product = trade.getAsJsonArray("given_item_modifiers").get(0).getAsJsonObject();
        assertEquals("rare", product.get("pool").getAsString());
        // The product function, decoded as the registry gives it, draws a print of the pool.
        LootItemFunction function = BuiltInRegistries.LOOT_FUNCTION_TYPE.getValue(Identifier.parse(product.get("function").getAsString())).codec()
                .parse(JsonOps.INSTANCE, product).getOrThrow();
        // A fixed seed of 3 makes the draw repeatable. The empty input stack is turned into a card
        // by the function.
        ItemStack card = function.apply(ItemStack.EMPTY, new LootContext(host.server.overworld(), RandomSource.create(3), id));
        // The check accepts rare or epic, so it does not pin which of the two the rare pool
        // yields.
        assertTrue(List.of("rare", "epic").contains(((MobCardItem) card.getItem()).definition().rarity()));
    }

    /**
     * Set by editor before any of the helpers below use it.
     */
    private static Main host;

    private static JsonObject send(String json, String op) { return HostRun.packet(HostRun.run(host, "send " + json), op); }

    /**
     * Uploads a rules document the way the editor does. acq_begin announces one part, the base
     * revision and the profile fields; acq_part sends the encoded document at index 0; acq_commit
     * finishes. The commit's output is returned for its notice and document packets. With an empty
     * profile name the main rules are saved, and with a name a profile is saved.
     */
    private static String upload(String revision, String profile, String profileRevision, JsonObject document) {
        // Shared opening of the begin and commit messages; each call completes the JSON.
        String token = "{\"token\":\"t\",\"op\":";
        HostRun.run(host, "send " + token + "\"acq_begin\",\"parts\":1,\"revision\":\"" + revision + "\",\"profile\":\"" + profile + "\",\"profile_revision\":\"" + profileRevision + "\"}");
        // The part is built as a JsonObject so that Gson quotes and escapes the encoded data
        // string.
        JsonObject part = new JsonObject(); part.addProperty("op", "acq_part"); part.addProperty("token", "t"); part.addProperty("index", 0); part.addProperty("data", AcquisitionDocument.encode(document));
        HostRun.run(host, "send " + part);
        return HostRun.run(host, "send " + token + "\"acq_commit\"}");
    }

    /**
     * Concatenates the data field of each logged packet whose line contains the quoted op, in
     * output order. This rebuilds a document sent in several parts.
     */
    private static String document(String out, String op) {
        StringBuilder text = new StringBuilder();
        // substring(13) drops the prefix "[Dev packet] ", which is 13 characters long.
        for (String line : out.split("\n")) if (line.startsWith("[Dev packet] ") && line.contains("\"" + op + "\""))
            text.append(com.google.gson.JsonParser.parseString(line.substring(13)).getAsJsonObject().get("data").getAsString());
        return text.toString();
    }

    /**
     * No rules file is written first, so acq_read returns whatever the server set up itself.
     */
    static void editor() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric"});
        String read = HostRun.run(host, "send {\"op\":\"acq_read\",\"token\":\"t\"}");
        String revision = HostRun.packet(read, "acq_document").get("revision").getAsString();
        // The revision is derived from the bytes of the rules file on disk, so it changes whenever
        // the file does.
        assertEquals(AcquisitionDocument.revision(Files.readAllBytes(CardAcquisition.file())), revision);
        assertTrue(HostRun.packet(read, "acq_profiles").getAsJsonObject("entries").has("default"));
        JsonObject rules = AcquisitionDocument.read(document(read, "acq_document_part"));
        // One changed field is enough to make the saved file differ and get a new revision.
        rules.addProperty("max_loot_stacks", 7);
        String saved = upload(revision, "", "", rules);
        assertEquals("saved", HostRun.packet(saved, "acq_notice").get("key").getAsString());
        assertEquals(7, CardAcquisition.configuration().max_loot_stacks);
        assertNotEquals(revision, HostRun.packet(saved, "acq_document").get("revision").getAsString());
        // The old revision is stale now.
        rules.addProperty("max_loot_stacks", 1);
        // The upload is still based on the first revision, so the server answers conflict and
        // keeps 7.
        assertEquals("conflict", HostRun.packet(upload(revision, "", "", rules), "acq_notice").get("key").getAsString());
        assertEquals(7, CardAcquisition.configuration().max_loot_stacks);
        // A named profile is saved beside the rules and loaded back.
        String none = AcquisitionDocument.revision(new byte[0]);
        // The document still holds max_loot_stacks 1 from the refused upload, and the loaded
        // profile must give that back.
        String stored = upload(revision, "mine", none, rules);
        assertEquals("profile_saved", HostRun.packet(stored, "acq_notice").get("key").getAsString());
        assertTrue(HostRun.packet(stored, "acq_profiles").getAsJsonObject("entries").has("mine"));
        String loaded = HostRun.run(host, "send {\"op\":\"acq_profile_load\",\"token\":\"t\",\"profile\":\"mine\"}");
        assertEquals(1, AcquisitionDocument.read(document(loaded, "acq_profile_part")).get("max_loot_stacks").getAsInt());
        // A player without gamemaster rights is refused.
        host.run("join Bob");
        String refused = HostRun.run(host, "as Bob send {\"op\":\"acq_read\",\"token\":\"t\"}");
        // The three-argument packet looks up the notice addressed to Bob.
        assertEquals("permission", HostRun.packet(refused, "Bob", "acq_notice").get("key").getAsString());
        // No document packet at all shows the refusal withholds the rules rather than only adding
        // a notice.
        assertFalse(refused.contains("acq_document"));
    }
}
