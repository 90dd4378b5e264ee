/*
 * Carries out player actions on the battle view: building units, playing a card from hand, running
 * the card's built-in deploy effect, using a unit's order and resolving the target chosen for a
 * pending effect. play checks the placement, moves the card to the board or the graveyard, and
 * then calls nativeDeploy, the synergy hooks and the authored hooks in that order. Effects that
 * need a target are not resolved at once. They are stored in the view's single pending slot, which
 * order will not overwrite and which resolveTarget finishes and clears. create is shared by normal
 * deploys, tokens and copies.
 */
package net.lorvifen.minigames.engine;

import java.util.List;

import net.lorvifen.minigames.engine.MobBattleView.Pending;
import net.lorvifen.minigames.engine.MobBattleView.Unit;
import net.lorvifen.minigames.model.MobCards;

/**
 * Unit creation, card play, native deploy effects, orders and pending-target resolution.
 */
public final class MobBattleActions {
	/**
	 * Only non-token cards with positive power get the veteran bonus of (round-1)*amount. For
	 * example, round 3 with amount 2 adds 4. veteranApplied records it so that a later enter adds
	 * only the difference. Tokens start doomed, with no armor, shield or orders, and skip the
	 * advanced setup.
	 */
	public static Unit create(MobBattleView v, int id, int row, boolean token, int power) {
		var c = v.card(id);
		var veteran = !token && power > 0 && c.effect().equals("veteran") ? (v.round - 1) * c.amount() : 0;
		power += veteran;
		var u = new Unit(id, power, row, token);
		u.veteranApplied = veteran;
		u.uid = v.allocateUid();
		u.deployedTurn = v.turnSerial;
		u.basePower = c.power();
		u.doomed = token;
		u.armor = token ? 0 : c.armor();
		u.shield = !token && c.shield();
		u.orders = token || !MobAuthoredEffects.hasOrder(c) ? 0 : 1;
		MobBattleSynergies.created(v, u, false);
		if (!token) MobAdvancedRules.created(v, u);
		return u;
	}

