/*
 * Applies keyword-driven card abilities when battle events happen: a card is played, a unit is
 * created, healed, moved or destroyed, damage is dealt, a turn ends or a round starts. Each public
 * hook reads abilities through keyword, which reports zero for tokens and locked units. The hooks
 * then change MobBattleView state directly and emit cues or authored events. The per-unit fields
 * procTurn and procMask, reset lazily by once, let several abilities fire only once per unit per
 * turn, each using its own bit. Supplies pass through supply, which keeps them between 0 and 9 and
 * records spending.
 */
package net.lorvifen.minigames.engine;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCards;

public final class MobBattleSynergies {
	/**
	 * Bit flags claimed through once. Each is a distinct power of two so it can be OR-ed into
	 * procMask without clashing with the others, including the 0x20 that intelligence uses inline.
	 */
	private static final int NURTURE = 1, RIFT = 4, CARAVAN = 8, END = 16;

	static List<MobBattleView.Unit> board(MobBattleView view, boolean enemy) {
		return enemy ? view.enemies : view.allies;
	}

	static List<MobBattleView.Unit> grave(MobBattleView view, boolean enemy) {
		return enemy ? view.enemyGraveyard : view.graveyard;
	}

	public static int supplies(MobBattleView view, boolean enemy) {
		return enemy ? view.enemySupplies : view.supplies;
	}

	public static int keyword(MobBattleView view, MobBattleView.Unit unit, String name) {
		// Tokens and locked units report zero for every keyword, so each caller's amount > 0 check
		// turns their abilities off.
		return unit.token || unit.locked ? 0 : view.card(unit).mechanics().amount(name);
	}

	// True only the first time the given bit is claimed by the unit during the current turn.
	static boolean once(MobBattleView view, MobBattleView.Unit unit, int phase) {
		// procMask is cleared lazily when turnSerial has moved on, so nothing needs to reset it
		// each turn. For example, a unit with procTurn 3 and mask 0b101 that is checked in turn 4
		// starts again from 0.
		if (unit.procTurn != view.turnSerial) {
			unit.procTurn = view.turnSerial;
			unit.procMask = 0;
		}
		if ((unit.procMask & phase) != 0)
			return false;
		unit.procMask |= phase;
		return true;
	}

	public static void supply(MobBattleView view, boolean enemy, int delta) {
		// The delta is clamped so supplies stay in 0..9. For example, old 7 with delta 5 gives 9
		// and cues only +2, while old 2 with delta -5 gives 0.
		int old = supplies(view, enemy), next = Math.max(0, Math.min(9, old + delta));
		if (enemy)
			view.enemySupplies = next;
		else
			view.supplies = next;
		if (old != next)
			view.cueGlobal("supply", enemy, next - old);
		// Only the decrease that remains after clamping counts as spent, and supply_spent fires
		// only when supplies actually fell.
		if (next < old) {
			if (enemy) {
				view.enemySpent += old - next;
				view.enemyRoundSpent += old - next;
			} else {
				view.spent += old - next;
				view.roundSpent += old - next;
			}
			MobAuthoredEffects.event(view, "supply_spent", null, enemy);
		}
	}

	/**
	 * Any early exit returns amount unchanged: a negative or unknown source card, a locked source
	 * unit, or a victim that is no longer on its side's board. A source uid found on neither board
	 * leaves source null, which skips conspiracy but still allows bloodthirst.
	 */
	public static int damageAmount(MobBattleView view, MobBattleView.Unit victim, int amount, int sourceUid,
			int sourceCard, boolean victimEnemy) {
		if (sourceCard < 0 || !view.catalog().contains(sourceCard))
			return amount;
		MobBattleView.Unit source = Stream.concat(view.allies.stream(), view.enemies.stream())
				.filter(unit -> unit.uid == sourceUid).findFirst().orElse(null);
		if (source != null && source.locked)
			return amount;
		if (!board(view, victimEnemy).contains(victim))
			return amount;
		MobCardMechanics mechanics = view.card(sourceCard).mechanics();
		if (victim.spying && source != null && Math.abs(source.slot - victim.slot) <= 1)
			amount += mechanics.amount("conspiracy");
		int threshold = mechanics.amount("bloodthirst");
		// Counts units on the side opposite the victim whose power is above zero but below their
		// card's base power. With a threshold of 2 and two such units, 2 is added to the amount.
		if (threshold > 0 && board(view, !victimEnemy).stream()
				.filter(target -> target.power > 0 && target.power < view.card(target).power()).count() >= threshold)
			amount += 2;
		return amount;
	}

