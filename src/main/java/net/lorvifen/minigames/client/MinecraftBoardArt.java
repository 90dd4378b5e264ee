/*
 * Draws the whole square texture textures/<path>.png, sourceSize on a side, scaled into the w by h
 * rectangle.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class MinecraftBoardArt {
    static void texture(GuiGraphicsExtractor g, String path, int x, int y, int w, int h, int sourceSize) {
        PortGui.blit(g, Identifier.withDefaultNamespace("textures/" + path + ".png"),
                x, y, w, h, 0, 0, sourceSize, sourceSize, sourceSize, sourceSize);
    }
}
