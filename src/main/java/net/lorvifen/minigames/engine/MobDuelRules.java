/*
 * Runs one two-player Mob Battle duel as a state machine. The constructor validates and shuffles
 * both decks with a seeded Random, deals ten cards each and opens a redraw phase. After that,
 * input() applies player actions, tick() counts down choice, phase and turn timers and forces play
 * when they run out, and aiSide()/aiStep() let an AI act through the same input() path. Side 0 is
 * stored as the player fields of the single MobBattleView and side 1 as its enemy fields. view()
 * builds a per-side copy in which side 1 sees those fields swapped. Cues build up until
 * acknowledgeSnapshot() clears them, so snapshots should be taken before it is called.
 */
package net.lorvifen.minigames.engine;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobBattleConfig;
import net.lorvifen.minigames.model.MobBattleEmotes;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobLeaders;

/** Synchronous rules for one Mob Battle duel. */
public final class MobDuelRules {
	/**
	 * Gson built from the shared document settings and used by view() to deep-copy the game
	 * through a JSON round trip, leaving out the MobBattleView fields named in DEFINITION_FIELDS.
	 */
	private static final Gson STATE = GameDocument.JSON.newBuilder()
		.addSerializationExclusionStrategy(new com.google.gson.ExclusionStrategy() {
			@Override
			/** Excludes config-owned definition fields from snapshots. */
			public boolean shouldSkipField(com.google.gson.FieldAttributes f) {
				// A field is skipped only if it is declared on MobBattleView itself, so a field
				// with the same name on another class is still serialized.
				return f.getDeclaringClass() == MobBattleView.class
					&& MobBattleView.DEFINITION_FIELDS.contains(f.getName());
			}

			@Override
			/** Keeps classes eligible while field rules strip definitions. */
			public boolean shouldSkipClass(Class<?> c) {
				// Never skips a whole class, so only the field rule above removes anything.
				return false;
			}
		}).create();
	private final GameView game = new GameView();
	/**
	 * The single battle state for both sides: side 0 lives in the plain fields and side 1 in the
	 * enemy-prefixed fields.
	 */
	private final MobBattleView v = new MobBattleView();
	/**
	 * Seeded once in the constructor and shared by the shuffles, the starter pick and AI choices,
	 * so the same seed and the same call sequence replay the same match.
	 */
	private final Random random;
	/**
	 * Indexed by side (0 or 1); the side-0 hand and both decks are the very lists the battle view
	 * points to.
	 */
	private final List<List<Integer>> hands = new ArrayList<>();
	private final List<List<Integer>> decks = new ArrayList<>();
	/**
	 * Cards set aside by redraws; they go back into the deck only when that side becomes ready.
	 */
	private final List<List<Integer>> returned = new ArrayList<>();
	/**
	 * Hand indexes the AI has already redrawn in the current redraw phase, so it does not pick the
	 * same slot twice.
	 */
	private final List<Set<Integer>> aiReplaced = List.of(new HashSet<>(), new HashSet<>());
	private final int[] redraws = new int[2];
	private final boolean[] ready = new boolean[2];
	/**
	 * Redraw cues per side; view() adds them only for that side's non-spectator snapshot.
	 */
	private final List<List<MobBattleCue>> privateCues = List.of(new ArrayList<>(), new ArrayList<>());