	public static void wounded(MobBattleView view, MobBattleView.Unit unit) {
		int amount = keyword(view, unit, "berserk");
		// Berserk fires once per unit, guarded by berserkUsed, when power is positive and at most
		// half the base power. Integer division applies, so a base of 7 gives a cutoff of 3.
		if (amount > 0 && !unit.berserkUsed && unit.power > 0 && unit.power <= view.card(unit).power() / 2) {
			unit.berserkUsed = true;
			MobBattleEffects.apply(view, unit, "boost", amount, unit.uid, unit.card, view.enemies.contains(unit));
		}
	}

	public static void intelligence(MobBattleView view, MobBattleView.Unit unit, boolean enemy) {
		// Iterates over a copy so that boosts which change the board cannot disturb the loop. A
		// slot distance of 0 also matches any unit in the played unit's own slot.
		for (MobBattleView.Unit ally : List.copyOf(board(view, enemy))) {
			int amount = keyword(view, ally, "intelligence");
			if (amount > 0 && Math.abs(ally.slot - unit.slot) <= 1 && once(view, ally, 0x20))
				MobBattleEffects.apply(view, ally, "boost", amount, ally.uid, ally.card, enemy);
		}
	}

	public static void created(MobBattleView view, MobBattleView.Unit unit, boolean enemy) {
		if (unit.token)
			return;
		MobCards.Card card = view.card(unit);
		unit.defender = card.mechanics().has("defender");
		// && binds tighter than ||, so zeal comes either from the card's zeal flag or from
		// formation while in row 0.
		unit.zeal = card.zeal() || card.mechanics().has("formation") && unit.row == 0;
		if (card.mechanics().has("formation") && unit.row == 1 && MobAuthoredEffects.hasOrder(card))
			unit.orders = 2;
		// An echo card that this side has already returned once through roundStart is marked
		// doomed. That keeps it out of a second echo and out of remnant revival.
		unit.doomed |= card.mechanics().has("echo")
				&& (enemy ? view.enemyEchoedCards : view.echoedCards).contains(card.id());
	}

	public static void played(MobBattleView view, MobCards.Card card, MobBattleView.Unit actor, List<Integer> deck,
			boolean enemy, int row, int slot) {
		MobSpellSynergies.played(view, card, actor, enemy);
		// With an actor, the played card acts as a unit. Without one, only a nature-tagged card
		// triggers symbiosis.
		if (actor != null) {
			supply(view, enemy, card.mechanics().amount("profit"));
			grace(view, actor, enemy);
			if (!card.mechanics().has("disloyal"))
				MobBattleRemains.played(view, actor, enemy);
			else
				intelligence(view, actor, enemy);
		} else if (card.mechanics().tags().contains("nature")) {
			var sources = board(view, enemy).stream()
					.filter(unit -> keyword(view, unit, "symbiosis") > 0)
					.sorted(Comparator.comparingInt(unit -> unit.uid)).toList();
			if (!sources.isEmpty()) {
				MobBattleView.Unit source = sources.get(0);
				int power = Math.min(6, sources.stream().mapToInt(unit -> keyword(view, unit, "symbiosis")).sum());
				companion(view, source, enemy, power);
			}
		}
		if (!card.unit() && card.mechanics().tags().contains("warfare"))
			for (MobBattleView.Unit unit : board(view, enemy)) {
				int amount = keyword(view, unit, "resupply");
				if (amount > 0)
					reload(view, unit, enemy, amount);
			}
		if (card.effect().equals("mobilize")) {
			List<MobBattleView.Unit> board = board(view, enemy);
			// Nine units is the row limit used throughout this class, so a full row cancels the
			// recruit.
			if (MobBattleEffects.rowSize(board, row) >= 9)
				return;
			int pick = -1;
			// Picks the highest-provision non-gold unit whose provision is at most card.amount and
			// whose faction matches or is 4. The strict > keeps the earliest deck index when
			// provisions tie.
			for (int index = 0; index < deck.size(); index++) {
				MobCards.Card summon = view.card(deck.get(index));
				if (!summon.unit() || summon.gold() || summon.provision() > card.amount()
						|| summon.faction() != card.faction() && summon.faction() != 4)
					continue;
				if (pick < 0 || summon.provision() > view.card(deck.get(pick)).provision())
					pick = index;
			}
			if (pick >= 0) {
				MobBattleView.Unit summoned = view.zones.take(view, deck, pick);
				summoned.row = row;
				summoned.deployedTurn = view.turnSerial;
				MobAdvancedRules.enter(view, summoned);
				// The slot is computed before the add, so the summoned unit does not count against
				// its own placement.
				summoned.slot = MobBattlePlacement.nearest(board, row, slot);
				board.add(summoned);
				view.cue("recruit", summoned, summoned.power, actor == null ? -1 : actor.uid, card.id(), enemy);
			}
		}
	}