	/**
	 * Returns false and changes nothing if the hand index or the placement is invalid. Both boards
	 * are normalized before the check, so slots are consistent when it runs.
	 */
	public static boolean play(MobBattleView v, List<Integer> hand, List<Integer> deck, boolean enemy, int hi, int row, int slot) {
		MobBattlePlacement.normalize(v.allies); MobBattlePlacement.normalize(v.enemies);
		if (hi < 0 || hi >= hand.size() || !MobBattlePlacement.canPlace(v, hand.get(hi), row, slot, enemy)) return false;
		var u = v.zones.take(v, hand, hi); var c = v.card(u); int id = u.card;
		v.actionTaken = true; v.cardPlayed = true;
		List<Unit> own = enemy ? v.enemies : v.allies; Unit f = null; Unit s = null;
		// The target board comes from placement rules and may differ from the player's own side;
		// the placed unit goes there, not into own.
		var state = MobBattlePlacement.board(v, id, enemy); MobBattlePlacement.normalize(state);
		// Units and persistent cards stay on the board. All other cards are specials that drop
		// straight to the player's graveyard at power 0.
		if (c.unit() || c.authored().advanced.persistent()) {
			f = u; f.row = row; f.deployedTurn = v.turnSerial;
			// Per-deploy counters are reset, since a card can return to the hand after an earlier
			// deploy.
			f.orders = MobAuthoredEffects.hasOrder(c) ? 1 : 0; f.patience = 0; f.cooldown = 0; f.berserkUsed = false; f.graceUsed = false;
			f.hidden = c.authored().advanced.kind.equals("trap"); MobBattleSynergies.created(v, f, MobBattlePlacement.side(v, id, enemy)); MobAdvancedRules.enter(v, f); f.slot = slot; f.spying = c.mechanics().has("disloyal"); state.add(f);
		} else { s = u; s.row = row; s.slot = slot; s.power = 0; MobBattleSynergies.created(v, s, enemy); (enemy ? v.enemyGraveyard : v.graveyard).add(s); }
		// Specials have no source unit, so effects report source -1.
		int src = f == null ? -1 : f.uid;
		// The special cue is given the original hand size, hand.size()+1, because the card has
		// already been taken from the hand.
		if (f != null) { v.cue("deploy", f, f.power, src, c.id(), enemy); if (c.unit()) MobBattleEffects.onPlayed(v, f, MobBattlePlacement.side(v, id, enemy)); }
		else v.cueCard("special", id, enemy, row, hi, hand.size() + 1, 0);
		nativeDeploy(v, c, f, enemy, hand, deck, row, slot);
		MobBattleSynergies.played(v, c, f, deck, enemy, row, slot);
		MobAuthoredEffects.played(v, c, f == null ? s : f, enemy);
		return true;
	}
	/**
	 * Dispatches on the card's effect name. Effects not listed here become a pending target choice
	 * if they name a target kind.
	 */
	static void nativeDeploy(MobBattleView v, MobCards.Card c, Unit f, boolean enemy, List<Integer> hand, List<Integer> deck, int row, int slot) {
		int id = c.id(); int src = f == null ? -1 : f.uid; List<Unit> own = enemy ? v.enemies : v.allies;
		switch (c.effect()) {
			case "frost_field","ember_field","storm_field","miasma_field","renewal_field","rain_field","gravity_field","clear_field" -> MobRowEffects.place(v, c.effect(), row, slot, c.amount(), c.id(), enemy);
			case "seek_unit","seek_special" -> MobBattleResearch.resolve(v, c, hand, deck, enemy);
			case "provision" -> MobBattleSynergies.supply(v, enemy, c.amount());
			// The boost is capped at half of the weather damage. For example, amount 4 with
			// weather damage 6 boosts by 3.
			case "weather_payoff" -> { if (f != null) MobBattleEffects.apply(v, f, "boost", Math.min(c.amount(), MobSpellSynergies.weatherDamage(v, enemy) / 2), src, c.id(), enemy); }
			case "row_damage", "supply_blast" -> MobAreaEffects.row(v, c.effect(), row, c.amount(), src, c.id(), enemy);
			// Draws stop early when the deck runs out or the hand reaches 10. The cue reports the
			// number actually drawn.
			case "draw" -> { int n = 0; for (int i = 0; i < c.amount() && !deck.isEmpty() && hand.size() < 10; i++) { v.zones.move(v, deck, 0, hand); n++; } v.cueGlobal("intel", enemy, n); }
			case "harvest" -> MobBattleRemains.harvest(v, enemy, row, c.amount(), c.id());
			// Rows 0 and 1 are cued only if they hold an opposing unit. Every opposing unit takes
			// the damage, and the dead are collected after the loop, not during it.
			case "blast" -> { for (int r = 0; r < 2; r++) { int rr = r; if ((enemy ? v.allies : v.enemies).stream().anyMatch(u -> u.row == rr)) v.cueRow("row_blast", c.id(), !enemy, r, src, enemy, c.amount()); } for (var u : enemy ? v.allies : v.enemies) MobBattleEffects.damage(v, u, c.amount(), src, c.id(), enemy); MobBattleEffects.collectDead(v); }
			case "row_boost" -> { v.cueRow("row_boost", c.id(), enemy, row, src, enemy, c.amount()); for (var u : own) if (u.uid != src && u.row == row) MobBattleEffects.apply(v, u, "boost", c.amount(), src, c.id(), enemy); }
			case "row_armor" -> { v.cueRow("row_armor", c.id(), enemy, row, src, enemy, c.amount()); for (var u : own) if (u.uid != src && u.row == row) MobBattleEffects.apply(v, u, "armor", c.amount(), src, c.id(), enemy); }
			// Pulls further copies of the same card from the deck until amount is reached, no copy
			// is left, or the row holds 9.
			case "muster" -> { for (int i = 0; i < c.amount() && MobBattleEffects.rowSize(own, row) < 9; i++) { var j = deck.indexOf(id); if (j >= 0) { var n = v.zones.take(v, deck, j); n.row = row; n.deployedTurn = v.turnSerial; MobAdvancedRules.enter(v, n); n.slot = MobBattlePlacement.nearest(own, row, slot); own.add(n); v.cue("recruit", n, n.power, src, c.id(), enemy); } else break; } }
			case "bond" -> { if (own.stream().anyMatch(u -> u.uid != src && u.card == id && !u.token)) MobBattleEffects.apply(v, f, "boost", c.amount(), src, c.id(), enemy); }
			// A negative nearest slot means the row has no room, and then no token is made.
			case "swarm" -> { int ts = MobBattlePlacement.nearest(own, row, slot); if (ts >= 0) { var t = create(v, id, row, true, c.amount()); t.slot = ts; own.add(t); v.cue("summon", t, c.amount(), src, c.id(), enemy); } }
			default -> { String target = MobBattleEffects.target(c.effect()); if (!target.equals("none")) { var p = new Pending(c.effect(), target, c.amount(), src, row, enemy); p.sourceCard = c.id(); p.slot = slot; if (!MobBattleEffects.targets(v, p).isEmpty()) v.pending = p; } }
		}
	}
	/**
	 * Authored orders take priority. Built-in orders are refused while another effect is still
	 * pending, and also when no valid target exists, so the fee and charge are spent only on an
	 * order that can resolve.
	 */
	public static boolean order(MobBattleView v, boolean enemy, int uid) {
		if (MobAuthoredEffects.order(v, enemy, uid)) return true;
		if (v.pending != null) return false;
		var own = enemy ? v.enemies : v.allies; var u = own.stream().filter(a -> a.uid == uid).findFirst().orElse(null);
		if (u == null || !MobBattleEffects.orderReady(v, u)) return false;
		var order = v.card(u).order();
		if (order.equals("none")) return false;
		var p = new Pending(order, MobBattleEffects.target(order), MobBattleSynergies.orderAmount(v, u), u.uid, u.row, enemy); p.sourceCard = v.card(u).id();
		if (MobBattleEffects.targets(v, p).isEmpty()) return false;
		MobBattleSynergies.supply(v, enemy, -v.card(u).mechanics().amount("fee")); u.orders--; u.patience = 0; if (v.card(u).mechanics().has("cooldown")) u.cooldown = v.card(u).mechanics().amount("cooldown"); v.actionTaken = true; v.pending = p; v.cue("order", u, 0, u.uid, v.card(u).id(), enemy); MobAuthoredEffects.event(v, "order_used", u, enemy);
		return true;
	}
	/**
	 * Authored pending rules resolve elsewhere. The uid must be among the current valid targets,
	 * or nothing changes.
	 */
	public static boolean resolveTarget(MobBattleView v, int uid) {
		if (v.pending != null && v.pending.authoredRule >= 0) return MobAuthoredEffects.resolve(v, uid);
		var p = v.pending; if (p == null) return false; var u = MobBattleEffects.targets(v, p).stream().filter(a -> a.uid == uid).findFirst().orElse(null); if (u == null) return false;
		// The copy is a token at the target card's base power. It goes into the pending row, or
		// the other row if that row holds 9, near the source slot or slot 4.
		if (p.effect.equals("copy")) { var own = p.enemy ? v.enemies : v.allies; int row = MobBattleEffects.rowSize(own, p.row) < 9 ? p.row : 1 - p.row; int slot = MobBattlePlacement.nearest(own, row, p.slot < 0 ? 4 : p.slot); if (slot < 0) return false; var a = create(v, u.card, row, true, v.card(u).power()); a.slot = slot; own.add(a); v.cue("summon", a, a.power, p.source, p.sourceCard, p.enemy); }
		else if (p.effect.equals("resurrect")) { var own = p.enemy ? v.enemies : v.allies; int slot = MobBattlePlacement.nearest(own, p.row, p.slot < 0 ? 4 : p.slot); if (slot < 0) return false; (p.enemy ? v.enemyGraveyard : v.graveyard).remove(u); var a = MobCardZones.revive(v, u, p.row); a.slot = slot; a.doomed = true; own.add(a); v.cue("resurrect", a, a.power, p.source, p.sourceCard, p.enemy); }
		else MobBattleEffects.apply(v, u, p.effect, p.amount, p.source, p.sourceCard, p.enemy);
		// The pending slot is cleared before dead units are collected and the next authored step
		// starts, so that step may queue a new pending effect.
		v.pending = null; MobBattleEffects.collectDead(v); MobAuthoredEffects.next(v); return true;
	}
	private MobBattleActions() { }
}
