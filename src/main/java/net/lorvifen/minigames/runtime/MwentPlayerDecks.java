/*
 * Serves the deck editor and feeds saved decks into battles. receive handles editor packets:
 * decks_open issues a fresh View, and save, delete and import must carry that view's token and
 * current revision, then run put, save and state in that order. Saved decks sit in a per-server
 * cache that decks fills from disk and only save replaces, so the file and the cache stay in step.
 * attach turns each saved deck into runtime ids for a battle through card and runtimeId. It marks
 * a deck available only after the catalog, environment, unavailable-card and owned-copy checks all
 * pass.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardCounts;
import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.lorvifen.minigames.model.MobDeckTransfer;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.lorvifen.minigames.network.GamePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Each player's saved MWENT decks (at most 16), kept in data/lorvifen_minigames/mwent_decks of the
 * world. Deck cards are plain print item ids; in a battle they resolve to the catalog's runtime ids,
 * and a deck is available only when it is valid there and the vault holds every copy.
 */
public final class MwentPlayerDecks {
    /**
     * Most saved decks per player: put refuses a new deck at this count, decks drops entries
     * beyond it, and the file size cap is derived from it.
     */
    public static final int LIMIT = 16;
    /** Each open gets a fresh token; every change bumps the revision, so requests from an older state are refused. */
    private static final class View { final String token = UUID.randomUUID().toString(); long revision; }
    /**
     * Open editor sessions by player; a request is answered only while its player has an entry
     * here.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Cached deck lists, each immutable, so callers copy before editing and save swaps in a new
     * copy.
     */
    private static final Map<UUID, List<MobPlayerDeck>> DECKS = new HashMap<>();
    /**
     * Server the DECKS cache belongs to; on a different server, the next decks call empties the
     * cache.
     */
    private static MinecraftServer loadedServer;
    /** Plain print item id to its current card definition; dropped when the card catalog changes. */
    private static Map<String, MobCards.Card> cards;

    /**
     * Opening always replaces any earlier view for the player, so a second open invalidates the
     * first one's token.
     */
    public static void receive(ServerPlayer player, JsonObject json) {
        String op = GameServer.text(json, "op");
        UUID uuid = player.getUUID();
        if (op.equals("decks_open")) { VIEWS.put(uuid, new View()); state(player, true, "", ""); return; }
        View view = VIEWS.get(uuid);
        // Requests without the current token are dropped without a reply.
        if (view == null || !view.token.equals(GameServer.text(json, "token"))) return;
        if (op.equals("decks_close")) { VIEWS.remove(uuid); return; }
        if (!List.of("decks_save", "decks_delete", "decks_import").contains(op)) return;
        try {
            // The revision must be an exact integer; a missing or fractional value throws and is
            // answered as deck_invalid. A stale revision is reported without touching the decks.
            if (json.get("revision").getAsBigDecimal().longValueExact() != view.revision) { state(player, false, "", "deck_stale"); return; }
            // The cached list is immutable, so edits go to a copy that replaces the cache only
            // once save succeeds.
            ArrayList<MobPlayerDeck> decks = new ArrayList<>(decks(player));
            String selected = "", message = "deck_saved";
            switch (op) {
                case "decks_save" -> selected = put(decks, GameDocument.JSON.fromJson(json.get("deck"), MobPlayerDeck.class));
                // An imported deck is saved as a new one.
                case "decks_import" -> selected = put(decks, MobDeckTransfer.read(GameServer.text(json, "json")));
                default -> {
                    String id = GameServer.text(json, "id");
                    // Deleting an unknown id fails the whole request; a successful delete sends an
                    // empty message.
                    if (!decks.removeIf(deck -> deck.id.equals(id))) throw new IllegalArgumentException("deck_invalid");
                    message = "";
                }
            }
            // The revision is bumped only after the file is written, so a failed write leaves both
            // the decks and the revision as they were.
            save(player, decks);
            view.revision++;
            state(player, false, selected, message);
        } catch (IOException error) { Minigames.LOG.warn("MWENT decks could not be saved", error); state(player, false, "", "vault_io"); }
        catch (RuntimeException invalid) {
            // Only messages that start with deck_ reach the player, for example deck_library_full
            // from put; any other exception text becomes deck_invalid.
            state(player, false, "", invalid.getMessage() != null && invalid.getMessage().startsWith("deck_") ? invalid.getMessage() : "deck_invalid");
        }
    }

