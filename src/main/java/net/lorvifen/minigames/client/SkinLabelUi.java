/*
 * Small label helpers for skinned controls: a search-style action drawn as a centred icon, hover
 * text placed under a control, a clipped control label, and a wrapped label via FullLabelRows.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class SkinLabelUi {
    /**
     * Returns false without drawing when the label is not a find action, leaving the caller to
     * draw it; chrome adds the control background behind the icon.
     */
    static boolean drawFindAction(GuiGraphicsExtractor g, Font f, int x, int y, int w, int h, String label, boolean emphasized, boolean hovered, boolean chrome) {
        if (!GameControlStyle.isFind(label))
            return false;
        if (chrome)
            GameUiSkin.drawClientControl(g, x, y, w, h, emphasized, hovered);
        var icon = "\uD83D\uDD0D";
        g.text(f, icon, x + (w - f.width(icon)) / 2, y + (h - f.lineHeight) / 2, emphasized ? 0xFFE5EAF1 : 0xFF83909B, false);
        return true;
    }

    static void drawBelow(GuiGraphicsExtractor g, Font f, String text, int x, int y, int w, int h, int screenWidth, int screenHeight) {
        // Anchors the hover text 2 px above the control's bottom edge.
        GameHoverUi.draw(g, f, text, "", x, y + h - 2, screenWidth, screenHeight);
    }

    static void drawControl(GuiGraphicsExtractor g, Font f, Component label, int x, int y, int w, int h, int padding, boolean hover, int color, boolean centered) {
        // Clipping to the control keeps a long label from spilling past its edges.
        GameRenderer.scissor(g, x, y, x + w, y + h);
        var textX = centered ? x + (w - f.width(label)) / 2 : x + padding;
        g.text(f, label, textX, y + (h - f.lineHeight) / 2, color, false);
        GameRenderer.endScissor(g);
    }

    static void draw(GuiGraphicsExtractor g, Font f, Component text, int x, int y, int width, int color, boolean shadow) {
        FullLabelRows.text(g, f, text, x, y, width, color, false);
    }

    private SkinLabelUi() {
    }
}