	/** Starts the match with two validated decks. */
	public MobDuelRules(MobBattleConfig config, List<Integer> first, List<Integer> second, int faction,
		int enemyFaction, int leader, int enemyLeader, long seed) {
		config.validate();
		random = new Random(seed);
		v.cards = MobCustomCards.merge(config.cards);
		v.faction = faction;
		v.opponentFaction = enemyFaction;
		v.leaderChoice = leader;
		v.enemyLeaderChoice = enemyLeader;
		// Throws if either deck is invalid for its faction and leader, or either leader index
		// falls outside that faction's choices.
		if (!v.catalog().validDeck(faction, leader, first)
			|| !v.catalog().validDeck(enemyFaction, enemyLeader, second)
			|| leader < 0 || leader >= MobLeaders.choices(faction).size()
			|| enemyLeader < 0 || enemyLeader >= MobLeaders.choices(enemyFaction).size())
			throw new IllegalArgumentException("duel deck");
		for (List<Integer> deck : List.of(first, second)) {
			// Shuffles a copy, so the caller's lists keep their order and the starting decks
			// recorded below stay unshuffled.
			List<Integer> shuffled = new ArrayList<>(deck);
			Collections.shuffle(shuffled, random);
			decks.add(shuffled);
			hands.add(new ArrayList<>());
			returned.add(new ArrayList<>());
		}
		v.multiplayer = true;
		v.startingDeck = new ArrayList<>(first);
		v.startingEnemyDeck = new ArrayList<>(second);
		// These are aliases, not copies, so zone moves on hands and decks show up in the view
		// directly.
		v.hand = hands.get(0);
		v.authoredDeck = decks.get(0);
		v.authoredEnemyDeck = decks.get(1);
		v.authoredEnemyHand = hands.get(1);
		// A random starter takes the first turn and is the only side given a stratagem.
		v.roundStarter = random.nextInt(2);
		v.turn = v.roundStarter;
		v.stratagem = v.roundStarter == 0;
		v.enemyStratagem = v.roundStarter == 1;
		MobStratagems.install(v, v.roundStarter == 1);
		game.battle = v;
		game.pvp = true;
		// Each side draws up to ten cards, limited by deck size and the ten-card hand cap.
		draw(0, 10);
		draw(1, 10);
		MobAdvancedRules.boundary(v, "game_start", false);
		MobAdvancedRules.boundary(v, "game_start", true);
		// The starter gets three redraws and the other side two; for example, starter 1 gives
		// mulligan(2, 3).
		mulligan(v.roundStarter == 0 ? 3 : 2, v.roundStarter == 1 ? 3 : 2);
		// Overrides the 400 ticks set by mulligan(), so the opening redraw phase lasts longer than
		// later ones.
		v.phaseTicksLeft = 480;
		v.cueGlobal("round_start", false, 1);
	}

	/** Sets both players' stratagem choices. */
	public void stratagemChoices(int first, int second) {
		// Valid choices are 0 through 4 for each side.
		if (first < 0 || second < 0 || first >= 5 || second >= 5)
			throw new IllegalArgumentException("stratagem");
		v.stratagemChoice = first;
		v.enemyStratagemChoice = second;
	}

	public boolean done() {return game.done;}
	public int sequence() {return v.cueSequence;}

	/** Shows a valid emote for one side. */
	public boolean emote(int side, int emote) {
		// Rejects an unknown side, a finished match or an invalid emote; the cue is global and
		// flagged as enemy for side 1.
		if (side < 0 || side > 1 || game.done || !MobBattleEmotes.valid(emote)) return false;
		v.cueGlobal("emote_" + MobBattleEmotes.id(emote), side == 1, 0);
		return true;
	}

