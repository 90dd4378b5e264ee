// Stand-in for Minecraft (net.minecraft): the host example's actions that fire what lorvifen_rpg_maker (its stand-in) would.
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.api.DialogueActionJsonPickerRegistry;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.DialogueActionType;
import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.api.GuiTypeDescriptor;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;
import net.lorvifen.gameeditor.api.NpcApplyTargetRegistry;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;

/**
 * npc ID PROFILE: the NPC named ID (a villager made beside the player on first use) gets PROFILE
 * applied through the apply target lorvifen_minigames:game ("-" removes it), then the player
 * right-clicks it. dialogue ACTION [JSON]: the player picks that dialogue action in the dialogue
 * of the NPC last clicked. editors: the editor list, the JSON domains with their files, the dialogue
 * actions with their pickers and the GUI types with their components.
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
            System.out.println("[host] npc " + a[0] + (!applied ? " kept its binding (apply refused)" : profile.equals("-") ? " bound to no game" : " bound to " + profile));
            talking = npc;
            boolean consumed = NpcRuntimeInteractionRegistry.interact(player, npc).consumed();
            System.out.println("[host] npc " + a[0] + " click " + (consumed ? "consumed" : "passed on to its dialogue"));
        } else if (action.equals("editors")) {
            for (EditorDescriptor e : LorvifenEditorRegistry.all()) System.out.println("[host] editor " + e.id() + " " + e.titleKey());
            for (ServerJsonDomain d : ServerJsonDomainRegistry.all()) {
                try { System.out.println("[host] json domain " + d.id() + " " + d.folder() + ": " + d.list()); }
                catch (java.io.IOException ex) { System.out.println("[host] json domain " + d.id() + " " + d.folder() + ": " + ex); }
            }
            LorvifenRpgMakerApi.bootstrap();
            for (DialogueActionType t : DialogueActionRegistry.all()) System.out.println("[host] dialogue action " + t.id() + DialogueActionJsonPickerRegistry.forAction(t.id()).stream().map(p -> " (" + p.field() + " from " + p.domain() + ", default " + p.defaultValue() + ")").collect(java.util.stream.Collectors.joining()));
            for (GuiTypeDescriptor t : GuiTypeRegistry.all()) System.out.println("[host] gui type " + t.id() + " " + t.defaultPath() + ": " + GuiComponentRegistry.forType(t.id()).stream().map(GuiComponentType::id).toList());
        } else {
            String[] a = args.strip().split(" ", 2);
            JsonObject json = a.length > 1 ? JsonParser.parseString(a[1]).getAsJsonObject() : new JsonObject();
            json.addProperty("type", a[0]);
            System.out.println("[host] dialogue " + a[0] + ": " + DialogueActionRegistry.execute(player, talking, json));
        }
    }

    private RpgMakerActions() {}
}
