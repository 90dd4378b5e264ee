/*
 * Fixed pixel positions for the editor top bar's buttons, plus a helper that draws the horizontal
 * divider beneath them.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphics;

final class EditorTopbarLayout {
    static final int Y = 16;
    /**
     * The button slots step by 26 pixels from 16 to 198; the action slot leaves a wider 30-pixel
     * gap after reset.
     */
    static final int BACK_X = 16;
    static final int FORWARD_X = 42;
    static final int EDITORS_X = 68;
    static final int CREATE_NEW_X = 94;
    static final int LOAD_X = 120;
    static final int SAVE_X = 146;
    static final int SAVE_AS_X = 172;
    static final int RESET_X = 198;
    static final int ACTION_X = 228;

    static void drawDivider(GuiGraphics g, int width) {
        // The divider is inset 16 pixels on each side, so a 320-wide screen gets a 288-pixel line
        // from x 16 to 304.
        DrmUiSkinRenderer.drawClientDivider(g, 16, 44, width - 32,
                -12959926);
    }
}
