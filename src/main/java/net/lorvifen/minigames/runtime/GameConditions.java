/*
 * Evaluates a RewardConditions object against a player. Checks run in order: experience level,
 * required tag, forbidden tag, dimension, item count, and finally the rules handled by the DRM
 * bridge. The first failing check returns false.
 */
package net.lorvifen.minigames.runtime;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.RewardConditions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class GameConditions {
    public static boolean pass(ServerPlayer player, LivingEntity context, RewardConditions c, GameView result) {
        // Null conditions fail. The game-result check runs before any player check.
        return c != null && c.resultPasses(result) && playerPass(player, context, c);
    }

    public static boolean playerPass(ServerPlayer player, LivingEntity context, RewardConditions c) {
        if (c == null || player.experienceLevel < c.minLevel) return false;
        // An empty tag, forbidden tag, dimension or item string means that check is skipped.
        if (!c.tag.isEmpty() && !player.entityTags().contains(c.tag)) return false;
        if (!c.forbiddenTag.isEmpty() && player.entityTags().contains(c.forbiddenTag)) return false;
        // The dimension is compared as the full identifier string, so the configured value must
        // include its namespace.
        if (!c.dimension.isEmpty() && !player.level().dimension().identifier().toString().equals(c.dimension)) return false;
        if (!c.item.isEmpty()) {
            Identifier id = Identifier.tryParse(c.item);
            // The item must parse as an identifier, be registered, and be present in the inventory
            // at least itemCount times.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)
                    || player.getInventory().countItem(BuiltInRegistries.ITEM.getValue(id)) < c.itemCount) return false;
        }
        // An empty DRM condition object passes even when the rpg maker mod is absent.
        return DrmBattleHooks.conditionsPass(player, context, c.drm);
    }

    private GameConditions() {
    }
}