	private static void companion(MobBattleView view, MobBattleView.Unit actor, boolean enemy, int power) {
		MobCards.Card card = view.card(actor);
		Integer token = card.mechanics().companion();
		if (token == null || !view.catalog().contains(token) || view.unavailableCards.contains(token))
			return;
		List<MobBattleView.Unit> board = board(view, enemy);
		// The companion goes in the actor's row, or in the other row (1 - row) when that row is
		// full. Slot 4 is the anchor when the actor has no slot, and a negative result from
		// nearest aborts the summon.
		int row = MobBattleEffects.rowSize(board, actor.row) < 9 ? actor.row : 1 - actor.row;
		int slot = MobBattlePlacement.nearest(board, row, actor.slot < 0 ? 4 : actor.slot);
		if (slot < 0)
			return;
		MobBattleView.Unit unit = MobBattleActions.create(view, token, row, true, Math.max(1, power));
		unit.slot = slot;
		board.add(unit);
		view.cue("summon", unit, unit.power, actor.uid, actor.card, enemy);
	}

	public static void grace(MobBattleView view, MobBattleView.Unit unit, boolean enemy) {
		int threshold = keyword(view, unit, "grace");
		// Grace fires once per unit when power reaches base plus threshold; a base of 5 with grace
		// 3 needs power 8. It grants a shield and a power-2 companion.
		if (threshold <= 0 || unit.graceUsed || unit.power < view.card(unit).power() + threshold)
			return;
		unit.graceUsed = true;
		unit.shield = true;
		view.cue("shield", unit, 1, unit.uid, unit.card, enemy);
		companion(view, unit, enemy, 2);
	}

	public static void nourished(MobBattleView view, MobBattleView.Unit unit) {
		MobAuthoredEffects.event(view, "healed", unit, view.enemies.contains(unit));
		boolean enemy = view.enemies.contains(unit);
		for (MobBattleView.Unit ally : List.copyOf(board(view, enemy))) {
			int amount = keyword(view, ally, "nurture");
			// Each nurturer arms the healed unit at most once per turn, whichever unit was healed.
			if (amount > 0 && once(view, ally, NURTURE))
				MobBattleEffects.apply(view, unit, "armor", amount, ally.uid, ally.card, enemy);
		}
		grace(view, unit, enemy);
	}

	public static void moved(MobBattleView view, MobBattleView.Unit unit) {
		MobAuthoredEffects.event(view, "moved", unit, view.enemies.contains(unit));
		boolean enemy = view.enemies.contains(unit);
		// A marked unit that moves becomes locked, with the opposing side passed as the effect's
		// side.
		if (unit.marked)
			MobBattleEffects.apply(view, unit, "lock", 1, -1, -1, !enemy);
		// Riftwatch on the opposing board reloads those units. Caravan on the mover's own board
		// adds supplies to the mover's side.
		for (MobBattleView.Unit ally : List.copyOf(board(view, !enemy))) {
			int amount = keyword(view, ally, "riftwatch");
			if (amount > 0 && once(view, ally, RIFT))
				reload(view, ally, !enemy, amount);
		}
		for (MobBattleView.Unit ally : List.copyOf(board(view, enemy))) {
			int amount = keyword(view, ally, "caravan");
			if (amount > 0 && once(view, ally, CARAVAN))
				supply(view, enemy, amount);
		}
	}

	public static void destroyed(MobBattleView view, MobBattleView.Unit victim, boolean victimEnemy, boolean banished) {
		// The flag is cleared before paying so the bounty cannot pay twice. It pays even on
		// banishment, giving min(4, base power) to the other side.
		if (victim.bounty) {
			victim.bounty = false;
			supply(view, !victimEnemy, Math.min(4, view.card(victim).power()));
		}
		if (banished)
			return;
		MobBattleRemains.fallen(view, victim, victimEnemy);
		for (MobBattleView.Unit ally : List.copyOf(board(view, victimEnemy))) {
			int amount = keyword(view, ally, "salvage");
			if (amount > 0)
				MobBattleEffects.apply(view, ally, "armor", amount, victim.uid, victim.card, victimEnemy);
		}
		int limit = keyword(view, victim, "remnant");
		if (limit > 0 && MobBattleEffects.rowSize(board(view, victimEnemy), victim.row) < 9) {
			// Takes the non-token, non-doomed, non-gold unit card with the highest base power not
			// above limit. Ties go to the lowest uid through the negated uid. The revived unit is
			// doomed, so it cannot echo or be revived again.
			MobBattleView.Unit chosen = grave(view, victimEnemy).stream()
					.filter(unit -> unit.uid != victim.uid && !unit.token && !unit.doomed
							&& view.card(unit).unit() && !view.card(unit).gold()
							&& view.card(unit).power() <= limit)
					.max(Comparator.comparingInt((MobBattleView.Unit unit) -> view.card(unit).power())
							.thenComparingInt(unit -> -unit.uid))
					.orElse(null);
			if (chosen != null) {
				grave(view, victimEnemy).remove(chosen);
				MobBattleView.Unit revived = MobCardZones.revive(view, chosen, victim.row);
				revived.slot = MobBattlePlacement.nearest(
						board(view, victimEnemy), victim.row, victim.slot < 0 ? 4 : victim.slot);
				revived.doomed = true;
				board(view, victimEnemy).add(revived);
				view.cue("resurrect", revived, revived.power, victim.uid, victim.card, victimEnemy);
			}
		}
	}

