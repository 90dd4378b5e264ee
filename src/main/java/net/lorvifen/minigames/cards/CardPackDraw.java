/*
 * Turns a validated pack into a CardPackOffer. Fixed packs grant every card at its quantity and
 * are completed at once. Choice packs draw automatic cards one at a time with replacement,
 * weighted by quantity. They then choose one rarity grade and draw up to choices bonus options
 * from it without repeating an identity. expand can later add a third option from the same grade.
 */
package net.lorvifen.minigames.cards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToIntFunction;

/** Weighted pack draws; the bonus options of one offer share a rarity grade. */
public final class CardPackDraw {
    private CardPackDraw() {}

    public static CardPackOffer roll(CardPack pack, Random random, ToIntFunction<String> rarity) {
        pack.validate();
        CardPackOffer offer = new CardPackOffer();
        offer.token = UUID.randomUUID().toString();
        offer.packId = pack.id;
        offer.name = pack.name;
        offer.skin = pack.skin;
        if (pack.opening.equals("fixed")) {
            pack.cards.forEach((id, n) -> offer.automatic.add(new CardPackOffer.Card(id, n)));
            offer.completed = true;
            return offer;
        }

        ArrayList<String> keys = new ArrayList<>(pack.cards.keySet());
        for (int i = 0; i < pack.automatic; i++)
            offer.automatic.add(new CardPackOffer.Card(pick(keys, pack.cards, random), 1));

        TreeMap<Integer, List<String>> grades = new TreeMap<>();
        for (String key : keys) grades.computeIfAbsent(rarity.applyAsInt(key), k -> new ArrayList<>()).add(key);
        // A grade qualifies when it is above 0 and has at least choices distinct identities. If
        // none does, any grade with enough identities is accepted; if there is still none, options
        // come from every card.
        List<Map.Entry<Integer, List<String>>> eligible = grades.entrySet().stream()
                .filter(e -> e.getKey() > 0
                        && e.getValue().stream().map(CardPackDraw::identity).distinct().count() >= pack.choices)
                .toList();
        if (eligible.isEmpty()) eligible = grades.entrySet().stream()
                .filter(e -> e.getValue().stream().map(CardPackDraw::identity).distinct().count() >= pack.choices)
                .toList();
        List<String> gradePool = eligible.stream().flatMap(e -> e.getValue().stream()).toList();
        // The grade is drawn by picking one card from the pooled qualifying cards, so a grade's
        // chance grows with its total quantity.
        int grade = gradePool.isEmpty() ? -1 : rarity.applyAsInt(pick(gradePool, pack.cards, random));
        List<String> candidates = grade < 0 ? new ArrayList<>(keys) : new ArrayList<>(grades.get(grade));
        // Removing every card that shares the picked identity keeps an animated variant and its
        // plain card from both being offered; the loop can stop early and leave fewer options than
        // choices.
        while (!candidates.isEmpty() && offer.options.size() < pack.choices) {
            String key = pick(candidates, pack.cards, random);
            offer.options.add(key);
            candidates.removeIf(other -> identity(other).equals(identity(key)));
        }
        // A single option is no choice; grant it automatically.
        if (offer.options.size() == 1) {
            offer.automatic.add(new CardPackOffer.Card(offer.options.remove(0), 1));
            offer.completed = true;
        }
        offer.validate();
        return offer;
    }

    private static String pick(List<String> keys, Map<String, Integer> weights, Random random) {
        // Subtracts weights from a random offset below their sum; with weights a=2 and b=3, an
        // offset of 0 or 1 picks a, and 2 to 4 picks b.
        int at = random.nextInt(keys.stream().mapToInt(weights::get).sum());
        for (String key : keys) {
            at -= weights.get(key);
            if (at < 0) return key;
        }
        throw new IllegalStateException("pack draw");
    }

    /** Adds a third option of the same grade to an open two-option offer; returns whether one was added. */
    public static boolean expand(CardPackOffer offer, CardPack pack, Random random, ToIntFunction<String> rarity) {
        if (offer.completed || !offer.packId.equals(pack.id) || offer.options.size() != 2 || pack.choices != 3)
            return false;
        List<String> used = offer.options.stream().map(CardPackDraw::identity).toList();
        int grade = rarity.applyAsInt(offer.options.get(0));
        List<String> candidates = pack.cards.keySet().stream()
                .filter(k -> !used.contains(identity(k)) && rarity.applyAsInt(k) == grade).toList();
        if (candidates.isEmpty()) return false;
        offer.options.add(pick(candidates, pack.cards, random));
        offer.validate();
        return true;
    }

    /**
     * Strips a trailing _animated (9 characters), so a card and its animated variant count as one
     * identity.
     */
    private static String identity(String key) {
        return key.endsWith("_animated") ? key.substring(0, key.length() - 9) : key;
    }
}