	/** Applies one side's interaction and reports whether it changed the state. */
	public boolean input(int side, String action, int value) {
		// While a card choice is open, any input from either side goes to MobCardChoices, whatever
		// the phase or turn.
		if (side < 0 || side > 1 || game.done) return false; if (v.choice != null) {
			boolean changed = MobCardChoices.input(v, side == 1, action, value); counts(); return changed; }
		if (game.phase.equals("mulligan")) {
			// A redraw needs remaining redraws, an index inside the hand and a non-empty deck to
			// draw the replacement from.
			if (ready[side]) return false; if (action.equals("redraw") && redraws[side] > 0
				&& value >= 0 && value < hands.get(side).size() && !decks.get(side).isEmpty()) {
				v.zones.redraw(v, hands.get(side), value, decks.get(side), returned.get(side));
				redraws[side]--;
				// Reads the card now at the redrawn index, and records it in a cue only that side
				// will see.
				int card = hands.get(side).get(value);
				privateCues.get(side).add(new MobBattleCue(++v.cueSequence, "redraw", card,
					-1, side == 1, -1, value, hands.get(side).size(), 0, -1, card, side == 1, false));
			} else if (action.equals("ready")) {finishRedraw(side); if (ready[0] && ready[1]) {
				game.phase = "battle";
				game.message = "battle_play";
				beginTurn(v.roundStarter);
			}} else return false;
			counts(); return true;
		}
		if (game.phase.equals("battle") && v.choice != null) {
			boolean changed = MobCardChoices.input(v, side == 1, action, value); counts(); return changed; }
			// In battle only the side whose turn it is, and who has not passed, may act.
			if (!game.phase.equals("battle") || v.turn != side || passed(side)) return false; if (v.choice != null) {
			boolean changed = MobCardChoices.input(v, side == 1, action, value); counts(); return changed; }
		if (action.equals("target")) {
			// A target is accepted only when the pending effect belongs to the acting side.
			boolean changed = v.pending != null && v.pending.enemy == (side == 1)
				&& MobBattleActions.resolveTarget(v, value); counts(); return changed;
		}
		// While a target is still owed, every other action is refused.
		if (v.pending != null) return false;
		boolean enemy = side == 1;
		boolean changed = false;
		switch (action) {
			// Value packs hand index, row and slot as index*18 + row*9 + slot; for example, 47
			// gives index 2, row 1, slot 2.
			case "place" -> {if (!v.cardPlayed && value >= 0 && value < 180) {
				changed = MobBattleActions.play(v, hands.get(side), decks.get(side),
					enemy, value / 18, value / 9 % 2, value % 9);
			}}
			// Value packs hand index and row as index*2 + row; the slot is the free one nearest
			// the centre slot 4, and a negative slot means the row is full.
			case "play" -> {if (!v.cardPlayed && value >= 0 && value < 20) {
				if (value / 2 >= hands.get(side).size()) return false;
				var destination = MobBattlePlacement.board(v, hands.get(side).get(value / 2), enemy);
				MobBattlePlacement.normalize(destination);
				int row = value % 2;
				int slot = MobBattlePlacement.nearest(destination, row, 4);
				if (slot >= 0) changed = MobBattleActions.play(v, hands.get(side), decks.get(side),
					enemy, value / 2, row, slot);
			}}
			// Passing is only allowed before anything has been played or used this turn.
			case "pass" -> {if (!v.cardPlayed && !v.actionTaken) {
				MobBattleEffects.endTurn(v, enemy);
				setPassed(side);
				v.cueGlobal("pass", enemy, 0);
				// The round ends once both sides have passed.
				if (v.passed && v.enemyPassed) endRound();
				else beginTurn(1 - side);
				changed = true;
			}}
			case "end_turn" -> {if (v.cardPlayed) {endTurn(); changed = true;}}
			// Discarding counts as both the action and the card play, so the turn then has to be
			// closed with end_turn; the cue's count is the hand size before the removal.
			case "discard" -> {if (!v.cardPlayed && value >= 0 && value < hands.get(side).size()) {
				int card = hands.get(side).get(value);
				v.zones.discard(v, hands.get(side), value, enemy);
				v.cueCard("discard", card, enemy, -1, value, hands.get(side).size() + 1, 0);
				v.actionTaken = v.cardPlayed = true;
				changed = true;
			}}
			// Both actions go through leader(); the flag chooses the stratagem path.
			case "leader", "stratagem" -> changed = leader(side, action.equals("stratagem"));
			case "order" -> changed = MobBattleActions.order(v, enemy, value);
			// Value packs row and slot as row*9 + slot over two rows of nine.
			case "stratagem_place" -> {if (value >= 0 && value < 18)
				changed = MobStratagems.placeGolem(v, enemy, value / 9, value % 9);}
			default -> changed = false;
		}
		counts();
		return changed;
	}

	/** Uses the leader ability or the stratagem for one side. */
	private boolean leader(int side, boolean stratagem) {
		boolean enemy = side == 1;
		if (stratagem) return MobStratagems.use(v, enemy);
		// A leader ability needs MobLeaders to report it ready for this side.
		if (stratagem ? (enemy ? !v.enemyStratagem : !v.stratagem) : !MobLeaders.ready(v, enemy)) return false;
		MobBattleView.Pending p = stratagem ? new MobBattleView.Pending("boost", "ally",
			5, -1, 0, enemy) : MobLeaders.pending(v, enemy);
		// With no legal target nothing is spent, and the action fails.
		if (MobBattleEffects.targets(v, p).isEmpty()) return false;
		if (stratagem) {if (enemy) v.enemyStratagem = false; else v.stratagem = false;}
		else if (enemy) {
			// Each use adds to the spent count, and the leader is marked used once no uses remain.
			v.enemyLeaderSpent++;
			v.enemyLeaderUsed = MobLeaders.remaining(v, true) == 0;
		} else {
			v.leaderSpent++;
			v.leaderUsed = MobLeaders.remaining(v, false) == 0;
		}
		// The new pending effect blocks other actions until a target action resolves it.
		v.pending = p;
		v.actionTaken = true;
		v.cueGlobal(stratagem ? "stratagem" : "leader", enemy, 0);
		return true;
	}