    /** Validates deck and stores it under its id, or under a new id (within LIMIT) when it has none; returns the id. */
    private static String put(List<MobPlayerDeck> decks, MobPlayerDeck deck) {
        // Validation runs before the list is touched, so an invalid deck changes nothing; card
        // returns null for unknown print ids.
        if (deck == null) throw new IllegalArgumentException("deck_invalid");
        deck.validate(MwentPlayerDecks::card);
        if (deck.id.isEmpty()) {
            // Example: with 16 decks saved, a new 17th deck throws deck_library_full, while
            // editing an existing deck still works.
            if (decks.size() >= LIMIT) throw new IllegalArgumentException("deck_library_full");
            deck.id = UUID.randomUUID().toString();
            decks.add(deck);
            return deck.id;
        }
        // A non-empty id must already exist; an unknown id is refused rather than added, so a
        // client cannot choose new ids.
        for (int i = 0; i < decks.size(); i++) if (decks.get(i).id.equals(deck.id)) { decks.set(i, deck); return deck.id; }
        throw new IllegalArgumentException("deck_invalid");
    }

    /** Sends token, revision, owned counts per plain print, the decks, the selection and a message key. */
    private static void state(ServerPlayer player, boolean open, String selected, String message) {
        View view = VIEWS.get(player.getUUID());
        // A closed or never-opened editor gets no reply.
        if (view == null) return;
        JsonObject out = new JsonObject();
        out.addProperty("op", "decks"); out.addProperty("open", open);
        out.addProperty("token", view.token); out.addProperty("revision", view.revision);
        JsonObject counts = new JsonObject();
        JsonArray decks = new JsonArray();
        try {
            // An animated print counts as a copy of its plain card.
            TreeMap<String, Integer> plain = new TreeMap<>();
            // Counts are merged under the plain id and capped at CardCounts.LIMIT; for example, 3
            // plain and 2 animated copies report 5 under the plain id. The TreeMap keeps the keys
            // sorted.
            vault(player).snapshot().forEach((item, n) -> plain.merge(item.replaceFirst("_animated$", ""), n, (a, b) -> Math.min(CardCounts.LIMIT, a + b)));
            plain.forEach(counts::addProperty);
            for (MobPlayerDeck deck : decks(player)) decks.add(GameDocument.JSON.toJsonTree(deck));
        } catch (IOException error) { Minigames.LOG.warn("MWENT decks could not load", error); message = "vault_io"; }
        out.add("counts", counts); out.add("decks", decks);
        out.addProperty("selected", selected); out.addProperty("message", message);
        Minigames.sendPacket(player, new GamePacket(out.toString()));
    }

    /** Offers the player's saved decks and owned copies to the engine's battle; table games build from owned copies only. */
    public static void attach(ServerPlayer player, GameEngine engine, boolean table) {
        MobBattleView battle = engine.view().battle;
        // Engines whose view has no battle get no deck library.
        if (battle == null) return;
        // One owned map serves both the availability check and the engine, so both see the same
        // copy counts.
        Map<Integer, Integer> owned = owned(player, battle);
        engine.deckLibrary(resolve(player, battle, owned), owned, table);
    }

    /** The same for a battle view alone. */
    public static void attach(ServerPlayer player, MobBattleView view) {
        Map<Integer, Integer> owned = owned(player, view);
        view.playerDecks = resolve(player, view, owned);
        view.ownedCopies = owned;
    }

