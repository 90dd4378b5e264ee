/*
 * Builds the timing of a pack reveal from distinct cards. Cards sort by rarity, then plain before
 * animated, then item id. The spotlights are the highest card of each rarity present, topped up
 * with the highest remaining cards to at most five. Spotlight i starts at start(i) and lasts
 * duration; the first starts at FAN, and end comes 900 after the last one finishes.
 */
package net.lorvifen.minigames.cards;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.lorvifen.minigames.model.MobCardRarity;

/** Deterministic reveal schedule: all cards in rarity order and up to five spotlights, including the best of each rarity. */
public final class CardPackReveal {
    public record Card(String item, int count, MobCardRarity rarity, boolean animated) {}

    public static final int TEAR = 700, FAN = 1500, MAX_SPOTLIGHTS = 5;
    private final List<Card> all, spotlights;
    private final int[] starts;

    public CardPackReveal(List<Card> cards) {
        if (cards.isEmpty() || cards.size() > 512 || cards.stream().anyMatch(c -> c.count() < 1 || c.count() > 64 || c.rarity() == null)
                || cards.stream().map(Card::item).distinct().count() != cards.size())
            throw new IllegalArgumentException("pack reveal");
        Comparator<Card> order = Comparator.comparing(Card::rarity).thenComparing(Card::animated).thenComparing(Card::item);
        all = cards.stream().sorted(order).toList();
        LinkedHashSet<Card> chosen = new LinkedHashSet<>();
        // The best card of each rarity first, then the highest remaining cards.
        for (MobCardRarity tier : MobCardRarity.values())
            all.stream().filter(c -> c.rarity() == tier).max(order).ifPresent(chosen::add);
        // The set ignores cards already chosen, so this loop only fills the slots left after the
        // per-rarity picks.
        for (int i = all.size() - 1; i >= 0 && chosen.size() < MAX_SPOTLIGHTS; i--) chosen.add(all.get(i));
        spotlights = chosen.stream().sorted(order).toList();
        starts = new int[spotlights.size() + 1]; starts[0] = FAN;
        // With two plain spotlights of the two lowest rarities, the starts are 1500, 2150 and
        // 3000, and end() is 3900.
        for (int i = 0; i < spotlights.size(); i++) starts[i + 1] = starts[i] + duration(spotlights.get(i));
    }

    public List<Card> all() { return all; }
    public List<Card> spotlights() { return spotlights; }
    public int start(int index) { return starts[index]; }
    public static int duration(Card card) { return new int[]{650, 850, 1100, 1450}[card.rarity().ordinal()] + (card.animated() ? 200 : 0); }
    public double progress(int index, long elapsed) { return Math.max(0.0, Math.min(1.0, (elapsed - start(index)) / (double) duration(spotlights.get(index)))); }
    public int end() { return starts[spotlights.size()] + 900; }
    public boolean done(long elapsed) { return elapsed >= end(); }
    public int total() { return all.stream().mapToInt(Card::count).sum(); }
}
