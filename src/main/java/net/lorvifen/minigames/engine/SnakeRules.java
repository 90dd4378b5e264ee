/*
 * Runs a grid snake game: after a 60-tick countdown the snake advances one cell every moveTicks
 * ticks. It grows and scores on food, and the game ends on a wall, on its own body, on the clock
 * or on a full board. Cells are single ints (y * columns + x), with body[0] as the head. input
 * queues up to two turns, tick uses one per move, and syncTurns copies the queue into the
 * SnakeView for display.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayDeque;
import java.util.Random;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.SnakeConfig;

public final class SnakeRules {
	private final GameView view;
	private final SnakeView board;
	private final SnakeConfig rules;
	private final Random random;
	private final ArrayDeque<Integer> turns = new ArrayDeque<>();
	private static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };

	public SnakeRules(GameDocument document, GameView view, Random random) {
		this.view = view;
		rules = document.snake;
		this.random = random;
		board = SnakeView.preview(rules);
		view.snake = board;
		board.countdown = 60;
		view.phase = "countdown";
		view.message = "snake_ready";
		placeFood();
	}

	public void input(String action, int direction) {
		// The buffer holds at most two turns, and extra input is dropped.
		if (view.done || !action.equals("snake_turn") || direction < 0 || direction > 3 || turns.size() >= 2) return;
		int previous = turns.isEmpty() ? board.direction : turns.peekLast();
		// Compared with the last queued turn rather than only the current heading, so repeats and
		// 180-degree reversals are rejected; e.g. heading 1 (right) refuses 1 and 3.
		if (direction == previous || (direction + 2) % 4 == previous) return;
		turns.addLast(direction);
		syncTurns();
	}

	public void tick() {
		if (view.done) return;
		if (board.countdown > 0) {
			if (--board.countdown == 0) {
				view.phase = "play";
				view.message = "snake_play";
			}
			return;
		}
		// The game clock counts down only after the countdown has ended.
		if (--view.ticksLeft <= 0) { finish("time_over", ""); return; }
		if (--board.moveIn > 0) return;
		if (!turns.isEmpty()) board.direction = turns.removeFirst();
		syncTurns();
		int head = board.body[0];
		// The head is split into x and y before stepping, so leaving the grid is caught instead of
		// wrapping into the next row.
		int x = head % board.columns + DX[board.direction], y = head / board.columns + DY[board.direction];
		if (x < 0 || x >= board.columns || y < 0 || y >= board.rows) { finish("lose", "wall"); return; }
		int next = y * board.columns + x;
		boolean grows = next == board.food;
		// Without growth the tail cell is skipped because it moves away this step, so following
		// one's own tail is allowed.
		for (int i = 0; i < board.body.length - (grows ? 0 : 1); i++) {
			if (board.body[i] == next) { finish("lose", "body"); return; }
		}
		int[] moved = new int[board.body.length + (grows ? 1 : 0)];
		moved[0] = next;
		// Shifts the body one place behind the new head; without growth the old tail drops off the
		// end.
		System.arraycopy(board.body, 0, moved, 1, moved.length - 1);
		board.body = moved;
		board.steps++;
		if (grows) {
			board.foods++;
			view.score = Math.addExact(view.score, rules.pointsPerFood);
			// Speeds up by one tick per speedEvery foods, down to minMoveTicks; e.g. moveTicks 8,
			// speedEvery 3 and 7 foods give 8-2=6.
			board.moveTicks = Math.max(rules.minMoveTicks, rules.moveTicks - board.foods / rules.speedEvery);
			// Filling every cell is a win and leaves no room for food.
			if (board.body.length == board.columns * board.rows) {
				board.food = -1;
				finish("win", "");
				return;
			}
			placeFood();
		}
		board.moveIn = board.moveTicks;
	}

	private void placeFood() {
		boolean[] occupied = new boolean[board.columns * board.rows];
		for (int cell : board.body) occupied[cell] = true;
		int free = occupied.length - board.body.length;
		if (free <= 0) { board.food = -1; return; }
		// Picks the chosen-th free cell in index order, giving each free cell an equal chance.
		int chosen = random.nextInt(free);
		for (int cell = 0; cell < occupied.length; cell++) {
			if (!occupied[cell] && chosen-- == 0) { board.food = cell; return; }
		}
		throw new IllegalStateException("snake food");
	}

	private void syncTurns() {
		board.queuedTurns = turns.stream().mapToInt(Integer::intValue).toArray();
	}

	private void finish(String message, String collision) {
		view.done = true;
		view.phase = "finished";
		view.message = message;
		board.collision = collision;
		turns.clear();
		syncTurns();
	}
}
