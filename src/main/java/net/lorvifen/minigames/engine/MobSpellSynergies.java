/*
 * Tracks, per side, which spell schools have been played this round and how much weather damage
 * the side's field has taken, and turns those events into boosts and shields for units whose
 * keywords match. played, wounded and fieldDamage run when a card is played, a unit is wounded or
 * field damage lands. Each one scans a copy of that side's board, so effects applied during the
 * loop cannot disturb the iteration. Each keyword trigger goes through MobBattleSynergies.once
 * with its own number (64, 128, 256, 512), and roundCleanup clears the school sets and damage
 * totals.
 */
package net.lorvifen.minigames.engine;

import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobIronSpells;

/**
 * Iron Spells school, confluence, blood, and weather coordination.
 *
 * <p>The two sides store their current-round magic independently.</p>
 */
public final class MobSpellSynergies {
	static Set<String> schools(MobBattleView v, boolean enemy) {
		return enemy ? v.enemySchools : v.schools;
	}

	/** Records the played spell's school and resolves the spell-driven triggers of the side's units. */
	public static void played(MobBattleView v, MobCards.Card card, MobBattleView.Unit placed, boolean enemy) {
		// A spell card registers its school, if MobIronSpells knows the spell, and then triggers
		// the side's units; a unit card only checks confluence for the unit just placed.
		if (!card.unit()) {
			var spell = MobIronSpells.find(card.spell());
			if (spell != null) schools(v, enemy).add(spell.school());
			for (var u : List.copyOf(MobBattleSynergies.board(v, enemy))) {
				// Units with zero or negative power get no spell triggers, confluence included.
				if (u.power <= 0) continue;
				int craft = MobBattleSynergies.keyword(v, u, "spellcraft");
				if (craft > 0 && MobBattleSynergies.once(v, u, 64))
					MobBattleEffects.apply(v, u, "boost", craft, u.uid, u.card, enemy);
				int attune = MobBattleSynergies.keyword(v, u, "attunement");
				// Attunement needs the spell's school among the unit card's mechanics tags, so a
				// spell not found in MobIronSpells never triggers it.
				if (attune > 0 && spell != null && v.card(u).mechanics().tags().contains(spell.school())
						&& MobBattleSynergies.once(v, u, 128)) {
					MobBattleEffects.apply(v, u, "boost", attune, u.uid, u.card, enemy);
					MobBattleSynergies.reload(v, u, enemy, 1);
				}
				// Confluence is rechecked for each unit because the school just added may be the
				// one that reaches its threshold.
				confluence(v, u, enemy);
			}
			return;
		}
		// A newly placed unit checks confluence against the schools already played this round,
		// unless its card has the disloyal mechanic.
		if (placed != null && !card.mechanics().has("disloyal")) confluence(v, placed, enemy);
	}

	private static void confluence(MobBattleView v, MobBattleView.Unit u, boolean enemy) {
		int need = MobBattleSynergies.keyword(v, u, "confluence");
		// Fires at most once per unit and only when the side has played at least need distinct
		// schools this round; e.g. confluence 3 waits while two schools are recorded, and a third
		// one grants boost 3 plus shield 1.
		if (need <= 0 || u.confluenceUsed || schools(v, enemy).size() < need) return;
		u.confluenceUsed = true;
		MobBattleEffects.apply(v, u, "boost", need, u.uid, u.card, enemy);
		MobBattleEffects.apply(v, u, "shield", 1, u.uid, u.card, enemy);
	}

	public static void wounded(MobBattleView v, MobBattleView.Unit target) {
		// The side comes from whether the wounded unit is in the enemy list; its board mates gain
		// the bloodcraft boost, but the target itself does not.
		boolean enemy = v.enemies.contains(target);
		for (var u : List.copyOf(MobBattleSynergies.board(v, enemy))) {
			int amount = MobBattleSynergies.keyword(v, u, "bloodcraft");
			if (u != target && u.power > 0 && amount > 0
					&& MobBattleSynergies.once(v, u, 256))
				MobBattleEffects.apply(v, u, "boost", amount, u.uid, u.card, enemy);
		}
	}

	public static void fieldDamage(MobBattleView v, boolean enemy, int damage) {
		if (damage <= 0) return;
		// Weather damage adds up per side within the round and is capped at 60, e.g. 55 + 10
		// stores 60.
		if (enemy) v.enemyWeatherDamage = Math.min(60, v.enemyWeatherDamage + damage);
		else v.weatherDamage = Math.min(60, v.weatherDamage + damage);
		for (var u : List.copyOf(MobBattleSynergies.board(v, enemy))) {
			int amount = MobBattleSynergies.keyword(v, u, "weatherwise");
			if (u.power > 0 && amount > 0 && MobBattleSynergies.once(v, u, 512))
				MobBattleEffects.apply(v, u, "boost", amount, u.uid, u.card, enemy);
		}
	}

	public static int weatherDamage(MobBattleView v, boolean enemy) {
		return enemy ? v.enemyWeatherDamage : v.weatherDamage;
	}

	public static void roundCleanup(MobBattleView v) {
		// Both sides are reset, so schools and weather damage last one round only.
		v.schools.clear(); v.enemySchools.clear();
		v.enemyWeatherDamage = v.weatherDamage = 0;
	}

	private MobSpellSynergies() {}
}
