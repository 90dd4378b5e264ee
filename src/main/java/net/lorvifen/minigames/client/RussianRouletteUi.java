/*
 * Sizes and places the roulette board on a 640 by 360 logical canvas. scale picks the canvas
 * scale, board turns the saved layout rectangle into a clamped board, and layout splits that board
 * into stage, side panel and footer.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import net.lorvifen.minigames.model.GameLayout;
import net.minecraft.client.Minecraft;

final class RussianRouletteUi {
    /** Largest whole multiple of the GUI scale at which a 640x360 canvas still fits. */
    static double scale(ScaledGameScreen screen) {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        double fit = Math.min(screen.width / 640.0,
                screen.height / 360.0);
        // The tiny epsilon keeps a whole fit that rounding computed just below the integer from
        // being floored down. The result never drops below one screen pixel per unit.
        return Math.max(1.0, Math.floor(fit * gui + 0.000001)) / gui;
    }

    static GameLayout.Rect board(JsonObject layout, int width, int height) {
        GameLayout.Rect r = GameLayout.rect(layout, "lorvifen_minigames:board");
        // Saved sizes are taken at two thirds, kept at least 560 by 280 and at most the screen
        // minus its margins.
        int w = Math.min(width - 24, Math.max(560, r.w() * 2 / 3));
        int h = Math.min(height - 60, Math.max(280, r.h() * 2 / 3));
        int x = Math.max(12, Math.min(width - w - 12,
                (width - 640) / 2
                        + r.x() * 2 / 3 + (r.w() * 2 / 3 - w) / 2));
        // The top is clamped to at least 44 and, where room allows, keeps a 12-unit bottom margin.
        int y = Math.max(44, Math.min(height - h - 12, r.y() * 2 / 3));
        return new GameLayout.Rect(x, y, w, h);
    }

    record Layout(int x, int y, int w, int h, int stageW, int sideX, int sideW, int footerY) {}

    static Layout layout(int x, int y, int w, int h) {
        // Example: w = 560 gives a side of 178 (560/3 capped), a stage 560 − 178 − 22 = 360 wide,
        // and a side panel starting at x + 372.
        int side = Math.min(178, Math.max(146, w / 3)), gap = 10, footer = 30;
        return new Layout(x, y, w, h, w - side - (gap * 2 + 2), x + w - side - gap, side,
                y + h - footer);
    }
    private RussianRouletteUi() {}
}
