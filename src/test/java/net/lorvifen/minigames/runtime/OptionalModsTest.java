/*
 * Drives a game host started through Main with an optional mod reported loaded, using text actions
 * sent to one Main held in a static field. Each JUnit method hands the name of a static method to
 * HostRun.fork along with the temporary game folder. That method starts the host, sends JSON
 * packets as player Dev through run, and picks replies out of the printed output with
 * HostRun.packet. The Pokémon case saves a Monty Hall document whose only reward is a Pokémon and
 * plays it twice, the second time with nowhere to put the prize. The template case writes NPC
 * template files before the host starts and reads them back through the card designer packets.
 */
package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.lorvifen.minigames.HostRun;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pokémon rewards and NPC card templates through the Fabric start, with Cobblemon and lorvifen_npc reported loaded. */
class OptionalModsTest {
    /**
     * JUnit supplies this folder, and each fork runs its method inside it, so relative paths such
     * as config/lorvifen_npc/templates land inside it.
     */
    @TempDir Path game;

    @Test void pokemonRewardsGoToThePartyOrStayQueued() throws Exception { HostRun.fork(game, OptionalModsTest.class, "pokemon"); }
    @Test void cardDesignerListsAndReadsNpcTemplates() throws Exception { HostRun.fork(game, OptionalModsTest.class, "templates"); }

    /**
     * Set by whichever static case runs; run sends every action to it, so the host must be started
     * before save or play is called.
     */
    private static Main host;

    private static String run(String action) { return HostRun.run(host, action); }

    /**
     * The Pokémon reward's id field carries a Cobblemon property string such as "pikachu level=5",
     * pasted into the JSON unescaped, so it must contain no quotes.
     */
    private static String save(String id, String properties) {
        return run("send {\"op\":\"save\",\"document\":{\"schema\":\"lorvifen.minigames.v1\",\"id\":\"" + id + "\",\"title\":\"Poke\",\"type\":\"monty\","
            + "\"rewards\":[{\"threshold\":0,\"type\":\"pokemon\",\"id\":\"" + properties + "\",\"count\":1}]}}");
    }

    /** Plays a Monty Hall game to its end (threshold 0 pays on any result); returns what it printed. */
    private static String play(String id) {
        // The play command answers with an entry packet whose token must be sent back in start to
        // open the session.
        String token = HostRun.packet(run("/minigame play " + id), "entry").get("token").getAsString();
        String session = HostRun.packet(run("send {\"op\":\"start\",\"token\":\"" + token + "\"}"), "open").get("session").getAsString();
        String out = "";
        // Inputs are numbered from 1 upward within a session; two choose inputs on door 0 take the
        // game through its first pick and its final choice.
        for (int i = 1; i <= 2; i++) out += run("send {\"op\":\"input\",\"session\":\"" + session + "\",\"sequence\":" + i + ",\"action\":\"choose\",\"index\":0}");
        // Forty ticks let the finished game pay out; the reward messages appear in this returned
        // output.
        return out + run("tick 40");
    }

    static void pokemon() throws Exception {
        host = Main.start(new String[] {"--loader", "fabric", "--mods", "cobblemon"});
        // The party store is fetched once and read again after each game, so the checks below see
        // the prizes it receives later.
        PokemonStore party = Cobblemon.INSTANCE.getStorage().getParty(host.player("Dev"));
        save("poke_monty", "pikachu level=5");
        play("poke_monty");
        // The party starts empty, so its first member is the prize from the first game.
        Pokemon won = party.all().get(0);
        assertEquals(List.of("cobblemon:pikachu", 5, host.player("Dev").getUUID()), List.of(won.getSpecies().getResourceIdentifier().toString(), won.getLevel(), won.getOriginalTrainer()));
        // An unknown species is saved but the game will not start with it.
        assertTrue(save("bad_monty", "notamon level=5").contains("saved"));
        // Play reports integration_missing for the document whose Pokémon property names no known
        // species.
        assertTrue(run("/minigame play bad_monty").contains("integration_missing"));
        // Party and PC full: the reward waits in the queue until there is room.
        PokemonStore pc = Cobblemon.INSTANCE.getStorage().getPC(host.player("Dev"));
        // add returns false once a store has no room, so these loops stop exactly when the party
        // and then the PC are full of Eevee.
        while (party.add(PokemonProperties.Companion.parse("eevee").create())) {}
        while (pc.add(PokemonProperties.Companion.parse("eevee").create())) {}
        assertTrue(play("poke_monty").contains(HostRun.text("message.lorvifen_minigames.reward_pending")));
        run("tick 20");
        // Twenty ticks later the party is still full, so no second Pikachu besides the first may
        // have arrived.
        assertTrue(party.all().stream().noneMatch(p -> p != won && p.getSpecies() == won.getSpecies()));
        // Removing the Eevee in party slot 1 frees the one place the queued prize needs.
        party.remove(party.all().get(1));
        assertTrue(run("tick 20").contains(HostRun.lead("message.lorvifen_minigames.reward_received")));
        // The original Pikachu plus the delivered one make two of that species.
        assertEquals(2, party.all().stream().filter(p -> p.getSpecies() == won.getSpecies()).count());
        host.stop();
    }

