/*
 * Draws a card's rarity marker: a pixel-built diamond gem on a dark plate in the card's lower-left
 * corner, plus colored L-shaped brackets along the two bottom corners, all colored by the rarity's
 * grade.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.MobCardRarity;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobRarityGem {
    static void badge(GuiGraphicsExtractor g, String rarity, int x, int y, int w, int h) {
        var grade = MobCardRarity.of(rarity);
        // Cards at least 100 wide get a 13-pixel gem, narrower ones 9; the inset is w/25 but at
        // least 3.
        int size = w >= 100 ? 13 : 9;
        int left = x + Math.max(3, w / 25);
        int bottom = y + h - Math.max(3, w / 25);
        int plate = size + 2;
        g.fill(left - 1, bottom - size - 3, left + plate, bottom + 1, 0xF010141C);
        draw(g, rarity, left + 1, bottom - size - 1, size);
        int color = 0xFF000000 | grade.color();
        // Rails are w/5 long (at least 8) and w/70 thick (at least 1): w=140 gives 28 by 2. The
        // four fills make brackets at the bottom-left and bottom-right.
        int rail = Math.max(8, w / 5);
        int edge = Math.max(1, w / 70);
        g.fill(x, y + h - edge, x + rail, y + h, color);
        g.fill(x, y + h - rail, x + edge, y + h, color);
        g.fill(x + w - rail, y + h - edge, x + w, y + h, color);
        g.fill(x + w - edge, y + h - rail, x + w, y + h, color);
    }

    static void draw(GuiGraphicsExtractor g, String rarity, int x, int y, int size) {
        int color = 0xFF000000 | MobCardRarity.of(rarity).color();
        int r = size / 2;
        int cx = x + r;
        int cy = y + r;
        // Each row spans r-|row| to either side of center, so size 9 gives r=4 and nine rows up to
        // 9 pixels wide; the dark fill forms the outline and the inset colored fill the body.
        for (int row = -r; row <= r; row++) {
            int half = r - Math.abs(row);
            g.fill(cx - half, cy + row, cx + half + 1, cy + row + 1, 0xFF080B12);
            if (half > 0) g.fill(cx - half + 1, cy + row, cx + half, cy + row + 1, color);
        }
        // A white streak above the center and a short dark mark just below it.
        g.fill(cx - 1, cy - r + 2, cx, cy + 1, 0xEFFFFFFF);
        g.fill(cx, cy + 1, cx + Math.max(1, r / 2), cy + 2, 0x88000000);
    }
    private MobRarityGem() {}
}
