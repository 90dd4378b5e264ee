// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a request to open the condition editor.
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** ftbQuests offers the quest conditions; done receives the edited conditions. */
public record ConditionEditorOpenRequest(Component title, JsonObject conditions, boolean ftbQuests, Screen owner, Consumer<JsonObject> done) {}
