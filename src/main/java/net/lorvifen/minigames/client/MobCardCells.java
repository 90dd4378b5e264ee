/*
 * Draws a one-pixel border around a card cell; when selected, a translucent fill is drawn first so
 * the border stays on top of it.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobCardCells {
    static void draw(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean selected) {
        if (selected) graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0x352F6473);
        graphics.fill(x, y, x + w, y + 1, 0xFF58646B);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFF58646B);
        graphics.fill(x, y, x + 1, y + h, 0xFF58646B);
        graphics.fill(x + w - 1, y, x + w, y + h, 0xFF58646B);
    }

    private MobCardCells() {
    }
}
