/*
 * Holds a player-built deck as card keys resolved through a lookup, checked at two levels:
 * validate throws on format or copy-rule breaches, and playable also requires the totals needed to
 * play.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import net.lorvifen.minigames.engine.MobStratagems;

public final class MobPlayerDeck {
	public String id = "", name = "";
	public int faction = -1, leader = -1, stratagem = 0;
	public List<String> cards = new ArrayList<>();
	public void validate(Function<String, MobCards.Card> lookup) {
		// id must be empty or 36 lowercase hex digits and dashes; name is at most 48 characters,
		// not blank, with no control characters; leader indexes the faction's leader list.
		if (!MobStratagems.valid(stratagem) || id == null || !(id.isEmpty() || id.matches("[0-9a-f-]{36}")) || name == null || name.isBlank() || name.length() > 48 || name.chars().anyMatch(Character::isISOControl) || !MobFactions.playable(faction) || leader < 0 || leader >= MobLeaders.choices(faction).size() || cards == null || cards.size() > 40) throw new IllegalArgumentException("deck_invalid");
		HashMap<Integer, Integer> copies = new HashMap<>();
		// Cards must be of the deck's faction or faction 4; copies are counted per
		// MobCustomCards.identity, so a third copy of a maxCopies-2 card fails.
		for (String item : cards) { MobCards.Card c = lookup.apply(item); if (c == null || (c.faction() != faction && c.faction() != 4) || copies.merge(MobCustomCards.identity(c), 1, Integer::sum) > c.maxCopies()) throw new IllegalArgumentException("deck_invalid"); }
	}
	public boolean playable(Function<String, MobCards.Card> lookup) {
		// Any exception yields false; playable means 25 to 40 cards, at least 13 units, and
		// provision within the leader's cap.
		try { validate(lookup); return cards.size() >= 25 && cards.stream().filter(s -> lookup.apply(s).unit()).count() >= 13 && cards.stream().mapToInt(s -> lookup.apply(s).provision()).sum() <= MobCards.provisionCap(faction, leader); }
		catch (RuntimeException ex) { return false; }
	}
	public record Resolved(String id, String name, int faction, int leader, List<Integer> cards, boolean available, int stratagem) { public Resolved(String id, String name, int faction, int leader, List<Integer> cards, boolean available) { this(id, name, faction, leader, cards, available, 0); } }
}
