// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the server side of the apply targets (documents applied to an NPC).
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class NpcApplyTargetRegistry {
    /** Stores (or with a blank document removes) what was applied; false refuses it. */
    @FunctionalInterface
    public interface Handler { boolean apply(LivingEntity npc, String document); }

    private static final Map<String, Handler> TARGETS = new ConcurrentHashMap<>();

    public static void register(String target, Handler handler) { TARGETS.put(target, handler); }
    /** What the editor's apply (document) and remove (blank document) buttons do; an unknown target is refused. */
    public static boolean apply(String target, LivingEntity npc, String document) {
        Handler handler = TARGETS.get(target);
        return handler != null && handler.apply(npc, document == null ? "" : document);
    }

    private NpcApplyTargetRegistry() {}
}