    /**
     * The id card has in this battle's catalog, or -1. Built-in and custom cards keep their id; a
     * card of an optional deck is renumbered when a battle is prepared, so it is found by its content.
     */
    public static int runtimeId(MobCards.Card card, MobBattleView battle) {
        if (card == null || battle == null) return -1;
        MobCardCatalog catalog = battle.catalog();
        // Built-in and custom ids are kept only if this catalog holds them.
        if (MobCards.isBuiltin(card.id()) || MobCustomCards.custom(card.id())) return catalog.contains(card.id()) ? card.id() : -1;
        // Other cards are compared in normalized form against the catalog's optional-deck cards in
        // catalog order, and the first equal one wins; each call scans the whole catalog.
        MobCards.Card wanted = normal(card);
        for (MobCards.Card candidate : catalog.cards())
            if (!MobCards.isBuiltin(candidate.id()) && !MobCustomCards.custom(candidate.id()) && normal(candidate).equals(wanted)) return candidate.id();
        return -1;
    }

    /** The card without its id and companion, the two things preparing an optional deck changes. */
    private static MobCards.Card normal(MobCards.Card c) {
        // runtimeId compares these normalized copies with equals, so a renumbered copy still
        // matches its print.
        MobCardMechanics m = c.mechanics();
        return new MobCards.Card(0, c.faction(), c.entity(), c.power(), c.effect(), c.amount(), c.item(), c.provision(), c.gold(), c.order(), c.orderAmount(), c.zeal(), c.armor(), c.shield(), c.name(), c.properties(), c.rarity(), c.model(), new MobCardMechanics(m.tags(), m.keywords(), null), c.spell());
    }

    /**
     * Drops the print map so the next card lookup rebuilds it from MinigameItems.CARDS.
     */
    public static synchronized void catalogChanged() { cards = null; }

    /**
     * Clears sessions, cached decks, the server marker and the print map.
     */
    public static synchronized void reset() { VIEWS.clear(); DECKS.clear(); loadedServer = null; cards = null; }

    /**
     * The deck file stays on disk, so decks reloads it on the next request.
     */
    public static synchronized void forget(UUID player) { VIEWS.remove(player); DECKS.remove(player); }

    private static synchronized MobCards.Card card(String item) {
        // Built lazily under the class lock; keys get the lorvifen_minigames: prefix that deck
        // card ids carry.
        if (cards == null) {
            HashMap<String, MobCards.Card> map = new HashMap<>();
            for (MinigameItems.Entry entry : MinigameItems.CARDS) map.put("lorvifen_minigames:" + entry.key(), entry.card());
            cards = Map.copyOf(map);
        }
        // An unknown item gives null, which runtimeId turns into -1.
        return cards.get(item);
    }

    /** Runtime id to owned copies, summed over its plain and animated prints in the vault. */
    private static Map<Integer, Integer> owned(ServerPlayer player, MobBattleView battle) {
        HashMap<Integer, Integer> owned = new HashMap<>();
        try {
            CardCounts counts = vault(player);
            for (MinigameItems.Entry entry : MinigameItems.PRINTS) {
                // Prints with no copies skip the catalog scan; prints not in this battle give -1
                // and are left out.
                int amount = counts.count("lorvifen_minigames:" + entry.key()), id = amount == 0 ? -1 : runtimeId(entry.card(), battle);
                // Plain and animated prints of one card share a runtime id, so their counts add
                // up, capped at CardCounts.LIMIT.
                if (id >= 0) owned.merge(id, amount, (a, b) -> Math.min(CardCounts.LIMIT, a + b));
            }
        } catch (IOException error) { Minigames.LOG.warn("Cannot load the card vault for MWENT decks", error); }
        return Map.copyOf(owned);
    }

