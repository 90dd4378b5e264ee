/*
 * Draws a side's graveyard in two forms: a small pile counter on the battle HUD, and a paged
 * viewer panel. drawPile paints the pile inside the box that MobBattleHud gives for that side, and
 * PileButton wraps it as a widget that reads the count at draw time and runs the supplied action
 * when pressed. Grid centres a 640 by 360 panel with six columns and two rows of card cells. draw
 * and the caller's click handling both use Grid, so the painted cells and the hit tests line up.
 */
package net.lorvifen.minigames.client;

import java.util.List;
import java.util.function.IntSupplier;

import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class MobGraveyard {
    static void drawPile(GuiGraphicsExtractor g, MobBattleRenderer.Layout layout, boolean enemy, int count,
            boolean hovered) {
        var font = Minecraft.getInstance().font;
        var box = MobBattleHud.layout(layout).grave(enemy);
        int x = box.x(), y = box.y();
        if (hovered) {
            g.fill(x, y, x + box.w(), y + box.h(), 0xFF2C3A42);
            g.outline(x, y, box.w(), box.h(), 0xFF83969A);
        }
        GameText.centered(g, font, MobBattleRenderer.text("battle_grave_pile"), box.cx(), y + 1, 0xFF9EADB7);
        GameRenderer.item(g, "minecraft:paper", x + 15, y + 13, 12);
        GameText.centered(g, font, Component.literal("" + count), x + 44, y + 15, 0xFFE5EAF1);
    }

    static final class PileButton extends Button {
        private final MobBattleRenderer.Layout layout;
        private final boolean enemy;
        private final IntSupplier count;

        /**
         * The widget's bounds come from the same grave box that drawPile paints, so the clickable
         * area matches the drawing.
         */
        PileButton(MobBattleRenderer.Layout layout, boolean enemy, IntSupplier count, Runnable open) {
            super(MobBattleHud.layout(layout).grave(enemy).x(), MobBattleHud.layout(layout).grave(enemy).y(),
                    MobBattleHud.layout(layout).grave(enemy).w(), MobBattleHud.layout(layout).grave(enemy).h(),
                    MobBattleRenderer.text(enemy ? "battle_enemy_grave" : "battle_own_grave"),
                    b -> open.run(), DEFAULT_NARRATION);
            this.layout = layout;
            this.enemy = enemy;
            this.count = count;
        }

        /**
         * The count is pulled from the supplier on each draw, so the pile follows the graveyard
         * without rebuilding the button.
         */
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
            drawPile(g, layout, enemy, count.getAsInt(), isHoveredOrFocused());
        }
    }

    /**
     * The panel is centred on the screen, for example w 854 gives x (854 - 640) / 2 = 107, and on
     * a screen narrower than 640 x becomes negative.
     */
    record Grid(int w, int h) {
        int x() {
            return (w - 640) / 2;
        }

        int y() {
            return (h - 360) / 2;
        }

        /**
         * Cells run left to right in rows of six, 98 pixels apart; index 7 is column 1, row 1, at
         * x() + 126 and y() + 180.
         */
        int cardX(int index) {
            return x() + 28 + (index % 6) * 98;
        }

        int cardY(int index) {
            return y() + 54 + (index / 6) * 126;
        }

        /**
         * Only the first min(count, 12) cells are tested, so empty cells on a short last page
         * never match; the result is the cell index on the page, or -1 if no cell matches.
         */
        int hit(double mx, double my, int count) {
            for (int index = 0; index < Math.min(count, 12); index++)
                if (MobBattleRenderer.hit(mx, my, cardX(index), cardY(index), 82, 112))
                    return index;
            return -1;
        }

        /**
         * The close, previous and next areas share the bottom row at y() + 328 and use the same
         * rectangles that draw passes to control.
         */
        boolean close(double mx, double my) {
            return MobBattleRenderer.hit(mx, my, x() + 540, y() + 328, 80, 20);
        }

        boolean prev(double mx, double my) {
            return MobBattleRenderer.hit(mx, my, x() + 20, y() + 328, 76, 20);
        }

        boolean next(double mx, double my) {
            return MobBattleRenderer.hit(mx, my, x() + 104, y() + 328, 76, 20);
        }
    }

    /// Draws the grave viewer panel showing one page of up to twelve cards.
    static void draw(GuiGraphicsExtractor g, GameDocument document, MobBattleView view, boolean enemy, int page,
            int selected, int w, int h, int mx, int my) {
        var grid = new Grid(w, h);
        var font = Minecraft.getInstance().font;
        GameFlyoutUi.drawPanel(g, grid.x(), grid.y(), 640, 360);
        var grave = enemy ? view.enemyGraveyard : view.graveyard;
        g.text(font, MobBattleRenderer.text(enemy ? "battle_enemy_grave" : "battle_own_grave"), grid.x() + 22,
                grid.y() + 18, 0xFFE5EAF1, false);
        // Picking mode applies only to the player's own graveyard, while a pending effect targets
        // "grave"; only then are legal targets computed and outlined.
        boolean picking = !enemy && view.pending != null && view.pending.target.equals("grave");
        g.text(font, MobBattleRenderer.text(picking ? "battle_resurrect_pick" : "battle_grave_hint"), grid.x() + 22,
                grid.y() + 35, 0xFF9DCAC3, false);
        var legal = picking ? MobBattleEffects.targets(view, view.pending) : List.<MobBattleView.Unit>of();
        // Page p shows entries p*12 through p*12 + 11, and the loop stops early when the graveyard
        // runs out.
        for (int i = 0; i < 12 && page * 12 + i < grave.size(); i++) {
            var unit = grave.get(page * 12 + i);
            var card = view.card(unit.card);
            int x = grid.cardX(i), y = grid.cardY(i);
            MobBattleRenderer.card(g, document, card.id(), card.power(), false, x + 16, y, 48, 70);
            // Legal targets are matched by uid, not by card, so two copies of one card are told
            // apart.
            if (picking && legal.stream().anyMatch(t -> t.uid == unit.uid))
                g.outline(x + 15, y - 1, 50, 72, 0xFF9DCAC3);
            // The hover test gets only the cards left from this page's start, so the cursor cannot
            // highlight an empty cell.
            if (i == selected || grid.hit(mx, my, grave.size() - page * 12) == i)
                g.outline(x + 14, y - 2, 52, 74, 0xFFE1D2A5);
            int ty = y + 74;
            for (var line : font.split(MobBattleRenderer.name(card), 86)) {
                g.text(font, line, x, ty, 0xFFBEC9D6, false);
                ty += 10;
            }
        }
        control(g, grid.x() + 20, grid.y() + 328, 76, "previous", page > 0, grid.prev(mx, my));
        // Next is enabled only while entries remain past this page; with 12 cards on page 0, 12 <
        // 12 is false, so it stays disabled.
        control(g, grid.x() + 104, grid.y() + 328, 76, "next", (page + 1) * 12 < grave.size(), grid.next(mx, my));
        control(g, grid.x() + 540, grid.y() + 328, 80, "back", true, grid.close(mx, my));
    }

    private static void control(GuiGraphicsExtractor g, int x, int y, int w, String key, boolean enabled,
            boolean hovered) {
        GameUiSkin.drawClientControl(g, x, y, w, 20, enabled, hovered);
        GameText.centered(g, Minecraft.getInstance().font, MobBattleRenderer.text(key), x + w / 2, y + 6,
                enabled ? 0xFFE5EAF1 : 0xFF8796A5);
    }
}