	/** Mirrors canonical counts into the snapshot model. */
	private void counts() {
		// Side 0's hand needs no count because v.hand is that list; redraws mirrors only side 0,
		// and view() replaces it per side.
		v.enemyHand = hands.get(1).size();
		v.deckLeft = decks.get(0).size();
		v.enemyDeckLeft = decks.get(1).size();
		v.redraws = redraws[0];
	}

	/** Reads the pass state of one side. */
	private boolean passed(int side) {return side == 0 ? v.passed : v.enemyPassed;}

	/** Marks one side as passed. */
	private void setPassed(int side) {if (side == 0) v.passed = true; else v.enemyPassed = true;}

	/** Adds a card to one side's graveyard. */
	private void grave(int side, int card) {(side == 0 ? v.graveyard : v.enemyGraveyard)
		.add(MobBattleActions.create(v, card, 0, false, 0));}

	/** Draws up to n cards from the front of the deck while the hand has room. */
	private void draw(int side, int n) {List<Integer> hand = hands.get(side);
		// Moves cards from the front of the deck while cards remain and the hand holds fewer than
		// ten.
		List<Integer> deck = decks.get(side); for (int i = 0; i < n && !deck.isEmpty()
		&& hand.size() < 10; i++) v.zones.move(v, deck, 0, hand);}

	/** Draws up to three cards for a new round and returns how many did not fit in a full hand. */
	private int drawRound(int side) {int extra = 0;
		// Each of the three draws that meets a full hand counts as an extra and leaves its card in
		// the deck; a hand of 9 with a large deck draws one card and returns 2.
		for (int i = 0; i < 3 && !decks.get(side).isEmpty(); i++)
			if (hands.get(side).size() == 10) extra++; else draw(side, 1);
		return extra;}

	/** Returns and shuffles a side's discarded hand exactly once. */
	private void finishRedraw(int side) {if (ready[side]) return;
		ready[side] = true;
		v.zones.returnAll(v, returned.get(side), decks.get(side));
		v.zones.shuffle(v, decks.get(side), random);
	}

	/** Starts a redraw phase with the given redraw counts. */
	private void mulligan(int firstRedraws, int secondRedraws) {
		// Resets the AI's redraw memory and both ready flags for a fresh redraw phase.
		aiReplaced.forEach(Set::clear); Arrays.fill(ready, false);
		redraws[0] = firstRedraws; redraws[1] = secondRedraws; game.phase = "mulligan";
		game.message = "battle_redraw"; v.phaseTicksLeft = 400; v.turnTicksLeft = 0; counts();
	}

/** Starts a turn for one side. */
	private void beginTurn(int side) {
		// The turn serial goes up on every turn, including the automatic passes handled below.
		v.turn = side;
		v.turnSerial++;
		MobAdvancedRules.boundary(v, "turn_start", side == 1);
		v.actionTaken = v.cardPlayed = false;
		v.phaseTicksLeft = 0;
		// Each turn gets 1200 ticks; the phase timer is stopped.
		v.turnTicksLeft = 1200;
		counts();
		// The recursion stays shallow: the other side then either gets a normal turn, or passes
		// too, which ends the round.
		if (passed(side) || hands.get(side).isEmpty()) {
			// A side that already passed or has no cards passes automatically.
			setPassed(side);
			MobBattleEffects.endTurn(v, side == 1);
			if (v.passed && v.enemyPassed) endRound();
			else beginTurn(1 - side);
		} else v.cueGlobal("turn", side == 1, 0);
	}

/** Resolves turn-limited continuous effects before passing to the opponent. */
private void endTurn() {
		// Runs the ending side's turn effects before handing play to the opponent.
		int side = v.turn;
		MobBattleEffects.endTurn(v, side == 1);
		beginTurn(1 - side);
	}

/** Scores the round and advances to the next round or match end. */
	private void endRound() {
		v.lastPlayerScore = v.total(false);
		v.lastEnemyScore = v.total(true);
		// A tied round gives both sides a win; for example, 30 to 30 adds one to each.
		if (v.lastPlayerScore >= v.lastEnemyScore) v.wins++;
		if (v.lastEnemyScore >= v.lastPlayerScore) v.enemyWins++;
		// A drawn round keeps its starter; otherwise the round winner starts
		// the next round.
		if (v.lastPlayerScore != v.lastEnemyScore)
			v.roundStarter = v.lastPlayerScore > v.lastEnemyScore ? 0 : 1;
		v.pending = null; v.turnTicksLeft = 0; v.cueGlobal(
			v.lastPlayerScore == v.lastEnemyScore ? "round_tie"
			: "round_win", v.lastEnemyScore > v.lastPlayerScore, Math.max(v.wins, v.enemyWins));
		// Play continues while neither side has two wins and fewer than three rounds are done;
		// otherwise the match ends.
		if (v.wins < 2 && v.enemyWins < 2 && v.round < 3) {
			game.phase = "round_end";
			game.message = "battle_round_end";
			v.phaseTicksLeft = 100;
		} else finish();
	}

