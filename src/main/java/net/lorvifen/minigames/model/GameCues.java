/*
 * Compares two successive views, a (before) and b (after), for one game type and returns cues in a
 * fixed order. First come the game-specific cues from the switch, then one VICTORY or DEFEAT when
 * the game has just ended, then a COUNTDOWN when the last five whole seconds tick. A cue's index
 * is a cell or slot position, -1 when none applies, or 1 for REVEAL.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.engine.GameView;

/// Pure state differencing that derives the cues between two successive views.
public final class GameCues {
	public enum Kind {POP, HIT, TRAP, FLIP, MATCH, MISMATCH, DOOR, LEVER, REEL, REVEAL, RELOAD, LOADED, MISS, TIMING_HIT, VICTORY, DEFEAT, COUNTDOWN}
	public record Cue(Kind kind, int index) {}

	public static List<Cue> between(String type, GameView a, GameView b) {
		ArrayList<Cue> out = new ArrayList<>();
		switch (type) {
			// Any phase change gives one cue: rr_spin maps to LEVER, rr_pop to TRAP, and every
			// other phase to REVEAL.
			case "russian_roulette" -> { if (!a.phase.equals(b.phase)) out.add(new Cue(b.phase.equals("rr_spin") ? Kind.LEVER : b.phase.equals("rr_pop") ? Kind.TRAP : Kind.REVEAL, -1)); }
			case "snake" -> {
				// The MATCH cue points at the food cell from the earlier view, which is where the
				// food was eaten.
				if (b.score > a.score && a.snake != null) out.add(new Cue(Kind.MATCH, a.snake.food));
				// (ticks+19)/20 rounds up to whole seconds, so 41 ticks give 3 and 40 give 2, and
				// a cue fires once for each second.
				if (a.snake != null && b.snake != null && b.snake.countdown > 0
						&& (a.snake.countdown + 19) / 20 != (b.snake.countdown + 19) / 20)
					out.add(new Cue(Kind.COUNTDOWN, -1));
			}
			// Fires each time the angle crosses a multiple of 20, so a move from 39 to 41 cues
			// while a move from 21 to 39 does not.
			case "roulette" -> { if (!b.done && (int) (b.rouletteAngle / 20.0) != (int) (a.rouletteAngle / 20.0)) out.add(new Cue(Kind.COUNTDOWN, -1)); }
			case "mob_battle" -> { if (a.battle != null && b.battle != null && (b.battle.hand.size() != a.battle.hand.size() || b.battle.allies.size() != a.battle.allies.size() || b.battle.enemies.size() != a.battle.enemies.size())) out.add(new Cue(Kind.REVEAL, 1)); }
			case "whack", "shooting" -> {
				for (int i = 0; i < b.visible.length; i++) {
					// A cell that is missing from the earlier array counts as 0. States 1 and 2
					// pop, 3 is a hit and 4 is a trap, and a new round re-pops a cell even when
					// its state is unchanged.
					int old = i < a.visible.length ? a.visible[i] : 0, now = b.visible[i];
					if ((now == 1 || now == 2) && (old != now || a.round != b.round)) out.add(new Cue(Kind.POP, i));
					if (now == 3 && old != 3) out.add(new Cue(Kind.HIT, i));
					if (now == 4 && old != 4) out.add(new Cue(Kind.TRAP, i));
				}
				if (type.equals("shooting")) {
					// Ammo fell and shotResult is negative, so the shot hit nothing.
					if (b.ammo < a.ammo && b.shotResult < 0) out.add(new Cue(Kind.MISS, -1));
					if (a.reloadTicks == 0 && b.reloadTicks > 0) out.add(new Cue(Kind.RELOAD, -1));
					if (a.reloadTicks > 0 && b.reloadTicks == 0 && b.ammo > a.ammo) out.add(new Cue(Kind.LOADED, -1));
				}
			}
			case "memory" -> {
				for (int i = 0; i < b.visible.length; i++) {
					// A negative visible value means the card is face-down, and changing to a
					// value of 0 or more counts as a flip.
					if (i < a.visible.length && a.visible[i] < 0 && b.visible[i] >= 0) out.add(new Cue(Kind.FLIP, i));
					if (i < b.matched.length && b.matched[i] && (i >= a.matched.length || !a.matched[i])) out.add(new Cue(Kind.MATCH, i));
				}
				if (!a.phase.equals("mismatch") && b.phase.equals("mismatch")) out.add(new Cue(Kind.MISMATCH, -1));
			}
			// A nonzero door value that is new or has changed gives one DOOR cue at that door.
			case "monty" -> { for (int i = 0; i < b.visible.length; i++) if (b.visible[i] != 0 && (i >= a.visible.length || a.visible[i] != b.visible[i])) out.add(new Cue(Kind.DOOR, i)); }
			case "slots" -> {
				if (!a.phase.equals("pull") && b.phase.equals("pull")) out.add(new Cue(Kind.LEVER, -1));
				for (int i = 0; i < b.stopped.length; i++) if (b.stopped[i] && (i >= a.stopped.length || !a.stopped[i])) out.add(new Cue(Kind.REEL, i));
			}
			case "timing" -> { if (b.score > a.score) out.add(new Cue(Kind.TIMING_HIT, -1)); }
			// After at least two cards are showing, any change in the visible cards counts as a
			// reveal.
			case "highlow" -> { if (b.visible.length > 1 && !Arrays.equals(a.visible, b.visible)) out.add(new Cue(Kind.REVEAL, 1)); }
			default -> {}
		}
		// Because && binds tighter than ||, roulette always ends in VICTORY. Other games win only
		// when the score is above 0 and the message is not one of the listed loss messages, while
		// an abandoned game gives no end cue.
		if (!a.done && b.done && !b.phase.equals("abandoned")) out.add(new Cue(type.equals("roulette") || b.score > 0 && !Set.of("lose", "timing_miss", "highlow_bust", "time_over").contains(b.message) ? Kind.VICTORY : Kind.DEFEAT, -1));
		// 100 ticks round up to 5 seconds, and 101 ticks to 6, so the cue fires as the view drops
		// from 101 to 100. Roulette is left out because it has its own angle-based cue above.
		int seconds = (b.ticksLeft + 19) / 20;
		if (!type.equals("roulette") && !b.done && seconds > 0 && seconds <= 5 && (a.ticksLeft + 19) / 20 != seconds)
			out.add(new Cue(Kind.COUNTDOWN, -1));
		return out;
	}

	private GameCues() {}
}
