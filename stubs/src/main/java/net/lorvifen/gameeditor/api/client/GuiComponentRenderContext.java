// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: what a GUI component renderer draws with.
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The element's JSON and its box on screen. */
public record GuiComponentRenderContext(GuiGraphicsExtractor graphics, JsonObject element, int x, int y, int width, int height) {}