	/** Ends the match and publishes its result. */
	private void finish() {
		game.done = true;
		game.phase = "finished";
		// The score is from side 0's view: 100 for a win, 0 for a loss or a draw.
		game.score = v.wins > v.enemyWins ? 100 : 0;
		game.message = v.wins == v.enemyWins ? "battle_draw" : v.wins > v.enemyWins
			? "win" : "lose";
		v.turnTicksLeft = v.phaseTicksLeft = 0;
		v.pending = null;
		v.cueGlobal(v.wins == v.enemyWins ? "match_tie" : v.wins > v.enemyWins
			? "victory" : "defeat", v.wins < v.enemyWins, 0);
	}

	/** Ends the match as a loss for one side. */
	public void forfeit(int loser) {
		// Ignored once the match is over or for an unknown side; the other side is given two wins,
		// and finish() then reports it as the winner.
		if (game.done || loser < 0 || loser > 1) return;
		v.lastPlayerScore = v.total(false);
		v.lastEnemyScore = v.total(true);
		if (loser == 0) v.enemyWins = 2;
		else v.wins = 2;
		finish();
	}

	/** Advances the timers by one tick and resolves expired choices, phases and turns. */
	public void tick() {
		if (game.done) return;
		// An open choice freezes every other timer; when it runs out, a tribute resolves with 1
		// and other kinds with the preferred option.
		if (v.choice != null) {
			if (--v.choice.ticks <= 0) MobCardChoices.resolve(v, v.choice.enemy,
				v.choice.kind.equals("tribute") ? 1 : MobCardChoices.preferred(v));
			return;
		}
		if (game.phase.equals("mulligan")) {
			// When redraw time runs out, both sides are made ready and the battle starts.
			if (--v.phaseTicksLeft <= 0) {finishRedraw(0); finishRedraw(1);
				game.phase = "battle"; game.message = "battle_play"; beginTurn(v.roundStarter);}
			return;
		}
		if (game.phase.equals("round_end")) {
			// After the round-end pause: the round count goes up, effects are cleaned up,
			// synergies run on both decks, pass and stratagem flags are cleared, and a new redraw
			// phase begins.
			if (--v.phaseTicksLeft <= 0) {v.round++;
				v.cueGlobal("round_clear", false, 0);
				MobBattleEffects.roundCleanup(v);
				MobBattleSynergies.roundStart(v, decks.get(0), false);
				MobBattleSynergies.roundStart(v, decks.get(1), true);
				v.passed = v.enemyPassed = v.actionTaken = v.cardPlayed = false;
				v.stratagem = v.enemyStratagem = false;
				v.pending = null;
				// Cards that did not fit in a full hand become extra redraws.
				int firstExtra = drawRound(0);
				int secondExtra = drawRound(1);
				// Extras add to the base two redraws; a side with two cards that could not fit
				// gets four.
				mulligan(2 + firstExtra, 2 + secondExtra);
				v.cueGlobal("round_start", false, v.round);}
			return;
		}
		// Only the battle turn timer is left; on expiry the turn is forced to end.
		if (!game.phase.equals("battle") || --v.turnTicksLeft > 0) return;
		v.turnTimeouts++;
		v.cueGlobal("turn_timeout", v.turn == 1, 0);
		// Resolves at most 16 chained choices, taking the same defaults the choice timer uses.
		for (int n = 0; n < 16 && v.choice != null; n++)
			MobCardChoices.resolve(v, v.choice.enemy,
				v.choice.kind.equals("tribute") ? 1 : MobCardChoices.preferred(v));
		// A pending effect resolves on its first listed target, or is dropped when there are none.
		if (v.pending != null) {
			var targets = MobBattleEffects.targets(v, v.pending);
			if (!targets.isEmpty()) MobBattleActions.resolveTarget(v, targets.get(0).uid);
			else v.pending = null;
		}
		// If no card was played, the first hand card is discarded before the turn ends.
		if (!v.cardPlayed && !hands.get(v.turn).isEmpty()) {
			int id = hands.get(v.turn).get(0);
			v.zones.discard(v, hands.get(v.turn), 0, v.turn == 1);
			v.cueCard("discard", id, v.turn == 1, -1, 0, hands.get(v.turn).size() + 1, 0);
		}
		endTurn();
	}

