/*
 * Maps a playable faction and a recipe number from 0 to 3 to a list of card ids and a leader
 * number. Recipe ids are flat, faction * COUNT + recipe. Recipe 0 comes from MobCards.deck,
 * recipes 1 to 3 from a bundled JSON table, and factions 3, 5 and 6 hand every recipe to
 * MobFactionExpansion.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/** Predefined starter decks per faction. */
public final class MobDeckRecipes {
    public static final int COUNT = 4;
    public static final int OPTIONAL_BASE = 32;
    /**
     * For each playable faction f this yields f*4 through f*4+3, so faction 2 gives 8, 9, 10, 11.
     */
    public static List<Integer> indices() {
        return MobFactions.PLAYABLE.stream().flatMap(f -> IntStream.range(0, COUNT)
                .mapToObj(r -> f * COUNT + r)).toList();
    }
    /**
     * Only the faction part is checked, since id % 4 is always a valid recipe for a non-negative
     * id; id 9 maps to faction 2.
     */
    public static boolean index(int id) {
        return id >= 0 && MobFactions.playable(id / COUNT);
    }
    /**
     * Indexed [faction][recipe - 1], because recipe 0 is not stored in the table.
     */
    private static final int[][][] RECIPES = load();

    private static int[][][] load() {
        try (var in = MobDeckRecipes.class.getResourceAsStream("/lorvifen_minigames/cards/recipes.json")) {
            if (in == null) throw new IllegalStateException("Missing deck recipes");
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), int[][][].class);
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }

    public static List<Integer> deck(int faction, int recipe) {
        if (!MobFactions.playable(faction) || recipe < 0 || recipe >= COUNT)
            throw new IllegalArgumentException("deck recipe");
        if (faction == 5) return MobFactionExpansion.deck(recipe);
        if (faction == 6) return MobFactionExpansion.brood(recipe);
        if (faction == 3) return MobFactionExpansion.spies(recipe);
        return recipe == 0 ? MobCards.deck(faction) : Arrays.stream(RECIPES[faction][recipe - 1]).boxed().toList();
    }

    public static int leader(int faction, int recipe) {
        // Rows are indexed by faction and columns by recipe; leader(1, 3) returns 2. Row 4 is
        // empty.
        final int[][] leaders = {
                {0, 2, 2, 0}, {1, 0, 1, 2}, {2, 1, 0, 2}, {0, 1, 1, 2}, {}, {1, 0, 2, 1}, {1, 0, 1, 2}};
        if (!MobFactions.playable(faction) || recipe < 0 || recipe >= COUNT)
            throw new IllegalArgumentException("deck recipe");
        return leaders[faction][recipe];
    }

    /** Decks that match no recipe fall back to leader 0. */
    public static int leader(int faction, List<Integer> deck) {
        // Uses List.equals, so card order matters and the first matching recipe wins.
        for (int r = 0; r < COUNT; r++)
            if (deck(faction, r).equals(deck))
                return leader(faction, r);
        return 0;
    }

    private MobDeckRecipes() {}
}
