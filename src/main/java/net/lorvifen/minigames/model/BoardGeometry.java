/*
 * Fits each game's board into a caller-supplied rectangle (x, y, w, h) by choosing one square cell
 * size, clamping it to that game's limits and centering the cell block, which yields a Grid.
 * Grid.hit then turns a screen point back into a row-major cell index. The slot lever helpers
 * rebuild the slots grid, so the handle always follows the reels' size and position.
 */
package net.lorvifen.minigames.model;

import net.lorvifen.minigames.engine.SnakeView;

/// Shared board geometry.
public final class BoardGeometry {
	/**
	 * Holds x and y as the top-left pixel of the cell block, size as the edge of one square cell,
	 * and columns and rows as the cell counts.
	 */
	public record Grid(int x, int y, int size, int columns, int rows) {
		/// Maps screen coordinates to a cell index, or -1 outside the cells and on their 2-pixel borders.
		public int hit(double px, double py) {
			if (px < x || py < y || px >= x + columns * size || py >= y + rows * size) return -1;
			int col = (int) (px - x) / size, row = (int) (py - y) / size;
			// This rejects a point on the 2-pixel inner border of a cell. With x=0 and size=20,
			// px=21 lies 1 pixel into column 1 and returns -1, while px=30 lies 10 pixels in and
			// maps to column 1.
			if ((px - x) % size < 2 || (py - y) % size < 2 || (px - x) % size >= size - 2
					|| (py - y) % size >= size - 2)
				return -1;
			return row * columns + col;
		}
	}

	public static Grid memory(GameDocument d, int x, int y, int w, int h, int cardSize) {
		// Leaves an 8-pixel margin on each side and caps the result at cardSize. The floor of 8
		// can make the grid overflow a very small area; for example, w=216 and 4 columns give
		// 200/4=50, which a cardSize of 40 reduces to 40.
		int size = Math.max(8, Math.min(cardSize, Math.min((w - 16) / d.columns, (h - 16) / d.rows)));
		return new Grid(x + (w - size * d.columns) / 2, y + (h - size * d.rows) / 2,
				size, d.columns, d.rows);
	}

	public static Grid snake(SnakeView board, int x, int y, int w, int h) {
		int size = Math.max(1, Math.min((w - 28) / board.columns, (h - 28) / board.rows));
		return new Grid(x + (w - size * board.columns) / 2, y + (h - size * board.rows) / 2,
				size, board.columns, board.rows);
	}

	public static Grid whack(GameDocument d, int x, int y, int w, int h) {
		// Builds a near-square layout: 9 holes give 3x3, and 10 holes give 4 columns by 3 rows,
		// which leaves two trailing cells unused.
		int columns = (int) Math.ceil(Math.sqrt(d.arcade.holes));
		int rows = (d.arcade.holes + columns - 1) / columns;
		// Reserves 72 pixels of height in total, of which the grid is pushed 40 down, and clamps
		// cells to 24..86 pixels.
		int size = Math.max(24, Math.min(86, Math.min((w - 24) / columns, (h - 72) / rows)));
		return new Grid(x + (w - size * columns) / 2, y + 40 + (h - 72 - size * rows) / 2, size, columns, rows);
	}

	public static Grid slots(int x, int y, int w, int h) {
		int size = Math.max(54, Math.min(120, (w - 84) / 3));
		// Adds a 58-pixel strip to the right of the three reels for the lever, and this strip is
		// included when centering horizontally.
		int total = size * 3 + 58;
		return new Grid(x + (w - total) / 2, y + h / 2 - 68, size, 3, 1);
	}
	/** Handle center on the right side of the slot machine. */
	public static int slotsLeverX(int x, int y, int w, int h) {
		Grid grid = slots(x, y, w, h);
		// Places the handle 29 pixels past the last reel, which is the middle of the 58-pixel
		// lever strip.
		return grid.x() + grid.size() * 3 + 29;
	}

	public static int slotsLeverY(int x, int y, int w, int h) {
		Grid grid = slots(x, y, w, h);
		return grid.y() + 94;
	}

	public static Grid monty(GameDocument d, int x, int y, int w, int h) {
		// Each door is one cell wide, clamped to 36..132 pixels, and the taller door height is
		// used for vertical centering.
		int size = Math.max(36, Math.min(132, (w - 28) / d.doors));
		int height = montyDoorHeight(size);
		return new Grid(x + (w - size * d.doors) / 2, y + (h - height) / 2 - 4,
				size, d.doors, 1);
	}

	public static int montyDoorHeight(int size) {
		// The height is 1.5 times the width, clamped to 84..204; a 100-pixel door is 150 tall.
		return Math.max(84, Math.min(204, size * 3 / 2));
	}
}
