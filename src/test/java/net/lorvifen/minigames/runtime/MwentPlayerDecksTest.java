package net.lorvifen.minigames.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckTransfer;
import net.lorvifen.minigames.model.MobPlayerDeck;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MwentPlayerDecksTest {
    @TempDir Path dir;

    private static String request(String op, JsonObject state, String field, Object value) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op); j.addProperty("token", state.get("token").getAsString()); j.addProperty("revision", state.get("revision").getAsLong());
        if (value instanceof MobPlayerDeck deck) j.add(field, GameDocument.JSON.toJsonTree(deck)); else j.addProperty(field, value.toString());
        return j.toString();
    }

    /** J20: save, list, delete and import follow the token, revision, deck and 16-deck rules; a saved, owned deck starts a battle. */
    @Test
    void decksAreSavedImportedDeletedAndPlayable() throws Exception {
        CardWorld world = new CardWorld(dir);
        MobPlayerDeck deck = new MobPlayerDeck();
        deck.name = "Village"; deck.faction = 0; deck.leader = 0;
        deck.cards.addAll(MobCards.deck(0).stream().map(id -> "lorvifen_minigames:card_" + id).toList());
        for (String card : deck.cards) CardVault.change(world.server, world.player.getUUID(), card, 1);

        world.send("{\"op\":\"decks_open\"}");
        JsonObject state = world.last("decks");
        assertTrue(state.get("open").getAsBoolean());
        assertEquals(0, state.getAsJsonArray("decks").size());
        world.send(request("decks_save", state, "deck", deck));
        state = world.last("decks");
        assertEquals("deck_saved", state.get("message").getAsString());
        String id = state.get("selected").getAsString();
        assertEquals(1, state.getAsJsonArray("decks").size());
        assertEquals(id, state.getAsJsonArray("decks").get(0).getAsJsonObject().get("id").getAsString());
        // A request from an older revision changes nothing.
        world.send(request("decks_delete", state, "id", id).replace("\"revision\":1", "\"revision\":0"));
        assertEquals("deck_stale", world.last("decks").get("message").getAsString());
        MobPlayerDeck foreign = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(deck), MobPlayerDeck.class);
        foreign.cards.add("lorvifen_minigames:card_8");
        world.send(request("decks_save", state, "deck", foreign));
        assertEquals("deck_invalid", world.last("decks").get("message").getAsString());

        for (int i = 1; i <= 16; i++) {
            world.tick(1);
            world.send(request("decks_import", state, "json", MobDeckTransfer.write(deck)));
            state = world.last("decks");
        }
        assertEquals("deck_library_full", state.get("message").getAsString());
        assertEquals(16, state.getAsJsonArray("decks").size());
        world.send(request("decks_delete", state, "id", id));
        state = world.last("decks");
        assertEquals(15, state.getAsJsonArray("decks").size());
        assertFalse(state.toString().contains(id));

        GameEngine engine = new GameEngine(GameDocument.preset("mob_battle"), 3L, MobDeckSupport.environment());
        MwentPlayerDecks.attach(world.player, engine, false);
        List<MobPlayerDeck.Resolved> offered = engine.view().battle.playerDecks;
        assertEquals(15, offered.size());
        assertTrue(offered.get(0).available());
        engine.input("deck_saved", 0);
        assertEquals("deck_build", engine.phase());
        // Without the copies in the vault the deck is offered but not available.
        CardVault.change(world.server, world.player.getUUID(), deck.cards.get(0), -1);
        MwentPlayerDecks.attach(world.player, engine, false);
        assertFalse(engine.view().battle.playerDecks.get(0).available());
    }
}