	/** Produces a snapshot from one side's perspective. */
	public GameView view(int side, boolean spectator, boolean definitions) {
		return view(side, spectator, definitions, false);
	}

/** Produces a match snapshot with optional spectator hand visibility. */
	public GameView view(int side, boolean spectator, boolean definitions,
		boolean spectatorHands) {
		// Only sides 0 and 1 are valid.
		if (side < 0 || side > 1) throw new IllegalArgumentException("duel side");
		counts();
		// The JSON round trip yields a detached copy, so the edits below never reach the live
		// state.
		GameView result = STATE.fromJson(STATE.toJson(game), GameView.class);
		MobBattleView battle = result.battle;
		battle.cards = definitions ? new ArrayList<>(v.cards) : new ArrayList<>();
		battle.cues = new ArrayList<>(v.cues);
		// Global and private cues are merged and then sorted by sequence, so the client gets them
		// in the order they happened.
		if (!spectator) battle.cues.addAll(privateCues.get(side));
		battle.cues.sort(java.util.Comparator.comparingInt(MobBattleCue::sequence));
		// Side 1 must see itself as the player, so every paired player/enemy field is swapped; a
		// new paired field has to be added here too.
		if (side == 1) {
			for (var f : battle.rowEffects) {
				f.enemy = !f.enemy;
				f.casterEnemy = !f.casterEnemy;
			}
			var allies = battle.allies;
			battle.allies = battle.enemies;
			battle.enemies = allies;
			var grave = battle.graveyard;
			battle.graveyard = battle.enemyGraveyard;
			battle.enemyGraveyard = grave;
			var husks = battle.husks;
			battle.husks = battle.enemyHusks;
			battle.enemyHusks = husks;
			int temporary = battle.faction;
			battle.faction = battle.opponentFaction;
			battle.opponentFaction = temporary;
			temporary = battle.wins;
			battle.wins = battle.enemyWins;
			battle.enemyWins = temporary;
			temporary = battle.lastPlayerScore;
			battle.lastPlayerScore = battle.lastEnemyScore;
			battle.lastEnemyScore = temporary;
			temporary = battle.deckLeft;
			battle.deckLeft = battle.enemyDeckLeft;
			battle.enemyDeckLeft = temporary;
			temporary = battle.spent;
			battle.spent = battle.enemySpent;
			battle.enemySpent = temporary;
			temporary = battle.roundSpent;
			battle.roundSpent = battle.enemyRoundSpent;
			battle.enemyRoundSpent = temporary;
			temporary = battle.weatherDamage;
			battle.weatherDamage = battle.enemyWeatherDamage;
			battle.enemyWeatherDamage = temporary;
			var schools = battle.schools;
			battle.schools = battle.enemySchools;
			battle.enemySchools = schools;
			temporary = battle.supplies;
			battle.supplies = battle.enemySupplies;
			battle.enemySupplies = temporary;
			var echoed = battle.echoedCards;
			battle.echoedCards = battle.enemyEchoedCards;
			battle.enemyEchoedCards = echoed;
			temporary = battle.stratagemChoice;
			battle.stratagemChoice = battle.enemyStratagemChoice;
			battle.enemyStratagemChoice = temporary;
			temporary = battle.leaderChoice;
			battle.leaderChoice = battle.enemyLeaderChoice;
			battle.enemyLeaderChoice = temporary;
			temporary = battle.leaderSpent;
			battle.leaderSpent = battle.enemyLeaderSpent;
			battle.enemyLeaderSpent = temporary;
			boolean boolTemporary = battle.passed;
			battle.passed = battle.enemyPassed;
			battle.enemyPassed = boolTemporary;
			boolTemporary = battle.leaderUsed;
			battle.leaderUsed = battle.enemyLeaderUsed;
			battle.enemyLeaderUsed = boolTemporary;
			boolTemporary = battle.stratagem;
			battle.stratagem = battle.enemyStratagem;
			battle.enemyStratagem = boolTemporary;
			battle.turn = 1 - battle.turn;
			battle.roundStarter = 1 - battle.roundStarter;
			if (battle.pending != null) battle.pending.enemy = !battle.pending.enemy;
			if (battle.choice != null) {
				battle.choice.enemy = !battle.choice.enemy;
				if (battle.choice.request != null) battle.choice.request.enemy = !battle.choice.request.enemy;
			}
			// Cue ownership flags are flipped, and victory/defeat are swapped.
			battle.cues = battle.cues.stream().map(c -> new MobBattleCue(c.sequence(), c.kind().equals("victory") ? "defeat"
				: c.kind().equals("defeat") ? "victory" : c.kind(), c.card(), c.uid(), !c.enemy(), c.row(),
				c.slot(), c.count(), c.amount(), c.source(), c.sourceCard(), !c.sourceEnemy(), c.vanishes())).toList();
			// Win and lose messages swap and the score is recomputed; a draw keeps its message and
			// a score of 0.
			if (result.done) {
				result.message = result.message.equals("win") ? "lose" : result.message.equals("lose")
					? "win" : result.message;
				result.score = result.message.equals("win") ? 100 : 0;
			}
		}
		battle.spectatorHandsVisible = spectator && spectatorHands;
		battle.spectatorHandCount = hands.get(side).size();
		// Spectators only see hands when hand reveal is enabled.
		battle.hand = spectator && !spectatorHands ? new ArrayList<>() : new ArrayList<>(hands.get(side));
		battle.handStates = spectator && !spectatorHands ? new ArrayList<>()
			: v.zones.state(v, hands.get(side)).stream().map(MobCardZones::copy).toList();
		battle.enemyHand = hands.get(1 - side).size();
		battle.deckList.clear();
		// A side that is already ready shows no remaining redraws.
		battle.redraws = ready[side] ? 0 : redraws[side];
		result.spectator = spectator;
		result.localReady = ready[side];
		if (battle.spectatorHandsVisible) {
			battle.spectatorEnemyHand = new ArrayList<>(hands.get(1 - side));
			battle.spectatorEnemyHandStates = v.zones.state(v, hands.get(1 - side)).stream()
				.map(MobCardZones::copy).toList();
		}
		// Spectators never see pending targets or open choices.
		if (spectator) {battle.pending = null; battle.choice = null;}
		MobCardChoices.sanitize(battle, spectator);
		// Definitions are cleared again after sanitizing, so a snapshot that did not ask for them
		// carries none.
		if (!definitions) battle.cards = new ArrayList<>();
		return result;
	}

