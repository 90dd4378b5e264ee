// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a handler of NPC clicks.
package net.lorvifen.gameeditor.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface NpcRuntimeInteractionProvider {
    Result interact(ServerPlayer player, LivingEntity npc);

    /** consume ends the click; pass hands it to the next provider (and finally to the NPC's dialogue). */
    record Result(boolean consumed) {
        public static Result consume() { return new Result(true); }
        public static Result pass() { return new Result(false); }
    }
}
