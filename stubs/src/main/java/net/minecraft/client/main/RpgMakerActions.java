// Stand-in for Minecraft (net.minecraft): the host example's actions that fire what lorvifen_rpg_maker (its stand-in) would.
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.NpcApplyTargetRegistry;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

/**
 * npc ID PROFILE: the NPC named ID (a villager made beside the player on first use) gets PROFILE
 * applied through the apply target lorvifen_minigames:game ("-" removes it), then the player
 * right-clicks it. dialogue ACTION [JSON]: the player picks that dialogue action in the dialogue
 * of the NPC last clicked.
 */
final class RpgMakerActions {
    private static final Map<String, LivingEntity> NPCS = new HashMap<>();
    private static LivingEntity talking;

    static void run(ServerPlayer player, String action, String args) {
        if (action.equals("npc")) {
            String[] a = args.strip().split(" ", 2);
            LivingEntity npc = NPCS.computeIfAbsent(a[0], id -> {
                LivingEntity made = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("villager")).create(player.level(), EntitySpawnReason.COMMAND);
                made.setPos(player.getX() + 1, player.getY(), player.getZ());
                player.level().addFreshEntity(made);
                return made;
            });
            String profile = a.length > 1 ? a[1].strip() : "-";
            boolean applied = NpcApplyTargetRegistry.apply("lorvifen_minigames:game", npc, profile.equals("-") ? "" : profile);
            System.out.println("[host] npc " + a[0] + (applied ? " bound to " + profile : " kept its binding (apply refused)"));
            talking = npc;
            boolean consumed = NpcRuntimeInteractionRegistry.interact(player, npc).consumed();
            System.out.println("[host] npc " + a[0] + " click " + (consumed ? "consumed" : "passed on to its dialogue"));
        } else {
            String[] a = args.strip().split(" ", 2);
            JsonObject json = a.length > 1 ? JsonParser.parseString(a[1]).getAsJsonObject() : new JsonObject();
            json.addProperty("type", a[0]);
            System.out.println("[host] dialogue " + a[0] + ": " + DialogueActionRegistry.execute(player, talking, json));
        }
    }

    private RpgMakerActions() {}
}
