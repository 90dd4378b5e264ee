// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a request to open the GUI maker.
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.screens.Screen;

/** entity: the NPC it is opened for; document: an unsaved layout to show instead of the file layoutPath (under the editor's gui folder). */
public record GuiMakerOpenRequest(int entity, JsonObject document, String guiType, String layoutPath, Screen owner) {}