	public static boolean crew(MobBattleView view, MobBattleView.Unit unit) {
		List<MobBattleView.Unit> friends = view.enemies.contains(unit) ? view.enemies : view.allies;
		int count = 0;
		// Counts living, armored units directly beside this one in the same row, and true requires
		// exactly two.
		for (MobBattleView.Unit ally : friends)
			if (ally.power > 0 && ally.row == unit.row && Math.abs(ally.slot - unit.slot) == 1 && ally.armor > 0)
				count++;
		return count == 2;
	}

	public static void reload(MobBattleView view, MobBattleView.Unit unit, boolean enemy, int amount) {
		// Only non-token, unlocked units whose card has an order can reload.
		if (unit.token || unit.locked || !MobAuthoredEffects.hasOrder(view.card(unit)))
			return;
		int old = unit.cooldown;
		if (unit.cooldown > 0)
			unit.cooldown = Math.max(0, unit.cooldown - amount);
		// A unit whose cooldown is already 0 still gains an order here, up to 3, so each reload on
		// a ready unit adds one.
		if (unit.cooldown == 0) {
			unit.orders = Math.min(3, unit.orders + 1);
			view.cue("rearm", unit, 1, unit.uid, unit.card, enemy);
		}
		// cooldown_reduced fires only when the cooldown actually dropped.
		if (unit.cooldown < old)
			MobAuthoredEffects.event(view, "cooldown_reduced", unit, enemy);
	}

	public static void endTurn(MobBattleView view, boolean enemy) {
		for (MobBattleView.Unit unit : List.copyOf(board(view, enemy)))
			if (unit.power > 0 && !unit.token && !unit.locked && once(view, unit, END)) {
				MobCardMechanics mechanics = view.card(unit).mechanics();
				if (mechanics.has("patience") && unit.orders > 0)
					unit.patience = Math.min(8, unit.patience + mechanics.amount("patience"));
				if (unit.cooldown > 0)
					reload(view, unit, enemy, 1);
				// Crew and hoard reload only units with no orders left. A reload from the cooldown
				// step above that grants an order stops these from firing.
				if (mechanics.has("crew") && crew(view, unit) && unit.orders == 0)
					reload(view, unit, enemy, 1);
				if (mechanics.has("hoard") && supplies(view, enemy) >= mechanics.amount("hoard") && unit.orders == 0)
					reload(view, unit, enemy, 1);
				grace(view, unit, enemy);
				MobBattleRemains.hatch(view, unit, enemy);
			}
	}

	public static int orderAmount(MobBattleView view, MobBattleView.Unit unit) {
		// Patience, itself capped at 8, adds to the card's order amount, and the total is capped
		// at 20.
		return Math.min(20, view.card(unit).orderAmount() + unit.patience);
	}

	public static void roundStart(MobBattleView view, List<Integer> deck, boolean enemy) {
		Set<Integer> used = enemy ? view.enemyEchoedCards : view.echoedCards;
		List<MobBattleView.Unit> graveyard = grave(view, enemy);
		for (MobBattleView.Unit unit : List.copyOf(graveyard))
			if (!unit.doomed && !unit.token && view.card(unit).mechanics().has("echo") && used.add(unit.card)) {
				graveyard.remove(unit);
				unit.power = view.card(unit).power();
				view.zones.add(view, deck, 0, unit);
				view.cueCard("echo", unit.card, enemy, -1, 0, 1, 0);
			}
		// Supplies are halved with integer division, so 7 becomes 3, without a cue and without
		// counting as spent.
		if (enemy)
			view.enemySupplies /= 2;
		else
			view.supplies /= 2;
		MobAdvancedRules.roundStart(view, enemy);
	}

	private MobBattleSynergies() {}
}
