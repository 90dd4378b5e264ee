/*
 * Supplies the DRM model cards, whose ids run from FIRST to LAST inclusive, and swaps them into
 * decks. load reads a JSON array of cards from a bundled resource into an unmodifiable list.
 * reference searches MobCards.ALL for the first card whose model has the given preset. reinforce
 * walks MobCards.ALL for ids in the range, resolves each through the catalog, and lets the
 * catalog's deck check decide which swaps stay.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MobDrmCards {
    public static final int FIRST = 1200;
    public static final int LAST = 1204;

    static List<MobCards.Card> load() {
        try (var in = MobDrmCards.class.getResourceAsStream("/lorvifen_minigames/cards/drm_models.json")) {
            if (in == null) throw new IllegalStateException("Missing DRM cards");
            return List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    MobCards.Card[].class));
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load DRM cards", ex);
        }
    }

    public static MobModelReference reference(String preset) {
        // Cards without a model are filtered out before preset() is read; if no card has the
        // preset, orElseThrow throws NoSuchElementException.
        return MobCards.ALL.stream().filter(c -> c.model() != null
                && c.model().preset().equals(preset)).map(MobCards.Card::model)
                .findFirst().orElseThrow();
    }

    /** Swaps each available DRM card of the faction into the deck in place of
     * a model-less unit of the same gold grade, highest provision first; a
     * swap is kept only when the catalog accepts the resulting deck. */
    public static List<Integer> reinforce(List<Integer> source, int faction,
                                          MobCardCatalog catalog,
                                          MobDeckEnvironment env) {
        ArrayList<Integer> deck = new ArrayList<>(source);
        for (MobCards.Card builtin : MobCards.ALL) {
            if (builtin.id() < FIRST || builtin.id() > LAST) continue;
            MobCards.Card card = catalog.card(builtin.id());
            // Skips cards of another faction, cards the environment rules out and cards already in
            // the deck, so reinforcement never adds the same DRM card twice.
            if (card.faction() != faction || !env.available(card)
                    || deck.contains(card.id())) continue;
            var slots = new ArrayList<Integer>();
            for (int i = 0; i < deck.size(); i++) {
                MobCards.Card old = catalog.card(deck.get(i));
                if (old.unit() && old.model() == null
                        && old.gold() == card.gold()) slots.add(i);
            }
            // Candidates are tried from the highest provision down; for example, slots holding
            // units with provision 9 and 6 try the 9 first.
            slots.sort(Comparator.comparingInt((Integer i) ->
                    catalog.card(deck.get(i)).provision()).reversed());
            for (var slot : slots) {
                // Each trial swap is checked against the whole deck and undone when the catalog
                // rejects it; if no slot passes, the deck stays as it was for this card.
                int old = deck.set(slot, card.id());
                if (catalog.validDeck(faction, deck)) break;
                deck.set(slot, old);
            }
        }
        return List.copyOf(deck);
    }

    private MobDrmCards() {
    }
}