	/** Returns the side whose action is expected next, or -1 when none is. */
	public int aiSide() {
		// Returns the owner of an open choice first, then the first unready side in a redraw
		// phase, then the side to play in battle.
		if (game.done) return -1;
		if (v.choice != null) return v.choice.enemy ? 1 : 0;
		if (game.phase.equals("mulligan")) return !ready[0] ? 0 : !ready[1] ? 1 : -1;
		return game.phase.equals("battle") ? v.turn : -1;
	}

	/** Performs one AI action for the given side. */
	public boolean aiStep(int side, String difficulty) {
		if (side < 0 || side > 1 || game.done) return false;
		// A choice is answered only by the side that owns it.
		if (v.choice != null)
			return v.choice.enemy == (side == 1) && input(side, "choose",
				v.choice.kind.equals("tribute") ? 1 : MobCardChoices.preferred(v));
		if (game.phase.equals("mulligan") || game.phase.equals("battle") && v.turn == side && !passed(side)) {
		MobBattleView board = aiBoard(side);
		List<Integer> hand = board.authoredEnemyHand;
		List<Integer> deck = board.authoredEnemyDeck;
		boolean easy = difficulty.equals("easy");
		if (game.phase.equals("mulligan")) {
			if (ready[side]) return false;
			// Redraws an index picked by the AI, or becomes ready when it has no redraws left or
			// no index is returned.
			int index = redraws[side] > 0 ? MobBattleAi.mulliganIndex(hand, aiReplaced.get(side), board, difficulty, random) : -1;
			if (index >= 0) {aiReplaced.get(side).add(index); return input(side, "redraw", index);}
			return input(side, "ready", 0);
		}
		if (v.pending != null) {
			if (v.pending.enemy != (side == 1)) return false;
			// Fails when the AI finds no target (a negative index).
			int target = MobBattleAi.target(board, board.pending, random, easy); return target >= 0 && input(side, "target", target);
		}
		if (!v.cardPlayed && !v.actionTaken && MobBattleAi.shouldPass(board, hand, deck, difficulty))
			return input(side, "pass", 0);
		// After a play, end the turn when the opponent has passed and the round is secured.
		if (v.cardPlayed && board.passed && MobBattleAi.securedAfterPlay(board))
			return input(side, "end_turn", 0);
		// Easy only uses an available stratagem after a play half of the time.
		if (v.cardPlayed && board.enemyStratagem && (!easy || random.nextBoolean())
			&& input(side, "stratagem", 0)) return true;
		// Leader and order attempts fall through to later options when input() rejects them.
		if (MobBattleAi.useLeader(board, hand, difficulty) && input(side, "leader", 0)) return true;
		int order = MobBattleAi.order(board);
		if (order >= 0 && input(side, "order", order)) return true;
		// A turn that already has a card played is closed here.
		if (v.cardPlayed) return input(side, "end_turn", 0);
		var move = MobBattleAi.choose(board, hand, deck, difficulty, random);
		// Without a playable move the AI discards, or passes with an empty hand.
		if (move != null && input(side, "place", move.index() * 18 + move.row() * 9 + move.slot())) return true;
		return input(side, hand.isEmpty() ? "pass" : "discard", 0); }
		return false;
	}

	/** Builds the AI's board with the AI as the enemy side and the opponent's hand hidden. */
	private MobBattleView aiBoard(int side) {
		// A view from the opponent's side puts the AI in the enemy seat; the opponent's hand is
		// replaced by -1 placeholders of the same count, and the AI's own hand and deck are copied
		// with their zone states.
		MobBattleView board = view(1 - side, false, true).battle;
		board.hand = new ArrayList<>(java.util.Collections.nCopies(hands.get(1 - side).size(), -1));
		board.handStates = new ArrayList<>();
		board.cues = new ArrayList<>();
		board.authoredEnemyHand = new ArrayList<>(hands.get(side));
		board.authoredEnemyDeck = new ArrayList<>(decks.get(side));
		v.zones.copyInto(hands.get(side), board, board.authoredEnemyHand);
		v.zones.copyInto(decks.get(side), board, board.authoredEnemyDeck);
		// The enemy starting deck on this board is the AI's own starting deck.
		board.startingEnemyDeck = new ArrayList<>(side == 0 ? v.startingDeck : v.startingEnemyDeck);
		return board;
	}

	/** Clears the cue batches after snapshots were sent. */
	public void acknowledgeSnapshot() {v.cues.clear(); privateCues.forEach(List::clear);}
}