    static void templates() throws Exception {
        // Resolved against the forked game folder; both template files are written before
        // Main.start below.
        Path folder = Files.createDirectories(Path.of("config/lorvifen_npc/templates"));
        Files.writeString(folder.resolve("knight.json"), "{\"settings\":{\"name\":\"Sir Knight\",\"modelKind\":\"player\",\"scale\":1.2,\"aggression\":\"HOSTILE\"},"
            + "\"equipment\":{\"head\":{\"id\":\"minecraft:iron_helmet\",\"count\":1}}}");
        // Has equipment but no settings, which is the incomplete case.
        Files.writeString(folder.resolve("broken.json"), "{\"equipment\":{\"head\":{}}}");
        host = Main.start(new String[] {"--loader", "fabric", "--mods", "lorvifen_npc"});
        JsonObject state = HostRun.packet(run("send {\"op\":\"card_design_open\"}"), "card_design_state");
        // The incomplete template is left out.
        assertEquals("[{\"id\":\"knight\",\"name\":\"Sir Knight\"}]", state.get("templates").toString());
        // Every later designer packet must carry the token from the open state, so it is kept as a
        // ready JSON fragment to splice in.
        String token = ",\"token\":\"" + state.get("token").getAsString() + "\"";
        run("tick 5");
        // Unlike the short list in the open state, this reply carries each template's settings and
        // equipment, each as a JSON string.
        JsonObject knight = HostRun.packet(run("send {\"op\":\"card_design_templates\"" + token + "}"), "card_design_templates").getAsJsonArray("templates").get(0).getAsJsonObject();
        JsonObject settings = JsonParser.parseString(knight.get("settings").getAsString()).getAsJsonObject();
        // Model kind and scale come back as written, while aggression comes back PASSIVE although
        // the file said HOSTILE.
        assertEquals(List.of("player", 1.2, "PASSIVE"), List.of(settings.get("modelKind").getAsString(), settings.get("scale").getAsDouble(), settings.get("aggression").getAsString()));
        run("tick 5");
        // Fetching knight by id yields exactly the entry from the full list.
        assertEquals(knight, HostRun.packet(run("send {\"op\":\"card_design_template\",\"id\":\"knight\"" + token + "}"), "card_design_template").getAsJsonObject("template"));
        assertTrue(knight.get("equipment").getAsString().contains("minecraft:iron_helmet"));
        // A card saved with the template gets the template's look and gear, whatever the client sent.
        run("tick 5");
        // Starts from sample card 3 serialized with the documents' Gson, then points its entity
        // and authored appearance at the knight template with empty settings.
        JsonObject card = GameDocument.JSON.toJsonTree(MobCards.card(3)).getAsJsonObject();
        card.addProperty("entity", "minecraft:zombie");
        card.add("authored", JsonParser.parseString("{\"appearance\":{\"dnpcTemplate\":\"knight\",\"dnpcSettings\":\"{}\"}}"));
        JsonObject saved = HostRun.packet(run("send {\"op\":\"card_design_save\",\"id\":-1,\"revision\":-1,\"card\":" + card + token + "}"), "card_design_state");
        JsonObject appearance = saved.getAsJsonArray("entries").get(0).getAsJsonObject().getAsJsonObject("card").getAsJsonObject("authored").getAsJsonObject("appearance");
        // The stored appearance carries the template's name, settings and equipment strings,
        // replacing the "{}" settings the client sent.
        assertEquals(List.of("Sir Knight", knight.get("settings").getAsString(), knight.get("equipment").getAsString()),
            List.of(appearance.get("dnpcName").getAsString(), appearance.get("dnpcSettings").getAsString(), appearance.get("dnpcEquipment").getAsString()));
        host.stop();
    }
}
