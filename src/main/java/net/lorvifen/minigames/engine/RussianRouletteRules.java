/*
 * Runs a Russian roulette table for one to six seats as a tick-driven cycle of phases. In rr_ready
 * the turn seat may pull, or bank when playing solo. rr_spin and rr_aim count down stage ticks,
 * and then resolve reveals the outcome drawn at pull time, with rr_click or rr_pop leading to the
 * next turn or the end. Solo play is won after maxSafePulls safe pulls, and multiplayer ends when
 * one seat is left. State lives in a RussianRouletteView attached to the view, and view(localSeat)
 * returns a copied snapshot for each seat.
 */
package net.lorvifen.minigames.engine;

import java.util.Arrays;
import java.util.Random;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.RussianRouletteConfig;

public final class RussianRouletteRules {
	private final GameView view;
	private final RussianRouletteConfig rules;
	private final RussianRouletteView state;
	private final Random random;
	private boolean pendingPop;

	public RussianRouletteRules(GameDocument document, GameView view, Random random, String[] names) {
		if (names == null || names.length < 1 || names.length > 6) throw new IllegalArgumentException("seats");
		this.view = view;
		this.random = random;
		// The config goes through a JSON round trip to get a separate copy that is validated here.
		rules = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(document.russianRoulette), RussianRouletteConfig.class);
		rules.validate();
		state = new RussianRouletteView();
		view.russianRoulette = state;
		state.names = names.clone();
		state.multiplayer = names.length > 1;
		state.alive = new boolean[names.length];
		Arrays.fill(state.alive, true);
		state.safePulls = new int[names.length];
		state.stakes = new int[names.length];
		// Overall game clock at 20 ticks per second, separate from the per-turn clock set in
		// ready.
		view.ticksLeft = document.seconds * 20;
		ready(0);
	}

	public void input(int seat, String action) {
		// Ignored unless the game is live, the sender is the living turn seat and the table is
		// waiting in rr_ready.
		if (view.done || seat != state.turnSeat || seat < 0 || seat >= state.alive.length
			|| !state.alive[seat] || !view.phase.equals("rr_ready")) return;
		// Banking is for solo play only and needs a nonzero stake, that is, at least one safe pull
		// that scored points.
		if (action.equals("rr_bank") && !state.multiplayer && state.stakes[seat] > 0) {
			finish(seat, "win"); return;
		}
		if (!action.equals("rr_pull")) return;
		// The outcome is drawn now but only revealed in resolve after the spin and aim stages;
		// e.g. with 6 chambers and 1 capsule, a pull pops when nextInt(6) returns 0.
		pendingPop = random.nextInt(rules.chambers) < rules.capsules;
		state.shots++;
		state.shooterSeat = seat;
		state.outcome = "";
		phase("rr_spin", rules.spinTicks);
	}

	public void tick() {
		if (view.done) return;
		// The global clock runs in every phase, and running out ends the game with no winner.
		if (--view.ticksLeft <= 0) { finish(-1, "time_over"); return; }
		if (view.phase.equals("rr_ready")) {
			// Idling past the turn clock forfeits the seat.
			if (--state.turnTicks <= 0) forfeit(state.turnSeat);
			return;
		}
		// Staged phases advance only once stageTicks reaches the duration that phase set.
		if (++state.stageTicks < state.stageDuration) return;
		switch (view.phase) {
			case "rr_spin" -> phase("rr_aim", rules.suspenseTicks);
			case "rr_aim" -> resolve();
			case "rr_click", "rr_pop" -> {
				if (!state.multiplayer) {
					// Solo: a pop loses, enough safe pulls win, and otherwise the same seat pulls
					// again; in multiplayer the turn passes to the next living seat after the
					// shooter.
					if (!state.alive[0]) finish(-1, "lose");
					else if (state.safePulls[0] >= rules.maxSafePulls) finish(0, "win");
					else ready(0);
				} else if (aliveCount() <= 1) finish(lastAlive(), "win");
				else ready(next(state.shooterSeat));
			}
		}
	}

	private void resolve() {
		int seat = state.shooterSeat;
		if (pendingPop) {
			state.alive[seat] = false;
			state.stakes[seat] = 0;
			state.outcome = "pop";
			phase("rr_pop", rules.resultTicks);
		} else {
			state.safePulls[seat]++;
			// The stake becomes the config score for the new safe-pull count, replacing the
			// previous stake rather than adding to it.
			state.stakes[seat] = rules.score(state.safePulls[seat]);
			state.outcome = "click";
			phase("rr_click", rules.resultTicks);
		}
		pendingPop = false;
		// Only solo play shows the running stake as view.score; multiplayer scores are set per
		// seat in view().
		view.score = state.multiplayer ? 0 : state.stakes[0];
	}

	public void forfeit(int seat) {
		if (view.done || seat < 0 || seat >= state.alive.length || !state.alive[seat]) return;
		state.alive[seat] = false;
		state.stakes[seat] = 0;
		// A solo forfeit ends as abandoned. In multiplayer the table goes on unless one seat is
		// left, and the turn moves only when the current turn seat leaves.
		if (!state.multiplayer) finish(-1, "abandoned");
		else if (aliveCount() <= 1) finish(lastAlive(), "win");
		else if (state.turnSeat == seat) {
			pendingPop = false;
			state.outcome = "forfeit";
			ready(next(seat));
		}
	}

	private void ready(int seat) {
		state.turnSeat = seat;
		state.turnTicks = rules.turnSeconds * 20;
		phase("rr_ready", 0);
	}

	private void phase(String phase, int duration) {
		view.phase = phase;
		view.message = phase;
		state.stageTicks = 0;
		state.stageDuration = duration;
	}

	private int aliveCount() {
		int count = 0;
		for (boolean alive : state.alive) if (alive) count++;
		return count;
	}

	private int lastAlive() {
		for (int i = 0; i < state.alive.length; i++) if (state.alive[i]) return i;
		return -1;
	}

	private int next(int seat) {
		// Starts one past seat and wraps around, so seat itself is checked last; returns -1 when
		// nobody is alive.
		for (int i = 1; i <= state.alive.length; i++) {
			int candidate = (seat + i) % state.alive.length;
			if (state.alive[candidate]) return candidate;
		}
		return -1;
	}

	private void finish(int winner, String message) {
		state.winner = winner;
		view.done = true;
		view.phase = message.equals("abandoned") ? "abandoned" : "finished";
		view.message = message;
		// A multiplayer winner gets at least baseScore, and a game with no winner scores 0.
		view.score = winner < 0 ? 0 : Math.max(state.multiplayer ? rules.baseScore : 0, state.stakes[winner]);
		pendingPop = false;
	}

	public boolean done() { return view.done; }

	public GameView view(int localSeat) {
		// The JSON round trip gives a detached copy, so per-seat edits leave the shared view
		// unchanged.
		GameView copy = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(view), GameView.class);
		copy.russianRoulette.localSeat = localSeat;
		copy.pvp = state.multiplayer;
		if (state.multiplayer) {
			// In multiplayer the score is the seat's running stake during play; after the end only
			// the winner keeps the score, and other seats see lose instead of win.
			copy.score = view.done ? (state.winner == localSeat ? view.score : 0) : state.stakes[localSeat];
			if (view.done && state.winner != localSeat && copy.message.equals("win"))
				copy.message = "lose";
		}
		return copy;
	}
}
