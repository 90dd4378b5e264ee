/*
 * Maps owned card print items to battle runtime card ids and chooses which prints a deck uses up.
 * read builds the id-to-items map once. reserve and reserveAvailable take that map, the same
 * counts and a deck of runtime ids, and draw animated prints before the others.
 */
package net.lorvifen.minigames.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.lorvifen.minigames.cards.CardCounts;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.runtime.MwentPlayerDecks;

final class MwentDeckOwnership {
	/**
	 * Both maps are keyed by runtime id: quantities sums copies across every print of that card,
	 * and items lists the print item ids.
	 */
	record Owned(Map<Integer, Integer> quantities, Map<Integer, List<String>> items) {}

	static Owned read(CardCounts counts, MobBattleView battle) {
		var quantities = new HashMap<Integer, Integer>();
		var items = new HashMap<Integer, List<String>>();
		for (var entry : MinigameItems.PRINTS) {
			var item = "lorvifen_minigames:" + entry.key();
			var amount = counts.count(item);
			if (amount == 0) continue;
			var runtime = -1;
			runtime = MwentPlayerDecks.runtimeId(entry.card(), battle);
			if (runtime < 0) continue;
			// Copies from several prints of one card add up, capped at 1_000_000_000.
			quantities.merge(runtime, amount, (left, right) -> Math.min(1_000_000_000, left + right));
			items.computeIfAbsent(runtime, ignored -> new ArrayList<>()).add(item);
		}
		return new Owned(Map.copyOf(quantities), Map.copyOf(items));
	}

	/**
	 * Returns copies to consume per item id; e.g. deck [7,7,7] with one animated and one plain
	 * print of 7 takes one of each, then throws table_owned_required with one copy still missing.
	 */
	static Map<String, Integer> reserve(CardCounts counts, Owned owned, List<Integer> deck) {
		var needed = new HashMap<Integer, Integer>();
		deck.forEach(id -> needed.merge(id, 1, Integer::sum));
		var reserved = new HashMap<String, Integer>();
		for (var e : needed.entrySet()) {
			var left = e.getValue();
			var items = new ArrayList<>(owned.items.getOrDefault(e.getKey(), List.of()));
			// animated prints are used first
			items.sort(Comparator.comparing(item -> !item.endsWith("_animated")));
			for (var item : items) {
				var n = Math.min(left, counts.count(item));
				if (n > 0) {
					reserved.put(item, n);
					left -= n;
				}
				if (left == 0) break;
			}
			if (left > 0) throw new IllegalArgumentException("table_owned_required");
		}
		return Map.copyOf(reserved);
	}

	/**
	 * Same allocation without the shortfall check or early stop: in the example above it returns
	 * the two single copies instead of throwing.
	 */
	static Map<String, Integer> reserveAvailable(CardCounts counts, Owned owned, List<Integer> deck) {
		var result = new HashMap<String, Integer>();
		for (var id : new HashSet<>(deck)) {
			var left = Collections.frequency(deck, id);
			var items = new ArrayList<>(owned.items().getOrDefault(id, List.of()));
			// Negating the suffix test puts animated prints first, since false sorts before true.
			items.sort(Comparator.comparing(item -> !item.endsWith("_animated")));
			for (var item : items) {
				var n = Math.min(left, counts.count(item));
				if (n > 0) {
					result.put(item, n);
					left -= n;
				}
			}
		}
		return Map.copyOf(result);
	}

	private MwentDeckOwnership() {}
}
