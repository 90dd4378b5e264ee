/*
 * Handles a one-shot round-one option per side: a placeholder unit flagged openingTactic is put on
 * the board, and using the stratagem removes it and applies the chosen effect. install places the
 * placeholder, and available and ready decide whether it can still be used. use then either grants
 * supply, queues a pending ally-targeting effect, or hands off to placeGolem, which puts a golem
 * unit in the placeholder's row and slot. spend is shared by both paths; it clears the side's
 * stratagem flag, marks an action as taken and emits a global cue.
 */
package net.lorvifen.minigames.engine;

import java.util.List;

/** Stratagem placement and use. */
public final class MobStratagems {
	/**
	 * Choices run from 0 to COUNT-1; GOLEM_CARD and GOLEM_POWER are the card value and power
	 * passed to MobBattleActions.create for the golem.
	 */
	public static final int COUNT = 5, GOLEM = 4, GOLEM_CARD = 1, GOLEM_POWER = 4;
	public static boolean valid(int choice) { return choice >= 0 && choice < COUNT; }

	public static int choice(MobBattleView v, boolean enemy) {
		return enemy ? v.enemyStratagemChoice : v.stratagemChoice;
	}

	public static MobBattleView.Unit installation(MobBattleView v, boolean enemy) {
		// The placeholder is found by its openingTactic flag; null means none is on that side's
		// board.
		return (enemy ? v.enemies : v.allies).stream().filter(u -> u.openingTactic).findFirst().orElse(null);
	}

	public static boolean available(MobBattleView v, boolean enemy) {
		// Usable only in round 1, while the side still holds its stratagem flag and its
		// placeholder is on the board.
		return v.round == 1 && (enemy ? v.enemyStratagem : v.stratagem) && installation(v, enemy) != null;
	}

	public static String icon(int choice) {
		// Choice 0 and any unmatched value fall back to the golden apple icon.
		return choice == 1 ? "minecraft:shield" : choice == 2 ? "minecraft:iron_ingot"
				: choice == 3 ? "minecraft:chest" : choice == GOLEM ? "minecraft:end_crystal"
				: "minecraft:golden_apple";
	}

	public static String icon(MobBattleView v, boolean enemy) {
		return icon(choice(v, enemy));
	}

	/** Places the stratagem's visible opening representation. */
	public static MobBattleView.Unit install(MobBattleView v, boolean enemy) {
		var existing = installation(v, enemy);
		// An existing placeholder is returned rather than duplicated, so repeated calls place only
		// one.
		if (existing != null) return existing;
		if (v.round != 1 || !(enemy ? v.enemyStratagem : v.stratagem)) return null;
		List<MobBattleView.Unit> own = enemy ? v.enemies : v.allies;
		MobBattlePlacement.normalize(own);
		// A negative slot from nearest means there is no room, and nothing is placed.
		int slot = MobBattlePlacement.nearest(own, 0, 4);
		if (slot < 0) return null;
		var u = new MobBattleView.Unit(4096, 0, 0, true);
		u.uid = v.allocateUid();
		u.slot = slot;
		u.openingTactic = true;
		u.doomed = true;
		own.add(u);
		return u;
	}

	public static boolean ready(MobBattleView v, boolean enemy) {
		// Besides availability, the side must not have passed and the choice must be valid;
		// choices other than golem and 3 also need at least one target for their pending effect.
		return available(v, enemy) && !(enemy ? v.enemyPassed : v.passed)
				&& valid(choice(v, enemy)) && (choice(v, enemy) == GOLEM
				|| choice(v, enemy) == 3 || !MobBattleEffects.targets(v, pending(v, enemy)).isEmpty());
	}

	private static MobBattleView.Pending pending(MobBattleView v, boolean enemy) {
		int n = choice(v, enemy);
		// Choice 1 gives bulwark 2, choice 2 armor 4, and anything else boost 5, all aimed at an
		// ally.
		return new MobBattleView.Pending(n == 1 ? "bulwark" : n == 2 ? "armor" : "boost",
				"ally", n == 1 ? 2 : n == 2 ? 4 : 5, -1, 0, enemy);
	}

	public static boolean use(MobBattleView v, boolean enemy) {
		// Refused while a pending effect or a choice is already open.
		if (v.pending != null || v.choice != null || !ready(v, enemy)) return false;
		var source = installation(v, enemy);
		// The golem path returns early, so spend runs only inside placeGolem and never twice.
		if (choice(v, enemy) == GOLEM) return placeGolem(v, enemy, source.row, source.slot);
		spend(v, enemy);
		// Choice 3 resolves at once as supply 4; the others leave a Pending effect for the player
		// to target.
		if (choice(v, enemy) == 3) MobBattleSynergies.supply(v, enemy, 4);
		else v.pending = pending(v, enemy);
		return true;
	}

	/** Places the Iron Golem at the installation's position, replacing it. */
	public static boolean placeGolem(MobBattleView v, boolean enemy, int row, int slot) {
		var source = installation(v, enemy);
		// Row and slot must match the placeholder exactly, so the golem can only go where the
		// placeholder stands.
		if (choice(v, enemy) != GOLEM || v.pending != null || v.choice != null
			|| !ready(v, enemy) || source == null || source.row != row || source.slot != slot) return false;
		var u = MobBattleActions.create(v, GOLEM_CARD, row, true, GOLEM_POWER);
		u.basePower = GOLEM_POWER;
		u.slot = slot;
		u.generated = true;
		// spend runs before the golem is added, so its removal of openingTactic units cannot touch
		// the golem.
		spend(v, enemy);
		(enemy ? v.enemies : v.allies).add(u);
		v.cue("summon", u, u.power, -1, 1, enemy);
		return true;
	}

	private static void spend(MobBattleView v, boolean enemy) {
		var own = enemy ? v.enemies : v.allies;
		own.removeIf(u -> u.openingTactic);
		if (enemy) v.enemyStratagem = false; else v.stratagem = false;
		v.actionTaken = true;
		v.cueGlobal("stratagem", enemy, choice(v, enemy));
	}

	private MobStratagems() {}
}
