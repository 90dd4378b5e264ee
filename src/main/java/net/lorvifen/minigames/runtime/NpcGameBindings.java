package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.util.List;

import net.lorvifen.gameeditor.api.NpcApplyTargetRegistry;
import net.lorvifen.minigames.Minigames;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The game an NPC is bound to through lorvifen_rpg_maker's apply target lorvifen_minigames:game,
 * kept as the entity tag Minigames.TAG + game id. Only reached when lorvifen_rpg_maker is loaded.
 */
public final class NpcGameBindings {
    public static final String TARGET = Minigames.ID + ":game";

    public static void register() { NpcApplyTargetRegistry.register(TARGET, NpcGameBindings::bind); }

    /**
     * The applied document is a game id or a game json path of the lorvifen_minigames domain; a
     * blank one removes the binding. A game that does not load is refused and the old binding kept.
     */
    static boolean bind(LivingEntity npc, String document) {
        if (!supports(npc)) return false;
        String id = document.trim();
        try {
            if (id.endsWith(".json")) id = GameStore.idFromPath(id);
            if (!id.isEmpty()) GameStore.load(id);
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
        for (String tag : List.copyOf(npc.entityTags())) if (tag.startsWith(Minigames.TAG)) npc.removeTag(tag);
        return id.isEmpty() || npc.addTag(Minigames.TAG + id);
    }

    /** Opens the bound game (a mob_battle through the NPC MWENT entry); false when nothing is bound. */
    public static boolean interact(ServerPlayer player, LivingEntity npc) {
        String id = profile(npc);
        if (id.isEmpty()) return false;
        GameServer.open(player, id, npc);
        return true;
    }

    /** The bound game id, or "" when none. */
    public static String profile(Entity entity) {
        if (entity == null) return "";
        for (String tag : entity.entityTags()) if (tag.startsWith(Minigames.TAG) && tag.length() > Minigames.TAG.length()) return tag.substring(Minigames.TAG.length());
        return "";
    }

    /** Living non-player entities can be bound. */
    public static boolean supports(Entity entity) { return entity instanceof LivingEntity && !(entity instanceof Player); }

    /** Spectators never play with an NPC. */
    public static boolean runtimePermitted(ServerPlayer player, LivingEntity npc) { return supports(npc) && !player.isSpectator(); }

    private NpcGameBindings() {
    }
}
