/*
 * Gates each call into the editor mod behind a loaded check on the id lorvifen_rpg_maker, and
 * keeps every reference to that mod's types inside the nested Core class. Without the mod, the
 * gui, editor and condition calls do nothing, model ids fall back to a fixed list of five, and
 * labels are the literal ids. With it, Core builds open requests that carry the owner screen and
 * the done callback, so the edited conditions come back to the caller.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.api.client.ConditionEditorOpenRequest;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.client.LorvifenGameEditorClient;
import net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog;
import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class EditorIntegration {
    static void editors() {
        if (Minigames.loaded.test("lorvifen_rpg_maker")) {
            Core.editors();
        }
    }

    static void gui(Screen owner, int entity, String layout) {
        if (Minigames.loaded.test("lorvifen_rpg_maker")) {
            Core.gui(owner, entity, layout);
        }
    }

    static void conditions(Screen owner, JsonObject conditions, String title, Consumer<JsonObject> done) {
        if (Minigames.loaded.test("lorvifen_rpg_maker")) {
            Core.conditions(owner, conditions, title, done);
        }
    }

    static void conditions(Screen owner, GameDocument d, Consumer<JsonObject> done) {
        if (Minigames.loaded.test("lorvifen_rpg_maker")) {
            Core.conditions(owner, d, done);
        }
    }

    static List<String> modelIds() {
        // Fallback ids used when the editor mod is absent; modelLabel then shows them as literal
        // text.
        return Minigames.loaded.test("lorvifen_rpg_maker")
                        ? Core.modelIds()
                        : List.of("default_zombie", "skeleton", "jar_fist", "mushroom", "crow_king");
    }

    static Component modelLabel(String id) {
        return Minigames.loaded.test("lorvifen_rpg_maker") ? Core.modelLabel(id) : Component.literal(id);
    }

    /**
     * Holds all direct uses of the editor mod's API, so those types are resolved only when one of
     * these methods runs, and the outer checks allow that only with the mod loaded.
     */
    private static final class Core {
        static List<String> modelIds() {
            return NpcBundledModelCatalog.all().stream().map(p -> p.id()).toList();
        }

        static void editors() {
            LorvifenGameEditorClient.returnToLocalEditorSelectScreen();
        }

        static void gui(Screen owner, int entity, String layout) {
            // Opens the GUI maker for the given entity and layout under the fixed id
            // lorvifen_minigames:game, with owner as the parent screen.
            LorvifenRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(entity, null, "lorvifen_minigames:game", layout, owner));
        }

        static void conditions(Screen owner, JsonObject conditions, String title, Consumer<JsonObject> done) {
            // The title becomes a key under ui.lorvifen_minigames.; e.g. title foo gives
            // ui.lorvifen_minigames.foo. The boolean records whether a second mod id is loaded.
            LorvifenRpgMakerClientApi.openConditionEditor(new ConditionEditorOpenRequest(
                    Component.translatable("ui.lorvifen_minigames." + title), conditions,
                    Minigames.loaded.test("ftbquests"), owner, done
            ));
        }

        static void conditions(Screen owner, GameDocument d, Consumer<JsonObject> done) {
            // Passes d.startConditions as the conditions to edit, under a fixed battle start
            // title.
            LorvifenRpgMakerClientApi.openConditionEditor(new ConditionEditorOpenRequest(
                    Component.translatable("ui.lorvifen_minigames.battle_start_conditions"),
                    d.startConditions, Minigames.loaded.test("ftbquests"), owner, done
            ));
        }

        static Component modelLabel(String id) {
            // Linear search of the catalog; an unknown id falls back to its literal text, matching
            // the result without the mod.
            return NpcBundledModelCatalog.all().stream().filter(p -> p.id().equals(id)).findFirst()
                    .map(p -> (Component) Component.translatable(p.labelKey())).orElse(Component.literal(id));
        }
    }

    private EditorIntegration() {
    }
}
