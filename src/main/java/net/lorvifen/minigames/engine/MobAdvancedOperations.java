/*
 * Applies authored card operations to a battle state held in a MobBattleView, where a boolean side
 * of true selects the enemy's zones and false the player's. apply is the entry point: it refuses
 * opening-tactic targets, lets MobSiegeRules answer first, then dispatches on the operation's
 * effect string, returning true or false for handled effects and null for unknown ones. The other
 * public methods are shared steps: play pulls a unit out of whatever zone holds it and re-deploys
 * it through MobBattleActions.play, transform swaps a unit's card in place, and deathwish runs a
 * unit's death effects.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Stream;

import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobLeaders;

public final class MobAdvancedOperations {
	/**
	 * These selectors map side to the enemy's zones when true and the player's when false; deck
	 * and hand can return null, so callers check before use.
	 */
	static List<Integer> hand(MobBattleView v, boolean side) {
		return side ? v.authoredEnemyHand : v.hand;
	}

	static List<Integer> deck(MobBattleView v, boolean side) {
		return side ? v.authoredEnemyDeck : v.authoredDeck;
	}

	static List<MobBattleView.Unit> board(MobBattleView v, boolean side) {
		return side ? v.enemies : v.allies;
	}

	static List<MobBattleView.Unit> grave(MobBattleView v, boolean side) {
		return side ? v.enemyGraveyard : v.graveyard;
	}

	/**
	 * Short-circuits: the four lists are tried in order and stop at the first hit, and v.zones is
	 * asked only when none of them held the unit, so false means the unit was found nowhere.
	 */
	public static boolean remove(MobBattleView v, MobBattleView.Unit u) {
		return (v.allies.remove(u) || v.enemies.remove(u) || v.graveyard.remove(u) || v.enemyGraveyard.remove(u))
				|| v.zones.remove(v, u);
	}

	/**
	 * Only a catalog card that is available, differs from the current one and has the same
	 * unit-or-not kind is accepted. Current power is kept (at least 1), while base power, orders,
	 * armor and shield come from the new card and all infusions are dropped; a unit at power 0
	 * becomes power 1.
	 */
	public static boolean transform(MobBattleView v, MobBattleView.Unit u, int id) {
		if (v.catalog().contains(id) && !v.unavailableCards.contains(id) && v.card(u).unit() == v.card(id).unit()
				&& u.card != id) {
			// Power is read before u.card changes, because v.card(u) resolves through u.card.
			int power = u.power;
			u.card = id;
			u.basePower = v.card(id).power();
			u.infusions.clear();
			u.infusedTags.clear();
			u.infusedKeywords.clear();
			u.power = Math.max(1, power);
			u.orders = MobAuthoredEffects.hasOrder(v.card(id)) ? 1 : 0;
			u.armor = v.card(id).armor();
			u.shield = v.card(id).shield();
			v.zones.refresh(u);
			return true;
		}
		return false;
	}

	/**
	 * same lets a unit be replayed into the row and slot it already holds without passing
	 * canPlace; authoredDepth of 24 or more stops nested plays.
	 */
	public static boolean play(MobBattleView v, MobBattleView.Unit u, boolean side, int row, int slot) {
		boolean same = MobBattlePlacement.board(v, u.card, side).contains(u)
				&& u.row == row && u.slot == slot;
		if (v.authoredDepth >= 24 || (!same && !MobBattlePlacement.canPlace(v, u.card, row, slot, side)))
			return false;
		if (!remove(v, u))
			return false;
		// The unit is placed alone in a temporary list that MobBattleActions.play treats as the
		// source to play index 0 from.
		var temp = new ArrayList<Integer>();
		// A unit at zero or less is restored to card power, but persistent advanced cards always
		// enter at 1.
		if (u.power <= 0)
			u.power = v.card(u).power();
		if (v.card(u).authored().advanced.persistent())
			u.power = 1;
		v.zones.add(v, temp, u);
		return MobBattleActions.play(v, temp,
				deck(v, side) == null ? new ArrayList<>() : deck(v, side),
				side, 0, row, slot);
	}

	/**
	 * Locked and token units do nothing. A native deathwish summons a token copy at the free slot
	 * nearest the dead unit's slot, using slot 4 when that slot is negative; then each authored
	 * destroyed rule fires with id 3000 plus its rule index.
	 */
	public static void deathwish(MobBattleView v, MobBattleView.Unit u, boolean side) {
		if (u.locked || u.token)
			return;
		MobCards.Card c = v.card(u);
		if (c.effect().equals("deathwish")) {
			int slot = MobBattlePlacement.nearest(board(v, side), u.row, u.slot < 0 ? 4 : u.slot);
			if (slot >= 0) {
				MobBattleView.Unit o = MobBattleActions.create(v, u.card, u.row, true, c.amount());
				o.slot = slot;
				board(v, side).add(o);
				v.cue("summon", o, o.power, u.uid, u.card, side);
			}
		}
		for (MobAuthoredCard.Rule r : c.authored().rules)
			if (r.event.equals("destroyed"))
				MobAuthoredEffects.trigger(v, u, r, side, u, u.card,
						3000 + c.authored().rules.indexOf(r));
	}

	/**
	 * actor is the source unit on either board and is null once it has left both; several cases
	 * fall back to row 0 and slot 4 for it.
	 */
	public static Boolean apply(MobBattleView v, MobBattleView.Pending p, MobAuthoredCard.Operation o, MobBattleView.Unit target) {
		if (target != null && target.openingTactic)
			return false;
		Boolean siege = MobSiegeRules.apply(v, p, o, target);
		if (siege != null)
			return siege;
		var actor = Stream.concat(v.allies.stream(), v.enemies.stream()).filter(u -> u.uid == p.source).findFirst().orElse(null);
		boolean side = p.enemy;
		switch (o.effect) {
		case "create" -> {
			var source = v.card(p.sourceCard);
			var candidates = new ArrayList<Integer>();
			var pool = source.authored().advanced.choices;
			// With no explicit choices, the pool is non-gold units of the source's faction or
			// faction 4 with provision up to amount (8 when amount is 0), excluding the source
			// card itself.
			if (pool.isEmpty())
				pool = v.catalog().cards().stream().filter(c -> c.unit() && !c.gold()
						&& (c.faction() == source.faction() || c.faction() == 4)
						&& c.provision() <= (o.amount == 0 ? 8 : o.amount)
						&& c.id() != p.sourceCard).map(MobCards.Card::id).toList();
			for (int id : pool)
				if (v.catalog().contains(id) && !v.unavailableCards.contains(id) && !candidates.contains(id))
					candidates.add(id);
			if (candidates.isEmpty())
				return false;
			// The shuffle is seeded from turn, source and cue counters, so the same state yields
			// the same offer; at most the first three are offered.
			Collections.shuffle(candidates, new Random(
					Objects.hash(v.turnSerial, p.source, p.sourceCard, v.cueSequence)));
			var c = new MobBattleView.Choice();
			c.enemy = side;
			c.source = p.source;
			c.row = actor == null ? 0 : actor.row;
			c.slot = actor == null ? 4 : actor.slot;
			c.cards = new ArrayList<>(candidates.subList(0, Math.min(3, candidates.size())));
			MobCardChoices.offer(v, c);
			return true;
		}
		case "destroy", "destroy_artifact" -> {
			if (o.effect.equals("destroy_artifact") && v.card(target).unit())
				return false;
			// destroy only zeroes power; destroy_artifact refuses unit targets.
			target.power = 0;
			return true;
		}
		case "veil", "immunity", "resilience", "rupture" -> {
			// A veiled target refuses all four statuses. rupture uses amount when positive, else
			// the card's power, floored at 1: amount 0 on a power-5 card gives 5.
			if (target.veil)
				return false;
			switch (o.effect) {
			case "veil" -> target.veil = true;
			case "immunity" -> target.immunity = true;
			case "resilience" -> target.resilience = true;
			case "rupture" -> target.rupture = Math.max(1, o.amount > 0 ? o.amount : v.card(target).power());
			default -> {
			}
			}
			MobAuthoredEffects.event(v, "status", target, v.enemies.contains(target));
			return true;
		}
		case "infuse" -> {
			if (target.veil || !v.catalog().contains(o.card))
				return false;
			// hasOrder is compared before and after the rules are added, so an order gained
			// through the infusion grants one charge.
			boolean ordered = MobAuthoredEffects.hasOrder(v.card(target));
			var template = v.card(o.card);
			// At most 16 infused rules in total; tags and keywords are each capped at 8 and
			// deduplicated, keywords by id.
			if (target.infusions.size() + template.authored().rules.size() > 16)
				return false;
			for (var r : template.authored().copy().rules)
				target.infusions.add(r);
			for (String tag : template.mechanics().tags())
				if (!target.infusedTags.contains(tag) && target.infusedTags.size() < 8)
					target.infusedTags.add(tag);
			for (var key : template.mechanics().keywords())
				if (target.infusedKeywords.size() < 8
						&& target.infusedKeywords.stream().noneMatch(k -> k.id().equals(key.id())))
					target.infusedKeywords.add(key);
			if (v.card(target).mechanics().has("defender"))
				target.defender = true;
			if (!ordered && MobAuthoredEffects.hasOrder(v.card(target)))
				target.orders = 1;
			MobAuthoredEffects.event(v, "status", target, v.enemies.contains(target));
			return true;
		}
		case "transform" -> {
			return transform(v, target, o.card);
		}
		case "strengthen", "weaken" -> {
			int old = v.card(target).power();
			// Base power is clamped to 1..99 and current power shifts by the same delta, floored
			// at 0. Weaken 4 on base 3, power 5 gives base 1 and power 3; strengthening a base of
			// 99 changes nothing and returns false.
			int next = Math.max(1, Math.min(99, old + (o.effect.equals("weaken") ? -o.amount : o.amount)));
			target.basePower = next;
			target.power = Math.max(0, target.power + next - old);
			return old != next;
		}
		case "hand_boost", "deck_boost" -> {
			List<Integer> zone = o.effect.equals("hand_boost") ? hand(v, side) : deck(v, side);
			if (zone == null)
				return false;
			boolean changed = false;
			// Only unit cards gain power, capped at 999; true is returned whenever any unit card
			// is present, even if all were already at the cap.
			for (var u : v.zones.state(v, zone))
				if (v.card(u).unit()) {
					u.power = Math.min(999, u.power + o.amount);
					changed = true;
				}
			return changed;
		}
		case "return_hand", "deck_top", "deck_bottom", "shuffle_hand" -> {
			List<Integer> zone = o.effect.equals("return_hand") ? hand(v, side) : deck(v, side);
			// The hand holds at most 10 and any zone at most 80. Only return_hand targets the
			// hand; deck_top inserts at index 0, the others append, and shuffle_hand appends to
			// the deck and then shuffles it.
			if (zone == null || (o.effect.equals("return_hand") && zone.size() >= 10) || zone.size() >= 80)
				return false;
			if (!remove(v, target))
				return false;
			// Power resets to the card's value on leaving the board.
			target.power = v.card(target).power();
			v.zones.add(v, zone, o.effect.equals("deck_top") ? 0 : zone.size(), target);
			if (o.effect.equals("shuffle_hand"))
				v.zones.shuffle(v, zone, new Random(Objects.hash(v.turnSerial, p.source, p.sourceCard)));
			return true;
		}
		case "mill" -> {
			var enemyDeck = deck(v, !side);
			if (enemyDeck == null || enemyDeck.isEmpty())
				return false;
			// Takes from the top of the opponent's deck until amount is reached or it empties,
			// zeroing power into the opponent's graveyard; amount 0 still returns true.
			for (int i = 0; i < o.amount && !enemyDeck.isEmpty(); i++) {
				var u = v.zones.take(v, enemyDeck, 0);
				u.power = 0;
				grave(v, !side).add(u);
			}
			return true;
		}
		case "generate", "clog" -> {
			// clog pushes into the opponent's deck (limit 80), generate into the caller's own hand
			// (limit 10).
			var zone = o.effect.equals("clog") ? deck(v, !side) : hand(v, side);
			if (zone == null || !v.catalog().contains(o.card) || v.unavailableCards.contains(o.card)
					|| zone.size() >= (o.effect.equals("clog") ? 80 : 10))
				return false;
			var u = MobBattleActions.create(v, o.card, 0, false, v.card(o.card).power());
			u.generated = true;
			v.zones.add(v, zone, u);
			return true;
		}
		case "copy_play" -> {
			if (!v.card(target).unit())
				return false;
			// The copy uses the actor's row and the slot nearest the actor's, and fails if no slot
			// is free.
			var copy = MobBattleActions.create(v, target.card, actor == null ? 0 : actor.row, false, v.card(target).power());
			copy.generated = true;
			var temp = new ArrayList<Integer>();
			v.zones.add(v, temp, copy);
			int row = copy.row;
			int slot = MobBattlePlacement.nearest(MobBattlePlacement.board(v, copy.card, side), row,
					actor == null ? 4 : actor.slot);
			return slot >= 0 && MobBattleActions.play(v, temp,
					deck(v, side) == null ? new ArrayList<>() : deck(v, side), side, 0, row, slot);
		}
		case "swap_grave_deck" -> {
			var graveCards = grave(v, side);
			var deckCards = deck(v, side);
			if (deckCards == null)
				return false;
			// Both zones are snapshotted before clearing. Deck units enter the graveyard at power
			// 0; graveyard units return to the deck at card power, except tokens and doomed units,
			// which are dropped.
			var summonedDeck = new ArrayList<>(v.zones.state(v, deckCards));
			var summonedGrave = new ArrayList<>(graveCards);
			if (summonedGrave.size() > 80)
				return false;
			while (!deckCards.isEmpty())
				v.zones.take(v, deckCards, 0);
			graveCards.clear();
			for (var u : summonedDeck) {
				u.power = 0;
				graveCards.add(u);
			}
			for (var u : summonedGrave)
				if (!u.token && !u.doomed) {
					u.power = v.card(u).power();
					v.zones.add(v, deckCards, u);
				}
			return true;
		}
		case "replay", "play_grave", "play_deck" -> {
			// Each variant requires the target in its own zone; play_grave also rejects tokens and
			// doomed units.
			if (o.effect.equals("play_grave")
					&& (!grave(v, side).contains(target) || target.token || target.doomed)
					|| o.effect.equals("play_deck")
					&& (deck(v, side) == null || !v.zones.state(v, deck(v, side)).contains(target))
					|| o.effect.equals("replay") && !board(v, side).contains(target))
				return false;
			int row = actor == null ? 0 : actor.row;
			var destination = MobBattlePlacement.board(v, target.card, side);
			int slot = MobBattlePlacement.nearest(destination, row,
					actor == null ? 4 : actor.slot);
			// replay keeps the target's current position, which play accepts without canPlace; the
			// others use the slot nearest the actor.
			if (o.effect.equals("replay")) {
				row = target.row;
				slot = target.slot;
			}
			if (slot < 0)
				return false;
			// Marking doomed keeps the unit out of later play_grave and swap_grave_deck.
			if (o.effect.equals("play_grave"))
				target.doomed = true;
			return play(v, target, side, row, slot);
		}
		case "tutor_any" -> {
			var decked = deck(v, side);
			var inHand = hand(v, side);
			// Moves the target from its deck index into the hand if the hand has fewer than 10.
			if (decked == null || inHand == null || inHand.size() >= 10 || !v.zones.state(v, decked).contains(target))
				return false;
			v.zones.move(v, decked, v.zones.state(v, decked).indexOf(target), inHand);
			return true;
		}
		case "duel", "clash" -> {
			if (actor == null || actor == target || !v.card(actor).unit() || !v.card(target).unit())
				return false;
			// clash is one exchange with retaliation at the target's pre-hit power; duel repeats
			// up to 64 times, retaliating only while the target survives, with its remaining
			// power. Clash of 5 against 3: target takes 5, actor takes 3.
			int limit = o.effect.equals("clash") ? 1 : 64;
			for (int i = 0; i < limit && actor.power > 0 && target.power > 0; i++) {
				int a = actor.power;
				int b = target.power;
				MobBattleEffects.damage(v, target, a, actor.uid, actor.card, side);
				if (o.effect.equals("clash") || target.power > 0)
					MobBattleEffects.damage(v, actor, o.effect.equals("clash") ? b : target.power,
							target.uid, target.card, !side);
			}
			return true;
		}
		case "trigger_deathwish" -> {
			deathwish(v, target, v.enemies.contains(target));
			return true;
		}
		case "repeat_deploy" -> {
			if (target.locked || target.token)
				return false;
			var c = v.card(target);
			// The owner is inferred from membership in v.enemies, not from p.enemy.
			boolean owner = v.enemies.contains(target);
			// Authored deploy rules fire with ids 4000 plus rule index, then the native deploy
			// runs with empty lists standing in for a null hand or deck.
			for (var r : c.authored().rules)
				if (r.event.equals("deploy"))
					MobAuthoredEffects.trigger(v, target, r, owner, target, target.card,
							4000 + c.authored().rules.indexOf(r));
			MobBattleActions.nativeDeploy(v, c, target, owner,
					hand(v, owner) == null ? new ArrayList<>() : hand(v, owner),
					deck(v, owner) == null ? new ArrayList<>() : deck(v, owner), target.row, target.slot);
			return true;
		}
		case "counter_add", "counter_remove" -> {
			int old = target.counter;
			// Counters stay within 0..99; counter_zero fires only on a drop from positive to zero,
			// so 2 minus 5 gives 0 and fires.
			target.counter = Math.max(0, Math.min(99,
					old + (o.effect.equals("counter_add") ? o.amount : -o.amount)));
			if (old > 0 && target.counter == 0)
				MobAuthoredEffects.event(v, "counter_zero", target, v.enemies.contains(target));
			return old != target.counter;
		}
		case "timer_set" -> {
			// Capped at 20 with no lower bound.
			target.timer = Math.min(20, o.amount);
			return true;
		}
		case "leader_refresh" -> {
			if (side) {
				v.enemyLeaderSpent = 0;
				v.enemyLeaderUsed = false;
			} else {
				v.leaderSpent = 0;
				v.leaderUsed = false;
			}
			return true;
		}
		case "leader_replace" -> {
			int faction = side ? v.opponentFaction : v.faction;
			// amount indexes the faction's leader choices; an out-of-range index refuses, while
			// success also clears spent and used.
			if (o.amount >= MobLeaders.choices(faction).size())
				return false;
			if (side) {
				v.enemyLeaderChoice = o.amount;
				v.enemyLeaderSpent = 0;
				v.enemyLeaderUsed = false;
			} else {
				v.leaderChoice = o.amount;
				v.leaderSpent = 0;
				v.leaderUsed = false;
			}
			return true;
		}
		// null tells the caller this effect was not handled here.
		default -> { return null; }
		}
	}

	private MobAdvancedOperations() {
	}
}
