/*
 * Draws the snake board into a given rectangle: background, checkerboard, food, then the body, and
 * for a live game a dimmed layer with the countdown or the final result. With no live snake state
 * it draws a preview built from the game document. When a SnakeMotion is given, segment positions,
 * facing and just-eaten food come from it at the supplied time, so segments can appear between
 * grid steps.
 */
package net.lorvifen.minigames.client;

import java.util.List;
import java.util.Objects;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.SnakeView;
import net.lorvifen.minigames.model.BoardGeometry;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.SnakeMotion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.sdl.SDLScancode;

final class SnakeRenderer {
	static void extractRenderState(GuiGraphicsExtractor g, GameDocument game, GameView view, int x, int y, int w, int h) {
		// Without motion, every segment sits exactly on its grid cell.
		extractRenderState(g, game, view, x, y, w, h, null, System.nanoTime());
	}
	static void extractRenderState(GuiGraphicsExtractor g, GameDocument game, GameView view, int x, int y, int w, int h, SnakeMotion motion, long nowNanos) {
		SnakeView s = view.snake == null ? SnakeView.preview(game.snake) : view.snake;
		BoardGeometry.Grid grid = BoardGeometry.snake(s, x, y, w, h);
		int cell = grid.size();
		// The board is sized in whole cells, so it can be smaller than the given rectangle.
		int left = grid.x(), top = grid.y(), boardWidth = cell * s.columns, boardHeight = cell * s.rows;
		g.fill(x, y, x + w, y + h, 0xFF111D19);
		g.fill(left - 4, top - 4, left + boardWidth + 4, top + boardHeight + 4, 0xFF617256);
		g.fill(left - 2, top - 2, left + boardWidth + 2, top + boardHeight + 2, 0xFF0D1915);
		g.fill(left, top, left + boardWidth, top + boardHeight, 0xFF1C3025);
		// Starting at column (row+1)%2 shades odd columns on even rows and even columns on odd
		// rows, giving the checkerboard.
		for (int row = 0; row < s.rows; row++) for (int col = (row+1) % 2; col < s.columns; col += 2) {
			int px = left + col * cell, py = top + row * cell;
			g.fill(px, py, px + cell, py + cell, 0xFF1E3327);
		}
		food(g, game, s.food, left, top, cell, s.columns);
		// consumedFood can be negative, which food skips.
		if (motion != null) food(g, game, motion.consumedFood(nowNanos), left, top, cell, s.columns);
		int inset = Math.max(1, cell / 12);
		// The tail is drawn first so the head, index 0, lands on top of any overlapping segment.
		for (int i = s.body.length - 1; i >= 0; i--) {
			int value = s.body[i];
			// Cell index to grid position: with 20 columns, value 45 is column 5, row 2.
			double px = left + (value % s.columns) * cell, py = top + (value / s.columns) * cell;
			if (motion != null) {
				var p = motion.position(i, nowNanos);
				// Motion positions are in fractional cells, so a segment can sit between cells.
				px = left + p.x() * cell;
				py = top + p.y() * cell;
			}
			g.pose().pushMatrix();
			PortGui.translate(g, px, py);
			int color = i == 0 ? 0xFFC4DB83 : (i % 2 == 0 ? 0xFF8BB359 : 0xFF9BC267);
			g.fill(inset, inset, cell - inset, cell - inset, color);
			// One-unit highlight strip along the top edge, drawn only when cells are large enough
			// to show it.
			if (cell >= 10) g.fill(inset + 1, inset, cell - inset - 1, inset + 1, i == 0 ? 0xFFE0EBA7 : 0xFFB2CF80);
			if (i == 0) eyes(g, 0, 0, cell, motion == null ? s.direction : motion.facing());
			g.pose().popMatrix();
		}
		// Dim the board and draw the countdown or the result on top of it.
		if (view.snake != null && (view.done || s.countdown > 0)) {
			g.nextStratum();
			g.fill(left, top, left + boardWidth, top + boardHeight, 0xAA0C1712);
			// Countdown in whole seconds, scaled with the board size.
			if (s.countdown > 0 && !view.done) {
					Font f = Minecraft.getInstance().font;
					// Ticks to whole seconds, rounded up at 20 per second: 21 ticks shows 2, and
					// 20 shows 1.
					var count = Component.literal(Integer.toString((s.countdown + 19) / 20));
					// Text scale is clamped to 3..7; a 480 by 240 board gives 5.
					int scale = Math.max(3, Math.min(7, Math.min(boardWidth / 96, boardHeight / 48)));
					g.pose().pushMatrix();
					// Shifting up by half of 9*scale centres the 9-unit-tall line vertically.
					PortGui.translate(g, left + boardWidth / 2.0, top + boardHeight / 2.0 - 9 * scale / 2.0);
					PortGui.scale(g, scale, scale);
					g.text(f, count, -f.width(count) / 2, 0, 0xFFE2EDB8, false);
					g.pose().popMatrix();
					// The countdown replaces the result text, so nothing below runs while it is
					// showing.
					return;
			}
			var title = s.countdown > 0 && !view.done ? Component.literal(Integer.toString((s.countdown + 19) / 20)) : Component.translatable("ui.lorvifen_minigames." + (view.phase.equals("abandoned") ? "snake_abandoned" : view.message.equals("win") ? "snake_complete" : view.message.equals("time_over") ? "snake_time_up" : "snake_game_over"));
			// The collision detail is keyed by the collision name and takes the score as its
			// argument; an empty collision uses the generic result key.
			var detail = view.done ? Component.translatable("ui.lorvifen_minigames." + (s.collision.isEmpty() ? "snake_result" : "snake_collision_" + s.collision), view.score) : Component.empty();
			Font f = Minecraft.getInstance().font;
			int titleWidth = Math.max(1, boardWidth - 24);
			var titleLines = f.split(title, titleWidth);
			var detailLines = f.split(detail, titleWidth);
			// Each line takes 9 units, plus a 10-unit gap between title and detail, and the block
			// is centred vertically in the board.
			int occupied = (titleLines.size() + detailLines.size()) * 9 + 10;
			int ty = top + (boardHeight - occupied) / 2;
			for (var line : titleLines) {
				g.text(f, line, left + (boardWidth - f.width(line)) / 2, ty, 0xFFE2EDB8, false);
				ty += 9;
			}
			ty += 10;
			for (var line : detailLines) {
				g.text(f, line, left + (boardWidth - f.width(line)) / 2, ty, 0xFFC1CCB9, false);
				ty += 9;
			}
		}
	}
	private static void food(GuiGraphicsExtractor g, GameDocument game, int value, int left, int top, int cell, int columns) {
		// A negative index means there is no food to draw.
		if (value < 0) return;
		int px = left + (value % columns) * cell, py = top + (value / columns) * cell;
		// Cells of 12 units or more get the item icon; smaller cells get a drawn square with a
		// stem.
		if (cell >= 12) GameRenderer.item(g, game.assets.get("snake", "food").id, px, py, cell);
		else {
			int pad = Math.max(1, cell / 4);
			g.fill(px + pad, py + pad, px + cell - pad, py + cell - pad, 0xFFDF7650);
			g.fill(px + cell / 2, py + 1, px + cell / 2 + 1, py + pad + 1, 0xFFBED47F);
		}
	}
	private static void eyes(GuiGraphicsExtractor g, int x, int y, int size, int direction) {
		if (size < 5) return;
		// For size 14: pupil 2, near inset 3, far inset 9, so each pupil sits 3 units from one
		// edge or from the opposite edge.
		int pupil = Math.max(1, size / 7), nearInset = Math.max(1, size / 4), farInset = size - nearInset - pupil;
		// Up (0) puts both pupils on the top row and down (2) on the bottom row; otherwise right
		// (1) uses the right column and any other value the left.
		if (direction == 0 || direction == 2) {
			int xRow = direction == 0 ? nearInset : farInset;
			g.fill(x + nearInset, y + xRow, x + nearInset + pupil, y + xRow + pupil, 0xFF203323);
			g.fill(x + farInset, y + xRow, x + farInset + pupil, y + xRow + pupil, 0xFF203323);
		} else {
			int yColumn = direction == 1 ? farInset : nearInset;
			g.fill(x + yColumn, y + nearInset, x + yColumn + pupil, y + nearInset + pupil, 0xFF203323);
			g.fill(x + yColumn, y + farInset, x + yColumn + pupil, y + farInset + pupil, 0xFF203323);
		}
	}
	// Up/W, Right/D, Down/S, Left/A codes mapped to directions 0..3.
	static int direction(int key) { return switch (key) { case SDLScancode.SDL_SCANCODE_UP, SDLScancode.SDL_SCANCODE_W -> 0; case SDLScancode.SDL_SCANCODE_RIGHT, SDLScancode.SDL_SCANCODE_D -> 1; case SDLScancode.SDL_SCANCODE_DOWN, SDLScancode.SDL_SCANCODE_S -> 2; case SDLScancode.SDL_SCANCODE_LEFT, SDLScancode.SDL_SCANCODE_A -> 3; default -> -1; }; }
	private SnakeRenderer() {}
}
