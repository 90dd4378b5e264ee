/*
 * Holds pixel positions for the editor top bar's buttons, spaced 26 apart from x 16 except the
 * wider gap before the action slot, and draws the divider below the bar.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class GameEditorTopbar {

    static final int Y = 16;
    static final int BACK_X = 16;
    static final int FORWARD_X = 42;
    static final int EDITORS_X = 68;
    static final int CREATE_NEW_X = 94;
    static final int LOAD_X = 120;
    static final int SAVE_X = 146;
    static final int SAVE_AS_X = 172;
    static final int RESET_X = 198;
    static final int ACTION_X = 228;

    static void drawDivider(final GuiGraphicsExtractor g, final int width) {
        // Plain divider line when the editor layout class is not available
        if (DrmClientAccess.call("net.lorvifen.gameeditor.client.EditorTopbarLayout", "drawDivider", g, width) == DrmClientAccess.MISSING) {
            // One-pixel line at y 44, inset 16 from each side, so a 320-wide screen gets x 16 to
            // 304.
            g.fill(16, 44, width - 16, 45, 0xFF3A3F4A);
        }
    }

    private GameEditorTopbar() { }
}
