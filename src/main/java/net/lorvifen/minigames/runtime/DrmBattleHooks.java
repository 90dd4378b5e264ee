/*
 * Connects minigame start conditions and dialogue actions to the optional lorvifen_rpg_maker mod.
 * Each public method checks that the mod is loaded before calling into the nested Drm class, and
 * only that class refers to the mod's types. As a result, the JVM resolves those types only when
 * the mod is present.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;

import java.util.Set;

import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;
import net.lorvifen.gameeditor.runtime.DialogueRuleRuntime;
import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Optional DRM bridge that keeps shared imports safe when DRM is absent. */
public final class DrmBattleHooks {
    public static boolean canStart(ServerPlayer player, LivingEntity context, GameDocument document) {
        // Entry conditions are checked through GameConditions with no game result, and start
        // conditions are checked afterwards.
        return GameConditions.pass(player, context, document.entryConditions, null) && conditionsPass(player, context, document.startConditions);
    }

    public static boolean conditionsPass(ServerPlayer player, LivingEntity context, JsonObject conditions) {
        // Because && binds tighter than ||, this passes in three cases: the object is empty, its
        // "enabled" value is boolean false, or the mod is loaded and its runtime passes. For
        // example, {"enabled":false,"x":1} passes even without the mod, while any other non-empty
        // object fails when the mod is absent.
        return conditions.size() == 0 || conditions.has("enabled") && conditions.get("enabled").isJsonPrimitive()
                && conditions.getAsJsonPrimitive("enabled").isBoolean() && !conditions.get("enabled").getAsBoolean()
                || Minigames.loaded.test("lorvifen_rpg_maker") && Drm.conditionsPass(player, context, conditions);
    }

    public static boolean available(JsonObject action) {
        return Minigames.loaded.test("lorvifen_rpg_maker") && Drm.available(action);
    }

    public static void execute(ServerPlayer player, LivingEntity context, JsonObject action) {
        // Fails loudly rather than skipping, so callers cannot treat a missing integration as
        // success.
        if (!Minigames.loaded.test("lorvifen_rpg_maker")) throw new IllegalStateException("integration_missing");
        Drm.execute(player, context, action);
    }

    private static final class Drm {
        /**
         * An exception from the rule runtime is logged with the player's UUID and counted as a
         * failed condition.
         */
        static boolean conditionsPass(ServerPlayer player, LivingEntity context, JsonObject conditions) {
            try {
                return DialogueRuleRuntime.conditionsPass(player, context, conditions);
            } catch (RuntimeException ex) {
                Minigames.LOG.warn("Minigame start condition failed for {}", player.getUUID(), ex);
                return false;
            }
        }

        static boolean available(JsonObject action) {
            // Bootstraps the mod's API before the action registry is queried.
            LorvifenRpgMakerApi.bootstrap();
            if (action == null || !action.has("type")) return false;
            String type = action.get("type").getAsString();
            // These navigation-style action types are never offered here.
            if (Set.of("goto", "go_shop", "go_teleporter", "close").contains(type)) return false;
            // Types not registered with the dialogue action registry are rejected.
            if (DialogueActionRegistry.find(type).isEmpty()) return false;
            if (type.equals("command")) {
                String command = action.has("command") ? action.get("command").getAsString() : "";
                // A command must be non-blank, at most 1024 characters, and contain no line
                // breaks.
                return !command.isBlank() && command.length() <= 1024 && command.indexOf('\n') < 0 && command.indexOf('\r') < 0;
            }
            if (type.equals("item")) {
                String id = action.has("itemId") ? action.get("itemId").getAsString() : "";
                // An item action is accepted only if its itemId resolves to a non-empty stack.
                return !RewardService.stack(id, 1).isEmpty();
            }
            // Any other registered type is accepted without further checks.
            return true;
        }

        static void execute(ServerPlayer player, LivingEntity context, JsonObject action) {
            DialogueRuleRuntime.executeAction(player, context, action);
        }
    }

    private DrmBattleHooks() {
    }
}
