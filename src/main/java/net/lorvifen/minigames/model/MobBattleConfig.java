/*
 * Holds the settings for a mob battle table (AI profiles, betting, timing, difficulty, deck
 * policy, custom cards and per-faction deck overrides). deck() and npcDeck() work out which card
 * ids a faction plays, falling back from an explicit override to the standard or a recipe deck and
 * finally to a deck built greedily from the roster. validate() checks each setting and throws an
 * IllegalArgumentException whose message names the field. It also replaces a null fixed deck,
 * field or presentation with defaults, so validation can change the object.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.lorvifen.minigames.field.MobFieldSettings;

public final class MobBattleConfig {
    public static final List<String> TABLE_MODES = List.of("pvp", "player_ai", "ai_ai");
    public String builtinAiProfile = "ai_volkar_geralt";
    public boolean fixedAiOnly = false;
    public String tableMode = "";

    /**
     * A blank tableMode falls back to fixedAiOnly: true gives "player_ai", false gives "pvp".
     */
    public String tableMode() {
        return tableMode != null && !tableMode.isBlank() ? tableMode : fixedAiOnly ? "player_ai" : "pvp";
    }
    public boolean spectatorHandsVisible;
    public boolean bettingEnabled;
    public String bettingItem = "minecraft:emerald";
    public int bettingMin = 1;
    public int bettingMax = 64;
    public String aiFirstProfile = "ai_nevra_ciri";
    public String aiFirstEntity = "minecraft:skeleton";
    public int aiActionTicks = 16;
    public String opponentEntity = "minecraft:villager";
    public static final List<String> PLAYER_DECK_POLICIES = List.of("presets_allowed", "custom_only", "fixed");
    public String playerDeckPolicy = "presets_allowed";
    public MobFixedPlayerDeck fixedPlayerDeck;

    public static final List<String> DIFFICULTIES = List.of("easy", "normal", "hard");
    public String difficulty = "normal";
    /**
     * -1 is accepted by validate without the playable-faction check.
     */
    public int opponentFaction = -1;
    /**
     * validate allows 0..4.
     */
    public int stratagem;
    public List<MobCards.Card> cards = new ArrayList<>();
    public MobBattlePresentationSettings presentation = new MobBattlePresentationSettings();
    public MobFieldSettings field = new MobFieldSettings();
    /**
     * Both maps are keyed by faction key, and validate rejects keys that are not playable
     * factions.
     */
    public Map<String, List<Integer>> decks = new LinkedHashMap<>();
    public Map<String, List<Integer>> npcDecks = new LinkedHashMap<>();

    /**
     * Uses the configured override for the faction if there is one, otherwise the standard deck if
     * it is valid against this config's card catalog, otherwise a deck built from the roster.
     */
    public List<Integer> deck(int faction) {
        var key = MobCards.FACTIONS.get(faction);
        if (decks.containsKey(key))
            return List.copyOf(decks.get(key));

        var catalog = new MobCardCatalog(cards);
        var original = MobCards.deck(faction);
        if (catalog.validDeck(faction, original))
            return original;

        // Candidates are sorted by provision and then by id, so the cheapest cards are taken
        // first. The first pass adds only units until 13 units are in; the second adds any card
        // until 25 cards are in. Each copy must stay within the card's maxCopies and the faction's
        // provision cap, so the result may hold fewer than 25 cards.
        var result = new ArrayList<Integer>();
        var candidates = new ArrayList<>(catalog.roster(faction));
        candidates.sort(Comparator.comparingInt(MobCards.Card::provision).thenComparingInt(MobCards.Card::id));

        for (boolean unitsOnly : new boolean[] { true, false }) {
            for (var c : candidates) {
                for (int i = 0; i < c.maxCopies() && result.size() < 25
                        && (!unitsOnly || catalog.units(result) < 13); i++) {
                    if (unitsOnly && !c.unit())
                        continue;
                    // Needed because the second pass revisits cards taken in the first: a unit
                    // with maxCopies 2 added twice already gets no third copy.
                    if (Collections.frequency(result, c.id()) >= c.maxCopies())
                        continue;
                    if (catalog.provisions(result) + c.provision() > MobCards.provisionCap(faction))
                        continue;
                    result.add(c.id());
                }
            }
        }
        return result;
    }

    /**
     * Order: NPC override, then the player override through deck(), then a random recipe from 0..3
     * if it is valid, otherwise deck().
     */
    public List<Integer> npcDeck(int faction, Random random) {
        if (npcDecks.containsKey(MobCards.factionKey(faction)))
            return List.copyOf(npcDecks.get(MobCards.factionKey(faction)));
        if (decks.containsKey(MobCards.factionKey(faction)))
            return deck(faction);

        var recipe = random.nextInt(4);
        var candidate = MobDeckRecipes.deck(faction, recipe);
        return new MobCardCatalog(cards).validDeck(faction, candidate) ? candidate : deck(faction);
    }

    public void validate() {
        if (stratagem < 0 || stratagem >= 5)
            throw new IllegalArgumentException("mobBattle.stratagem");
        if (tableMode == null || !tableMode.isBlank() && !TABLE_MODES.contains(tableMode))
            throw new IllegalArgumentException("mobBattle.tableMode");
        if (aiFirstProfile == null || !MobAiProfiles.contains(aiFirstProfile))
            throw new IllegalArgumentException("mobBattle.aiFirstProfile");
        if (aiFirstEntity == null || aiFirstEntity.length() > 128
                || !aiFirstEntity.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("mobBattle.aiFirstEntity");
        if (bettingItem == null || !bettingItem.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || bettingMin < 1 || bettingMax < bettingMin || bettingMax > 1024)
            throw new IllegalArgumentException("mobBattle.betting");
        if (aiActionTicks < 4 || aiActionTicks > 100)
            throw new IllegalArgumentException("mobBattle.aiActionTicks");
        if (builtinAiProfile == null || !MobAiProfiles.contains(builtinAiProfile))
            throw new IllegalArgumentException("mobBattle.builtinAiProfile");
        if (opponentEntity == null || opponentEntity.length() > 128
                || !opponentEntity.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("mobBattle.opponentEntity");
        if (difficulty == null || !DIFFICULTIES.contains(difficulty))
            throw new IllegalArgumentException("mobBattle.difficulty");
        if (opponentFaction != -1 && !MobFactions.playable(opponentFaction))
            throw new IllegalArgumentException("mobBattle.opponentFaction");
        var catalog = new MobCardCatalog(cards);
        if (playerDeckPolicy == null || !PLAYER_DECK_POLICIES.contains(playerDeckPolicy))
            throw new IllegalArgumentException("mobBattle.playerDeckPolicy");
        // A fixed player deck is created and checked only under the "fixed" policy.
        if (playerDeckPolicy.equals("fixed")) {
            if (fixedPlayerDeck == null)
                fixedPlayerDeck = new MobFixedPlayerDeck();
            fixedPlayerDeck.validate(catalog);
        }
        if (field == null)
            field = new MobFieldSettings();
        field.validate();
        if (presentation == null)
            presentation = new MobBattlePresentationSettings();
        presentation.validate(catalog);
        // Rejects any key that does not match the key of a playable faction.
        if (decks == null || decks.keySet().stream().anyMatch(k -> MobFactions.PLAYABLE.stream()
                .noneMatch(f -> MobCards.factionKey(f).equals(k))))
            throw new IllegalArgumentException("mobBattle.decks");
        // The resolved deck of every playable faction must be valid, including one built from the
        // roster, so a card list that yields an invalid fallback deck fails here.
        for (var f : MobFactions.PLAYABLE)
            if (!catalog.validDeck(f, deck(f)))
                throw new IllegalArgumentException("mobBattle.decks." + MobCards.FACTIONS.get(f));
        if (npcDecks == null || npcDecks.keySet().stream().anyMatch(k -> MobFactions.PLAYABLE.stream()
                .noneMatch(f -> MobCards.factionKey(f).equals(k))))
            throw new IllegalArgumentException("mobBattle.npcDecks");
        // NPC overrides are checked only for the factions that have one.
        for (var f : MobFactions.PLAYABLE)
            if (npcDecks.containsKey(MobCards.factionKey(f)) && !catalog.validDeck(f, npcDecks.get(MobCards.factionKey(f))))
                throw new IllegalArgumentException("mobBattle.npcDecks." + MobCards.factionKey(f));
    }
}
