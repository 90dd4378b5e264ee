/*
 * Reads one bundled JSON document into the private Data record while the class initializes, then
 * serves its card list and three families of deck lists by recipe index. A missing or unreadable
 * resource throws IllegalStateException, so the class fails to initialize. The accessors return
 * the loaded lists themselves, so every caller shares them.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Faction inheritance cards and deck lists, loaded once from a bundled
 * resource. */
public final class MobFactionExpansion {
    /**
     * Gson fills these components from JSON keys of the same names.
     */
    private record Data(List<MobCards.Card> cards,
                         List<List<Integer>> tideDecks,
                         List<List<Integer>> spyDecks,
                         List<List<Integer>> broodDecks) {
    }

    private static final Data DATA = load();

    private static Data load() {
        try (var in = MobFactionExpansion.class.getResourceAsStream(
                "/lorvifen_minigames/cards/faction_inheritance.json")) {
            if (in == null) throw new IllegalStateException(
                    "Missing faction inheritance");
            return new Gson().fromJson(new InputStreamReader(
                    in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<MobCards.Card> cards() {
        return DATA.cards;
    }

    public static List<Integer> deck(int recipe) {
        // An out-of-range recipe index throws IndexOutOfBoundsException here, and the same holds
        // for spies and brood.
        return DATA.tideDecks.get(recipe);
    }

    public static List<Integer> spies(int recipe) {
        return DATA.spyDecks.get(recipe);
    }

    public static List<Integer> brood(int recipe) {
        return DATA.broodDecks.get(recipe);
    }

    private MobFactionExpansion() {
    }
}