    private static List<MobPlayerDeck.Resolved> resolve(ServerPlayer player, MobBattleView battle, Map<Integer, Integer> owned) {
        List<MobPlayerDeck> saved;
        // A failed load offers no decks rather than failing the battle.
        try { saved = decks(player); } catch (IOException error) { Minigames.LOG.warn("Cannot load MWENT decks", error); return List.of(); }
        MobCardCatalog catalog = battle.catalog();
        MobDeckEnvironment environment = MobDeckSupport.environment();
        ArrayList<MobPlayerDeck.Resolved> out = new ArrayList<>();
        for (MobPlayerDeck deck : saved) {
            ArrayList<Integer> ids = new ArrayList<>();
            boolean complete = true;
            for (String item : deck.cards) {
                int id = runtimeId(card(item), battle);
                // Unresolved cards are dropped from ids but mark the deck incomplete, so the deck
                // is still listed, only unavailable.
                if (id < 0) complete = false; else ids.add(id);
            }
            // Example: a deck with three copies of id 12, while owned maps 12 to 2, fails the last
            // check and is unavailable.
            boolean available = complete && catalog.validDeck(deck.faction, deck.leader, ids)
                    && environment.missing(catalog, ids).isEmpty()
                    && ids.stream().noneMatch(battle.unavailableCards::contains)
                    && ids.stream().allMatch(id -> Collections.frequency(ids, id) <= owned.getOrDefault(id, 0));
            out.add(new MobPlayerDeck.Resolved(deck.id, deck.name, deck.faction, deck.leader, List.copyOf(ids), available, deck.stratagem));
        }
        return List.copyOf(out);
    }

    private static CardCounts vault(ServerPlayer player) throws IOException { return CardVault.get(player.level().getServer(), player.getUUID()); }

    private static Path file(MinecraftServer server, UUID player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames/mwent_decks/" + player + ".json");
    }

    private static synchronized List<MobPlayerDeck> decks(ServerPlayer player) throws IOException {
        MinecraftServer server = player.level().getServer();
        // A new server, such as another world, starts with an empty cache.
        if (loadedServer != server) { DECKS.clear(); loadedServer = server; }
        List<MobPlayerDeck> decks = DECKS.get(player.getUUID());
        if (decks != null) return decks;
        Path path = file(server, player.getUUID());
        ArrayList<MobPlayerDeck> read = new ArrayList<>();
        if (Files.exists(path)) {
            // The cap is LIMIT times the transfer limit, in bytes; a larger file is refused with
            // an IOException.
            if (Files.size(path) > (long) LIMIT * MobDeckTransfer.LIMIT) throw new IOException("mwent decks size");
            try {
                // Entries past LIMIT are not kept; malformed JSON or a root that is not an array
                // becomes an IOException naming the player.
                for (JsonElement element : JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonArray())
                    if (read.size() < LIMIT) read.add(GameDocument.JSON.fromJson(element, MobPlayerDeck.class));
            } catch (RuntimeException invalid) { throw new IOException("mwent decks " + player.getUUID(), invalid); }
        }
        // A missing file caches an empty list, so the disk is checked once per player per server.
        decks = List.copyOf(read);
        DECKS.put(player.getUUID(), decks);
        return decks;
    }

    private static synchronized void save(ServerPlayer player, List<MobPlayerDeck> decks) throws IOException {
        Path path = file(player.level().getServer(), player.getUUID());
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target so the move stays on one file system; the class
        // lock keeps two saves from sharing it.
        Path temp = path.resolveSibling(player.getUUID() + ".json.tmp");
        Files.writeString(temp, GameDocument.JSON.toJson(decks), StandardCharsets.UTF_8);
        try {
            // Readers see either the old file or the new one; where atomic moves are unsupported,
            // a plain replace is used.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
        // The cache changes only after the move, so a failed write keeps the old decks.
        DECKS.put(player.getUUID(), List.copyOf(decks));
    }

    private MwentPlayerDecks() {}
}
