/*
 * Draws the text around an arcade board: the centred title above it, a one-line control hint,
 * score and remaining time in the toolbar, and footer lines for entry cash, entry status and the
 * final outcome. Each method checks the game type and skips parts that do not apply: snake has no
 * title or hint, and roulette has no toolbar stats. color() gives each type an accent colour for
 * score and cash text. Positions come from the board rectangle passed in, and footer text sits 14
 * pixels below the board's bottom edge.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Title, control help, score and outcome text around an arcade game board. */
final class ArcadeHud {
    /**
     * Accent colour per game type. Whack and snake share one colour, and unknown types fall back
     * to a default.
     */
    private static int color(String type) {
        return switch (type) {
            case "monty" -> 0xffe8c36a;
            case "slots" -> 0xffffc857;
            case "memory" -> 0xff77d9e8;
            case "whack", "snake" -> 0xff9ad76a;
            case "timing" -> 0xffff6c5c;
            case "highlow" -> 0xffd8a7ff;
            case "shooting" -> 0xffffa85c;
            default -> 0xff70bcd1;
        };
    }

    static void title(GuiGraphicsExtractor graphics, GameDocument game, int screenWidth) {
        if (game.type.equals("snake")) return;
        var font = Minecraft.getInstance().font;
        GameText.centered(graphics, font, GameText.title(game), screenWidth / 2, 19, 0xfff1f5fa);
    }

    static void guide(GuiGraphicsExtractor graphics, GameDocument game, int x, int y, int w, int h) {
        if (game.type.equals("snake")) return;
        var font = Minecraft.getInstance().font;
        Component key = Component.translatable("ui.lorvifen_minigames.arcade_control_" + game.type);
        // Wraps to the board width minus 24, never below 1 pixel, so split always gets a positive
        // width.
        var lines = font.split(key, Math.max(1, w - 24));
        if (lines.isEmpty()) return;
        // Only the first wrapped line fits under the board.
        FormattedCharSequence line = lines.get(0);
        // Centred horizontally on the board, 10 pixels below it.
        graphics.text(font, line, x + (w - font.width(line)) / 2, y + h + 10, 0xffb9c4cd, false);
    }

    static void stats(GuiGraphicsExtractor graphics, GameDocument game, GameView view,
                      int x, int y, int toolbarWidth, int height) {
        if (game.type.equals("roulette")) return;
        Font font = Minecraft.getInstance().font;
        int right = x + toolbarWidth;
        Component score = Component.translatable("ui.lorvifen_minigames.score_value", view.score);
        // Ticks become whole seconds at 20 per second, rounded down and never negative, so 130
        // ticks show 6.
        Component time = Component.translatable("ui.lorvifen_minigames.time_value", Math.max(0, view.ticksLeft) / 20);
        int timeWidth = font.width(time), scoreWidth = font.width(score);
        // Vertically centred in the toolbar, or placed at its top when the toolbar is shorter than
        // a line.
        int yText = y + Math.max(0, (height - font.lineHeight) / 2);
        // Both texts are right-aligned to the toolbar's end: time comes last, with score to its
        // left after an 18-pixel gap.
        graphics.text(font, score, right - timeWidth - 18 - scoreWidth, yText, color(game.type), false);
        graphics.text(font, time, right - timeWidth, yText, 0xffd7e0e7, false);
    }

    static void status(GuiGraphicsExtractor graphics, GameDocument game, Component status,
                       int x, int y, int width) {
        Font font = Minecraft.getInstance().font;
        graphics.text(font, status, x, y, 0xffe7edf2, false);
    }

    static void entry(GuiGraphicsExtractor graphics, GameDocument game, Component cash,
                      String entryStatus, int x, int y, int w, int h) {
        Font font = Minecraft.getInstance().font;
        int footerY = y + h + 14;
        graphics.text(font, cash, x, footerY, color(game.type), false);
        // A blank entry status draws nothing. Otherwise the status follows the cash text after an
        // 18-pixel gap.
        if (!entryStatus.isBlank()) {
            Component component = Component.literal(entryStatus);
            graphics.text(font, component, x + font.width(cash) + 18, footerY, 0xffffb596, false);
        }
    }

    static void outcome(GuiGraphicsExtractor graphics, GameDocument game, GameView view,
                        int x, int y, int w, int h, int actionX) {
        if (!view.done) return;
        Font font = Minecraft.getInstance().font;
        int footerY = y + h + 14;
        if (game.type.equals("roulette")) {
            // Roulette shows only a pending or finished line in place of the message and score.
            String key = view.roulettePending ? "roulette_pending_status" : "roulette_finished";
            graphics.text(font, Component.translatable("ui.lorvifen_minigames." + key), x, footerY, 0xfff4d88b, false);
            return;
        }
        // The view's message is a translation key suffix under game.lorvifen_minigames.
        Component message = Component.translatable("game.lorvifen_minigames." + view.message);
        Component score = Component.translatable("ui.lorvifen_minigames.score_value", view.score);
        graphics.text(font, message, x, footerY, 0xfff4f7fa, false);
        // With a message 100 pixels wide drawn at x 20, the score starts at 138 and must end
        // before actionX - 12.
        int scoreX = x + font.width(message) + 18;
        // The score is shown only when it ends before the action button.
        if (scoreX + font.width(score) < actionX - 12)
            graphics.text(font, score, scoreX, footerY, color(game.type), false);
    }

    private ArcadeHud() { }
}
