package net.lorvifen.minigames.engine;

import net.lorvifen.minigames.model.SnakeConfig;

/** Snake board state carried in the game view. */
public final class SnakeView {
	/**
	 * Direction 1 is right, and food -1 means no food is on the board.
	 */
	public int columns, rows, direction = 1, food = -1, foods, steps;
	public int countdown, moveTicks, moveIn;
	public int[] body = new int[0], queuedTurns = new int[0];
	/** Empty when still healthy, otherwise "wall" or "body". */
	public String collision = "";

	public static SnakeView preview(SnakeConfig rules) {
		var view = new SnakeView();
		view.columns = rules.columns;
		view.rows = rules.rows;
		// The head starts at the centre with the body extending to the left. On a 10 by 10 board
		// with length 3, the body is 55, 54, 53.
		int head = (rules.rows / 2) * rules.columns + rules.columns / 2;
		view.body = new int[rules.startLength];
		for (int i = 0; i < view.body.length; i++) view.body[i] = head - i;
		// This position is for the preview only; SnakeRules places food on a random free cell.
		view.food = head + 4;
		view.moveTicks = view.moveIn = rules.moveTicks;
		return view;
	}
}
