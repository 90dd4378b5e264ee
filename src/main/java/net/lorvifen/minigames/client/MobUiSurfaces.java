package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Shared backgrounds of the MWENT screens. */
final class MobUiSurfaces {
    /** An inset region: a list, a card grid or a side column. */
    static void region(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        GameUiSkin.drawClientInnerPanel(g, x, y, w, h, 0xFF151C23, 0xFF3F4B57);
    }

    private MobUiSurfaces() {}
}
